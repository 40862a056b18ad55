/*
 * Order creation result; confirmOrder later takes outTradeNo back.
 */
package com.example.dstapp.net;

public class PayOrderResp {
    public int code;
    public String msg;
    public String outTradeNo;
    public String orderStr;
}
