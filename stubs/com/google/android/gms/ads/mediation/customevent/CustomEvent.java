// Stand-in for Google Mobile Ads' CustomEvent (com.google.android.gms.ads.mediation.customevent): a
// custom event adapter.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
}
