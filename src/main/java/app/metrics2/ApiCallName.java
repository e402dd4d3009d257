/*
 * Enumerates named API calls, each carrying its method name in lowerCamel form, such as
 * TRACK_EVENT with "trackEvent". MetricTracker.trackApiCall takes one of these constants to label
 * the call whose result it returns, so a new entry becomes usable there without further changes.
 */
package app.metrics2;

public enum ApiCallName {
    SET_IDENTITY("setIdentity"),
    SET_IDENTITIES("setIdentities"),
    SET_TITLE("setTitle"),
    SET_URL("setUrl"),
    SET_REFERRER("setReferrer"),
    TRACK_EVENT("trackEvent"),
    CLOSE("close"),
    COHORTS("cohorts"),
    COHORT_ACTIVATIONS("cohortActivations"),
    QUERY_SEGMENTS("querySegments"),
    QUERY_REACTIONS("queryReactions"),
    TRIGGER_ACTION("triggerAction"),
    TRIGGER_ACTION_MAP("triggerActionMap"),
    CLOSE_TRIGGER("closeTrigger"),
    CREATE_PAGE_TRACKER("createPageTracker"),
    CLOSE_PAGE_TRACKER("closePageTracker"),
    PAUSE_PAGE_TRACKER("pausePageTracker"),
    RESUME_PAGE_TRACKER("resumePageTracker"),
    TRACK_EVENT_PAGE_TRACKER("trackEventPageTracker"),
    UPDATE_VIEWED_PAGE_TRACKER("updateViewedPageTracker"),
    ADD_REACTION_SEGMENTS("addReactionSegments"),
    SET_WELREDOR_AD_LISTENER("setWelredorAdListener"),
    RECORD_APPNEXUS_AD_IMPRESSION("recordAppNexusAdImpression"),
    CREATE_MEDIA_TRACKER("createMediaTracker"),
    STOP_MEDIA_TRACKER("stopMediaTracker"),
    PLAY_MEDIA_TRACKER("playMediaTracker"),
    PAUSE_MEDIA_TRACKER("pauseMediaTracker"),
    TRACK_EVENT_MEDIA_TRACKER("trackEventMediaTracker"),
    SET_DURATION_MEDIA_TRACKER("setDurationMediaTracker"),
    TRACK_AD_VIEW_MEDIA_TRACKER("trackAdViewMediaTracker"),
    COMPLETION_AD_TRACKER("completionAdTracker");
    
    /**
     * Fixed per constant at construction and never reassigned, so each constant always maps to the
     * same text.
     */
    private final String methodName;

    private ApiCallName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Returns the text form rather than name(), which would give the upper-case constant name.
     */
    public final String getMethodName() {
        return this.methodName;
    }
}
