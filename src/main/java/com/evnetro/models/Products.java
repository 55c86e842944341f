package com.evnetro.models;

import android.support.annotation.NonNull;

/**
 * A minutes pack from the back end, or a row that is not a pack (header, image or terms) when
 * name is set. The natural ordering keeps the named rows first, in the order they were added
 * (Collections.sort is stable), and sorts the packs by minutes, then by value.
 */
public class Products implements Comparable<Products> {

    private int id;
    private String storeProductId;
    private int minutes;
    private double value;
    private String currency;
    private String name;
    private String status;

    public void setId(int id) {
        this.id = id;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int compareTo(@NonNull Products other) {
        if (name != null || other.name != null) {
            return (name != null ? 0 : 1) - (other.name != null ? 0 : 1);
        }
        int result = Integer.compare(minutes, other.minutes);
        return result != 0 ? result : Double.compare(value, other.value);
    }
}
