// Stand-in for Prebid Mobile's Host (org.prebid.mobile, 2.x): a Prebid server; CUSTOM takes its URL.
package org.prebid.mobile;

public enum Host {
    CUSTOM;

    private String hostUrl = "";

    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }
}
