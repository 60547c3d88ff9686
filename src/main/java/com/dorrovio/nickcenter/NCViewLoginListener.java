/*
 * Callbacks from the login view: when it opens, which button was tapped, a completed login or
 * field errors, other errors, and when it finishes.
 */
package com.dorrovio.nickcenter;

import com.dorrovio.nickcenter.classes.NCUser;

interface NCViewLoginListener {
	public void onLoginViewOpened();
	public void incorrectFields(NCUser user, String error);
	public void onLoginPerformed(NCUser user);
	public void onLoginRegisterButtonClicked();
	public void onLoginRecPassButtonClicked();
	public void onLoginCloseButtonClicked();
	public void onLoginLoginButtonClicked();
	public void onError(String error);
	public void onLoginFinished();
}
