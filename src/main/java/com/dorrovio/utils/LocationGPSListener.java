/*
 * Callbacks through which LocationGPS reports errors, whether a provider is available, and new
 * fixes.
 */
package com.dorrovio.utils;

public interface LocationGPSListener {
    void onError(String error);

    void locationEnabled(Boolean enabled);

    void newLocationAcquired();
}
