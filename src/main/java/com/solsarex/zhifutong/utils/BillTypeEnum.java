/*
 * Renaming a constant changes the dateType value it matches.
 */
package com.solsarex.zhifutong.utils;

/**
 * 账单推送周期，名称即推送里的 dateType：日、周、月
 */
public enum BillTypeEnum {
    daily, week, month
}
