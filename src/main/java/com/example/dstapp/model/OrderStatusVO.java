/*
 * Order status result with getters only; bindToken is the same kind of value that
 * BindProfileRequest carries.
 */
package com.example.dstapp.model;

public class OrderStatusVO {
    private String status;
    private boolean needBind;     // 是否需要绑定
    private String bindToken;     // 绑定令牌

    /**
     * Boxed Integer, so it stays null when absent, unlike the int vipLevel in User.
     */
    private Integer vipLevel;

    public String getStatus() { return status; }
    public boolean isNeedBind() { return needBind; }
    public String getBindToken() { return bindToken; }
    public Integer getVipLevel() { return vipLevel; }
}
