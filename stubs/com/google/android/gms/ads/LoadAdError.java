// Stand-in for the Google Mobile Ads SDK, which is not served here: the error given when an ad
// fails to load. Nothing is fetched from an ad server, so the response info is a short text
// naming the request that failed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    private final String responseInfo;

    public LoadAdError(int code, String message, String responseInfo) {
        super(code, message);
        this.responseInfo = responseInfo;
    }

    /**
     * Gives text here, unlike the SDK's ResponseInfo object.
     */
    public String getResponseInfo() {
        return responseInfo;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + getCode() + ", message=" + getMessage()
                + ", responseInfo=" + responseInfo + "}";
    }
}
