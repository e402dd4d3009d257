/*
 * Builds a lookup table from IMA ad event types to small case numbers once, at class load, so code
 * can branch on an event type by reading eventOrdinalMap at its ordinal. Types that have no
 * mapping read as 0.
 */
package com.dailymotion.player.android.sdk.ads.ima;

import com.google.ads.interactivemedia.v3.api.AdEvent;

public abstract class AdEventOrdinalMap {

    // Case index for each ad event type, indexed by the type's ordinal; 0 means unmapped.
    public static final int[] eventOrdinalMap;

    static {
        // Sizing the array to the library's enum length keeps every ordinal in range, including
        // types added later, which stay 0.
        int[] ordinals = new int[AdEvent.AdEventType.values().length];
        // Each assignment has its own guard, so a constant that is missing from the linked IMA
        // library leaves only its own entry at 0 and the other entries are still filled.
        try {
            ordinals[AdEvent.AdEventType.LOADED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.CONTENT_RESUME_REQUESTED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.ALL_ADS_COMPLETED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.CLICKED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.STARTED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            // For example, COMPLETED gets 7, so eventOrdinalMap[COMPLETED.ordinal()] returns 7.
            ordinals[AdEvent.AdEventType.COMPLETED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.FIRST_QUARTILE.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.MIDPOINT.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.THIRD_QUARTILE.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.PAUSED.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.RESUMED.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinals[AdEvent.AdEventType.SKIPPED.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {}
        // Publishing the array only after it is filled means readers never see a partly built
        // table.
        eventOrdinalMap = ordinals;
    }
}
