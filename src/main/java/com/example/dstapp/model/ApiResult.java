package com.example.dstapp.model;

/**
 * The server's envelope: {"code", "msg", "data"}; field names are the JSON keys.
 */
public class ApiResult<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public T getData() { return data; }
}
