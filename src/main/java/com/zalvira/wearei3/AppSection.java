/*
 * Holds one app section as a plain mutable bean: a string tag, two integer resource ids for its
 * name and image, and the activity class to open for it. The no-argument constructor leaves the
 * tag and class null and both ids zero until the setters fill them in.
 */
package com.zalvira.wearei3;

public class AppSection {

    private String tag;
    private int nameId;
    private int imageResourceId;
    /**
     * Typed as Class<?>, so any class can be stored; nothing here checks that it is an activity.
     */
    private Class<?> activityClass;

    public AppSection() {
    }

    public AppSection(String tag, int nameId, int imageResourceId, Class<?> activityClass) {
        this.tag = tag;
        this.nameId = nameId;
        this.imageResourceId = imageResourceId;
        this.activityClass = activityClass;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getNameId() {
        return nameId;
    }

    public void setNameId(int nameId) {
        this.nameId = nameId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class<?> activityClass) {
        this.activityClass = activityClass;
    }
}
