/*
 * Mutable holder pairing a path string with an integer type code; neither value is checked, so
 * they start as null and 0.
 */
package com.lanbetra.gyjxj.beans;

public class AttachMent {
    private String attPath;
    private int attType;

    public String getAttPath() {
        return attPath;
    }

    public void setAttPath(String attPath) {
        this.attPath = attPath;
    }

    public int getAttType() {
        return attType;
    }

    public void setAttType(int attType) {
        this.attType = attType;
    }
}
