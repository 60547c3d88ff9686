/*
 * Callbacks that the password-recovery view sends its host about progress and errors.
 */
package com.dorrovio.nickcenter;

interface NCViewRescueListener {
    void onRecPassViewOpened();
    void onRecPassRecPassButtonClicked();
    void onRecPassCloseButtonClicked();
    void onRecPassFinished();
    void onError(String errorMessage);
}
