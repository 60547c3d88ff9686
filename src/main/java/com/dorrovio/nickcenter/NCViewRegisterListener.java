/*
 * Callbacks from a register view: when it opens, which button was tapped, errors, a completed
 * registration, and when it finishes.
 */
package com.dorrovio.nickcenter;

import com.dorrovio.nickcenter.classes.NCUser;

interface NCViewRegisterListener {
	
	public void onRegisterViewOpened();
	public void onRegisterCloseButtonClicked();
	public void onRegisterRegisterButtonClicked();
	public void onRegisterLoginButtonClicked();
	public void onError(String error);
	public void onRegisterFinished();
	public void onRegisterPerformed(NCUser user);

	
}
