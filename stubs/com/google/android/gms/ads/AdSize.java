// Stand-in for the Google Mobile Ads SDK, which is not served here: a banner size in dp. The
// anchored adaptive sizes keep the asked width, with a fixed height (50 dp, or 90 dp for large).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private static final int BANNER_HEIGHT_DP = 50;
    private static final int LARGE_BANNER_HEIGHT_DP = 90;

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * The context is ignored; the SDK bases the height on the device screen.
     */
    public static AdSize getLargeAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, LARGE_BANNER_HEIGHT_DP);
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, BANNER_HEIGHT_DP);
    }

    public int getWidth() {
        return widthDp;
    }

    public int getHeight() {
        return heightDp;
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp + "dp";
    }
}
