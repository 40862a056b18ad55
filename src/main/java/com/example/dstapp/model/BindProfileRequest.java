/*
 * Request body holding a bind token, phone and birthday, set only through the constructor.
 */
package com.example.dstapp.model;

public class BindProfileRequest {
    private String bindToken;
    private String phone;
    private String birthday;

    public BindProfileRequest(String bindToken, String phone, String birthday) {
        this.bindToken = bindToken;
        this.phone = phone;
        this.birthday = birthday;
    }
}
