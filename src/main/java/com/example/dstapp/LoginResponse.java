package com.example.dstapp;

/**
 * Reply of api/user/login; field names are the JSON keys.
 */
public class LoginResponse {
    private int code;
    private String msg;
    private String token;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public String getToken() { return token; }
}
