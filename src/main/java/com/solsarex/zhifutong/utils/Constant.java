/*
 * Holds app-wide values: the default server address and the agreement pages built on it, intent
 * action names, the page size, the amount limit, the WeChat app id and the search debounce delay.
 */
package com.solsarex.zhifutong.utils;

import cn.solsarex.android.common.ui.ListPager;

public class Constant {
    /**
     * 默认服务地址，可在登录页调试切换（存于 sp_base_url）
     */
    public static final String BASE_URL = "http://127.0.0.1:8127";

    /**
     * 协议页面
     */
    public static final String SERVICE_AGREEMENT_URL = BASE_URL + "/pages/service-agreement.html";
    /**
     * These are fixed from BASE_URL itself, so an address stored in sp_base_url does not change
     * them.
     */
    public static final String PRIVACY_POLICY_URL = BASE_URL + "/pages/privacy-policy.html";
    public static final String ACCOUNT_MODE_RULE_URL = BASE_URL + "/pages/aging-rule.html";

    /**
     * 登录失效时打开登录页的标记
     */
    public static final String INTENT_ACTION_LOGIN_INVALID = "com.solsarex.zhifutong.action.LOGIN_INVALID";

    /**
     * 选择门店 / 编辑门店
     */
    public static final String ACTION_SELECT = "com.solsarex.zhifutong.action.SELECT";
    public static final String ACTION_EDIT = "com.solsarex.zhifutong.action.EDIT";
    public static final String PARA_DATA = "para_data";

    /**
     * 每页条数
     */
    public static final int PAGE_NUM = ListPager.PAGE_SIZE;

    /**
     * 单笔最大金额（元）
     */
    public static final int MONEY_LIMIT_MAX = 50000;

    /**
     * This is the app id WeChatShareUtils registers with and creates its API under.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * 搜索框停止输入多久后搜索（毫秒）
     */
    public static final long TEXT_CHANGE_TIME_SPAN = 500;
}
