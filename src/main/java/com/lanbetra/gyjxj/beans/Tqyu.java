/*
 * Wraps one TqybEntity. The no-arg constructor creates an empty one, so the getter returns
 * non-null unless null is passed to the setter.
 */
package com.lanbetra.gyjxj.beans;

public class Tqyu {
    private TqybEntity weatherinfo;

    public Tqyu() {
        this.weatherinfo = new TqybEntity();
    }

    public TqybEntity getWeatherinfo() {
        return weatherinfo;
    }

    public void setWeatherinfo(TqybEntity weatherinfo) {
        this.weatherinfo = weatherinfo;
    }
}
