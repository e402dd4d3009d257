// Stand-in for Google Mobile Ads' NetworkExtras (com.google.android.gms.ads.mediation): extras for
// one ad network's adapter.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
