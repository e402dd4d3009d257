/*
 * Holds a fixed geo base URL, set by the no-argument constructor that both constructors run.
 */
package com.dailymotion.player.android.sdk;

public abstract class GeoConfig {

    public final String baseUrl;

    public GeoConfig() {
        this.baseUrl = "https://geo.dailymotion.com";
    }

    // The argument is ignored.
    public GeoConfig(int unused) {
        this();
    }
}
