package com.dailymotion.player.android.sdk.ads.omid;

/**
 * Empty base type; the int constructor only chains to the default one.
 */
public abstract class OmidBaseClass {

    public OmidBaseClass() {
    }

    // The argument is ignored.
    public OmidBaseClass(int unused) {
        this();
    }
}
