/*
 * A plain mutable record of one billing-history row, filled in one setter at a time. It does no
 * parsing or checking, so calldate stays the raw text and callers convert it themselves.
 */
package com.evnetro.models;

/**
 * One entry of the billing history: calldate "yyyy-MM-dd HH:mm:ss", bilsec seconds, amount
 * minutes.
 */
public class BillingItem {

    private String account;
    private String calldate;
    private String ani;
    private String dest;
    private String detail;
    private int type;
    private String description;
    /**
     * bilsec holds whole seconds, so a two-minute call is 120. amount is a double, so a fractional
     * charge such as 1.5 minutes is kept exactly as sent.
     */
    private long bilsec;
    private double amount;

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCalldate() {
        return calldate;
    }

    public void setCalldate(String calldate) {
        this.calldate = calldate;
    }

    public void setAni(String ani) {
        this.ani = ani;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getBilsec() {
        return bilsec;
    }

    public void setBilsec(long bilsec) {
        this.bilsec = bilsec;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
