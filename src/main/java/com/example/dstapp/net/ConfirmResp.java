/*
 * Gson-filled payment confirmation response; code and msg describe the outcome, and token and
 * userId identify the account.
 */
package com.example.dstapp.net;

import com.google.gson.annotations.SerializedName;

public class ConfirmResp {
    public int code;
    public String msg;
    public String token;
    public long userId;

    // 服务端返回的是 identityId，这里映射到 vipLevel
    @SerializedName("identityId")
    public int vipLevel;
}
