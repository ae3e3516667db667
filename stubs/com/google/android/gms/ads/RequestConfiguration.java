// Stand-in for the Google Mobile Ads SDK, which is not served here: the global settings sent with
// every request (test devices, child-directed tag, maximum content rating).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK class, the stub has no getters; a built configuration is readable only through
 * toString or toBuilder.
 */
public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    /**
     * Private here, though public in the SDK, which also defines a FALSE value of 0.
     */
    private static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;

    private final List<String> testDeviceIds;
    private final int tagForChildDirectedTreatment;
    private final String maxAdContentRating;

    private RequestConfiguration(Builder b) {
        testDeviceIds = new ArrayList<>(b.testDeviceIds);
        tagForChildDirectedTreatment = b.tagForChildDirectedTreatment;
        maxAdContentRating = b.maxAdContentRating;
    }

    public Builder toBuilder() {
        return new Builder()
                .setTestDeviceIds(testDeviceIds)
                .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
                .setMaxAdContentRating(maxAdContentRating);
    }

    @Override
    public String toString() {
        return "RequestConfiguration{testDeviceIds=" + testDeviceIds
                + ", tagForChildDirectedTreatment=" + tagForChildDirectedTreatment
                + ", maxAdContentRating=" + maxAdContentRating + "}";
    }

    public static class Builder {
        private List<String> testDeviceIds = new ArrayList<>();
        private int tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private String maxAdContentRating = "";

        /** A null list (no test devices set yet) counts as empty. */
        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
            return this;
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            tagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating == null ? "" : rating;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
