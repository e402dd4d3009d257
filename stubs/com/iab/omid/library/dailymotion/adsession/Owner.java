// Stand-in for the OM SDK's partner build (com.iab.omid.library.<partner>): a plain measurement
// service whose session sends its events to the OM SDK script in the session's WebView.
package com.iab.omid.library.dailymotion.adsession;

public enum Owner {
    NATIVE,
    JAVASCRIPT
}
