package com.solsarex.zhifutong.entity

/**
 * 资金记录
 */
class FundsRecordEntity
