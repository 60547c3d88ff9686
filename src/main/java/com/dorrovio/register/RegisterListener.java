/*
 * Register callbacks, plus the signal that updatePreferences has finished saving.
 */
package com.dorrovio.register;

public interface RegisterListener extends RegisterLibListener {
    void updatePreferencesFinish();
}
