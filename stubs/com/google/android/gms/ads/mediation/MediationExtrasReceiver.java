// Stand-in for Google Mobile Ads' MediationExtrasReceiver (com.google.android.gms.ads.mediation): a
// mediation adapter that takes extras.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
