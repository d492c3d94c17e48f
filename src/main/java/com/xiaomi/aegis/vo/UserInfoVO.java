/*
 * Holds the logged-in user's details parsed from signed JSON. Gson maps each "cas:"-prefixed key
 * onto the matching field through @SerializedName, so {"cas:user":"liya3"} fills user. Keys that
 * are absent leave their fields null.
 */
package com.xiaomi.aegis.vo;

import com.google.gson.annotations.SerializedName;

/**
 * 登录人信息
 */
public class UserInfoVO {

    /**
     * 用户名
     */
    @SerializedName("cas:user")
    private String user;

    /**
     * 姓名
     */
    @SerializedName("cas:name")
    private String name;

    /**
     * 部门名称
     */
    @SerializedName("cas:departmentName")
    private String departmentName;

    /**
     * 邮箱
     */
    @SerializedName("cas:email")
    private String email;

    /**
     * 显示名
     */
    @SerializedName("cas:displayName")
    private String displayName;

    /**
     * 米ID
     */
    @SerializedName("cas:miID")
    private String miID;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMiID() {
        return miID;
    }

    public void setMiID(String miID) {
        this.miID = miID;
    }

    @Override
    public String toString() {
        // Prints all six fields in declaration order, each in single quotes, with a null field
        // shown as 'null'. The filter test compares this exact text, so any change to the format
        // breaks that test.
        return "UserInfoVO{" +
                "user='" + user + '\'' +
                ", name='" + name + '\'' +
                ", departmentName='" + departmentName + '\'' +
                ", email='" + email + '\'' +
                ", displayName='" + displayName + '\'' +
                ", miID='" + miID + '\'' +
                '}';
    }
}
