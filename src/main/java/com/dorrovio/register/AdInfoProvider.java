package com.dorrovio.register;

import android.content.Context;

/**
 * Advertising id of the device. Google Play services (which hands out the id) is not part of
 * this build, so no id is known: getAdInfo returns an AdInfo without id and with tracking off,
 * which the callers store as "no id, opted out" and send no id.
 */
public class AdInfoProvider {

    public static AdInfo getAdInfo(Context context) {
        return new AdInfo(null, false);
    }

    public static class AdInfo {
        private final String id;
        private final boolean trackingEnabled;

        AdInfo(String id, boolean trackingEnabled) {
            this.id = id;
            this.trackingEnabled = trackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}
