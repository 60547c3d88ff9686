package com.dorrovio.nickcenter;

import org.json.JSONObject;

/**
 * Callbacks NCLib sends to the host app. Every method has an empty body, so a host overrides only
 * the ones it needs and may call super.
 */
public class NCLibListener {

	public void onError(String error) {
	}

	public void onFinished() {
	}

	public void onActive() {
	}

	public void onInactive() {
	}

	public void onSessionClosed() {
	}

	public void onLoginPerformed(JSONObject nickCenterUserData) {
	}

	public void onRegisterPerformed(JSONObject nickCenterUserData) {
	}

	public void onRegisterViewOpened() {
	}

	public void onRegisterCloseButtonClicked() {
	}

	public void onRegisterLoginButtonClicked() {
	}

	public void onRegisterRegisterButtonClicked() {
	}

	public void onLoginViewOpened() {
	}

	public void onLoginCloseButtonClicked() {
	}

	public void onLoginLoginButtonClicked() {
	}

	public void onLoginRegisterButtonClicked() {
	}

	public void onLoginRescueButtonClicked() {
	}

	public void onRescueViewOpened() {
	}

	public void onRescueCloseButtonClicked() {
	}

	public void onRescueRescueButtonClicked() {
	}
}
