package com.dailymotion.player.android.sdk.ads.omid;

/**
 * Empty base type; the int constructor only chains to the default one.
 */
public abstract class OmidEvent {

    /**
     * Subclasses may call either constructor; neither sets anything.
     */
    public OmidEvent() {
    }

    // The argument is ignored.
    public OmidEvent(int unused) {
        this();
    }
}
