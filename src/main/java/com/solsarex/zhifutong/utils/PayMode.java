/*
 * Renaming a constant changes the payMode value it stands for.
 */
package com.solsarex.zhifutong.utils;

/**
 * 支付方式，名称即服务端的 payMode：支付宝、微信、云闪付、余额
 */
public enum PayMode {
    ZFB, WX, CU, YE
}
