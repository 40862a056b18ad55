/*
 * User data read through getters; vipLevel is a primitive int, so it reads 0 when not set.
 */
package com.example.dstapp.model;

public class User {
    private long id;
    private String username;

    // ===== 会员字段 =====
    private int vipLevel;

    public long getId() { return id; }
    public String getUsername() { return username; }
    public int getVipLevel() { return vipLevel; }
}
