/*
 * Plain holder for one fare: its cost, the fare category name and outer-suburban details, all kept
 * as strings exactly as passed, with a getter and setter for each.
 */
package com.zalvira.wearei3.dataobjects;

public class Fare {

    /**
     * Held as text, so any sum or numeric comparison needs parsing first.
     */
    private String mCost;
    private String mFareCategoryName;
    private String mOuterSuburbanDetails;

    public Fare(String cost, String fareCategoryName, String outerSuburbanDetails) {
        mCost = cost;
        mFareCategoryName = fareCategoryName;
        mOuterSuburbanDetails = outerSuburbanDetails;
    }

    public String getCost() {
        return mCost;
    }

    public void setCost(String cost) {
        this.mCost = cost;
    }

    public String getFareCategoryName() {
        return mFareCategoryName;
    }

    public void setFareCategoryName(String fareCategoryName) {
        this.mFareCategoryName = fareCategoryName;
    }

    public String getOuterSuburbanDetails() {
        return mOuterSuburbanDetails;
    }

    public void setOuterSuburbanDetails(String outerSuburbanDetails) {
        this.mOuterSuburbanDetails = outerSuburbanDetails;
    }
}
