// Stand-in for the OM SDK's partner build (com.iab.omid.library.<partner>): a plain measurement
// service whose session sends its events to the OM SDK script in the session's WebView.
package com.iab.omid.library.dailymotion.adsession;

public final class AdSessionConfiguration {
    private AdSessionConfiguration() {}

    public static AdSessionConfiguration createAdSessionConfiguration(
            CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner,
            Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        // All arguments are ignored here, while the OM SDK rejects null ones.
        return new AdSessionConfiguration();
    }
}
