package com.dailymotion.player.android.sdk.ads.ima;

/**
 * Empty base type; the int constructor only chains to the default one.
 */
public abstract class ImaBaseClass {

    public ImaBaseClass() {
    }

    // The argument is ignored.
    public ImaBaseClass(int unused) {
        this();
    }
}
