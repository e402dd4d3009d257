// Stand-in for Prebid Mobile's InitializationStatus (org.prebid.mobile.api.data, 2.x): how the SDK's
// start ended, with a description when it failed.
package org.prebid.mobile.api.data;

public enum InitializationStatus {
    SUCCEEDED,
    FAILED;

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
