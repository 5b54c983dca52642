// Stand-in for ChinaUMS's UnifyPayRequest (com.chinaums.pppay.unify): one payment order handed to the
// pay plugin, its channel ("01" WeChat, "04" Alipay mini program) and the order data.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
