// Stand-in for the Google Mobile Ads SDK, which is not served here: only names the AdMob network
// when extras are added to a request (AdRequest.Builder.addNetworkExtrasBundle(AdMobAdapter.class, ...)).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
