package com.evnetro.models;

/**
 * A subscription plan: a Products row with the store's subscription type. Sorted like Products.
 */
public class Plan extends Products {

    private String subsType;

    public void setSubsType(String subsType) {
        this.subsType = subsType;
    }
}
