/*
 * Plain holder for one coupon, filled and read through setters and getters with no checks or
 * conversion. Every field except remainTimes is kept as a String, so amounts such as orderCoin,
 * giveCoin and reduceCoin stay as text and are never parsed here.
 */
package com.weldeno.moduel.account.bean;

/**
 * One coupon of the daily coupon list (UserRequestApi.getCouponList).
 */
public class CouponBean {
    private String title;
    private String couponId;
    private String type;
    private String orderCoin;
    private String giveCoin;
    private String reduceCoin;
    private String usageNum;
    /**
     * Stored as text in whatever form it was set; no date or duration format is enforced.
     */
    private String limitTime;
    private String userCouponId;
    /**
     * The one numeric field; it reads 0 until setRemainTimes is called.
     */
    private int remainTimes;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrderCoin() {
        return orderCoin;
    }

    public void setOrderCoin(String orderCoin) {
        this.orderCoin = orderCoin;
    }

    public String getGiveCoin() {
        return giveCoin;
    }

    public void setGiveCoin(String giveCoin) {
        this.giveCoin = giveCoin;
    }

    public String getReduceCoin() {
        return reduceCoin;
    }

    public void setReduceCoin(String reduceCoin) {
        this.reduceCoin = reduceCoin;
    }

    public void setUsageNum(String usageNum) {
        this.usageNum = usageNum;
    }

    public String getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(String limitTime) {
        this.limitTime = limitTime;
    }

    public void setUserCouponId(String userCouponId) {
        this.userCouponId = userCouponId;
    }

    public int getRemainTimes() {
        return remainTimes;
    }

    public void setRemainTimes(int remainTimes) {
        this.remainTimes = remainTimes;
    }
}
