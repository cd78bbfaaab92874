/*
 * Plain holder of one user's certification fields, with getters and setters. It does no checking,
 * so whoever fills it must keep to the formats given in the class comment.
 */
package com.weldeno.bean;

/**
 * Real-name certification data. birth is yyyy-MM-dd, mobile "84-number", gender "1" male / "2" female.
 */
public class CertInfoBean {
    private String userId;
    private String name;
    private String birth;
    private String mobile;
    private String gender;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
