/*
 * Runs a sign-in flow in one full-screen dialog, swapping between register, login and rescue
 * views. The host app sets styles, preset user data and a listener, then calls checkAndLaunch.
 * That validates the app hash and user data, stores a new session id and starts a connectivity
 * probe; on success the probe builds the view config and asks RequestData for an initial check.
 * Results come back through the RequestDataListener callbacks: onInitialCheck runs checkLogin,
 * openView shows a spinner and requests a view's fields, and collectedAppFields builds the view
 * into the dialog. View and request outcomes are forwarded to the NCLibListener, and stored
 * credentials are removed from preferences when login or register fails.
 */
package com.dorrovio.nickcenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrovio.nickcenter.classes.NCFields;
import com.dorrovio.nickcenter.classes.NCUser;
import com.dorrovio.nickcenter.classes.NCUserApps;
import com.dorrovio.register.RegisterLibListener;
import com.dorrovio.utils.LocationGPS;
import com.dorrovio.utils.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the library: runs the register ("r"), login ("l") and rescue views inside one
 * full-screen dialog and keeps its state in the "dorrovio_Settings" preferences file.
 */
public class NCLib implements RequestDataListener, RegisterLibListener {

	/**
	 * Checked by checkAppHash before launch and passed to every requestAppFields call; the
	 * constructor also stores it in preferences.
	 */
	private String													appHash;
	private Context													contexto;
	private String													logTag								= "NCLib - NCLib";
	/**
	 * Shared with RequestData and with every view. The preferences file is this prefix plus
	 * "Settings", so changing it moves all stored state, credentials included, to another file.
	 */
	private String													sharedPrefrencesPrefix				= "dorrovio_";
	/**
	 * Created in the constructor with this object as its listener, so its results arrive through
	 * the RequestDataListener overrides below.
	 */
	private RequestData												requestData							= null;
	/**
	 * Must be set through setNCListener before checkAndLaunch: checkAppHash, checkUserData,
	 * checkAndLaunch's failure branch and the view callbacks call it directly, while most
	 * RequestData callbacks check it for null first.
	 */
	private NCLibListener											thisListener;
	/**
	 * Created once in the constructor. Each createView replaces its content and shows it again, so
	 * every view appears in this same window.
	 */
	private Dialog													dialog								= null;
	/**
	 * Built by configureView on the probe's worker thread and passed to each view constructor; it
	 * stays null until a probe has succeeded.
	 */
	private NCViewConfig											viewConfig							= null;
	// Configuración de vistas
	private String													viewsBackgroundColor				= "";
	/**
	 * For these style fields and the user fields below, "" (or 0 for the image resource ids) means
	 * unset. configureView calls the matching NCViewConfig setter only for values that are set.
	 */
	private int														viewsBackgroundImage				= 0;
	private String													headerBackgroundColor				= "";
	private String													headerBottomLineColor				= "";
	private String													headerTextColor						= "";
	private String													headerFont							= "";
	private int														headerBackgroundImage				= 0;
	private String													textFieldsBackgroundColor			= "";
	private String													textFieldsPlaceholderColor			= "";
	private String													textFieldsTextColor					= "";
	private String													textFieldsFont						= "";
	private String													buttonsNormalBackgroundColor		= "";
	private String													buttonsHighlightedBackgroundColor	= "";
	private String													buttonsNormalTextColor				= "";
	private String													buttonsHighlightedTextColor			= "";
	private String													buttonsBorderColor					= "";
	private String													buttonsFont							= "";
	/**
	 * Kept as a field, unlike the login and rescue views, because setBitmap needs to reach it
	 * after creation; null until a register view has been built.
	 */
	private NCViewRegister											registerView						= null;
	/**
	 * Spinner shown by openView while a view's fields load. It is dismissed by
	 * createViewFromFields once fields arrive, or replaced by the next openView.
	 */
	private ProgressDialog											dialogCambioView					= null;
	private Button													botonCambioView						= null;
	private String													termsFontColor						= "";
	/**
	 * True by default. When true, close buttons and Back finish the hosting Activity, so the
	 * context must then be an Activity; when false, they only cancel the dialog.
	 */
	private Boolean													closeActivity						= true;
	/**
	 * Preset user values from the host app. They are validated by checkUserData and copied into
	 * the view config when set.
	 */
	private String													userName							= "";
	private String													userSurname							= "";
	private String													userEmail							= "";
	private String													userPhone							= "";
	private String													userNick							= "";
	private String													userGender							= "";
	private String													userBirthDate						= "";
	/**
	 * The probe currently running; comprobarInternet cancels it before starting a new one, so
	 * repeated launches do not stack probes.
	 */
	private CheckInternet											checkInternet						= null;

	/**
	 * Records the app's identity in preferences and wires RequestData and the dialog. No network
	 * request is made here; that starts in checkAndLaunch.
	 */
	public NCLib(final Context contexto, String appName, String appHash, String terminalDevice) {
		this.contexto = contexto;
		// Logging is set to level none and made inactive, so the Logger calls in this class
		// produce no output unless re-enabled elsewhere.
		Logger.setLoggingLevel(Logger.LOG_LEVEL.none);
		Logger.setTag("NCLib");
		Logger.setLoggingActive(false);
		Logger.i(logTag, "version de NickCenter: " + getNickCenterVersion());

		// RequestData needs the context, listener and prefix before any request, because it reads
		// and writes the same preferences file.
		requestData = new RequestData();
		requestData.setContext(this.contexto);
		requestData.setRequestDataListener(this);
		requestData.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);

		SharedPreferences settings = this.contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Removing the cached button texts makes openView fall back to "Loading View" until a new
		// text is stored under "viewTextBoton".
		editor.remove("viewTextBoton");
		editor.remove("viewTextBotonCancelRequestPasswd");

		Logger.i(logTag, "appName: " + settings.getString("appName", ""));
		// Each value is written only if it differs from the stored one. For example, if "appName"
		// already holds the same name, no put is made for it.
		if (!settings.getString("appName", "").equals(appName)) {
			Logger.i(logTag, "appName que viene: " + appName);
			editor.putString("appName", appName);
		}
		Logger.i(logTag, "appHash: " + settings.getString("appHash", ""));
		if (!settings.getString("appHash", "").equals(appHash)) {
			Logger.i(logTag, "appHash que viene: " + appHash);
			editor.putString("appHash", appHash);
		}

		if (!settings.getString("terminalDevice", "").equals(terminalDevice)) editor.putString("terminalDevice", terminalDevice);

		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// the reads that follow already see the new values.
		editor.apply();
		Logger.i(logTag, "appName nuevo: " + settings.getString("appName", ""));
		Logger.i(logTag, "appHash nuevo: " + settings.getString("appHash", ""));

		this.appHash = appHash;

		// Theme_Light without a title gives a full-window dialog. It is built once and reused for
		// every view.
		dialog = new Dialog(this.contexto, android.R.style.Theme_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Returns true for a non-null, non-empty hash. Otherwise it reports through the listener and
	 * returns false, which makes checkAndLaunch end with onFinished.
	 */
	private boolean checkAppHash() {
		Logger.i(logTag, "entra en checkAppHash()");
		Boolean returnValue = false;
		if (appHash != null && !appHash.equalsIgnoreCase("")) returnValue = true;
		else
			thisListener.onError("You must insert fist the Aplication Name/Hash");
		return returnValue;
	}

	/**
	 * Chooses the next step from stored credentials. User and password stored: login(false). Only
	 * the user stored: login view "l". Neither stored: register view "r". Only a password stored:
	 * login(false) as well.
	 */
	private void checkLogin() {
		SharedPreferences settings = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);

		if (!settings.getString("nc_user", "").equals("")) {
			if (!settings.getString("nc_pass", "").equals("")) {
				// Hacemos login
				this.requestData.login(false);
				return;
			} else {
				// Autocompleta nombre de usuario y obliga a poner pass
				this.openView("l", null);
				return;
			}
		} else {
			if (!settings.getString("nc_pass", "").equals("")) {
				this.requestData.login(false);
				return;
			} else {
				// Se necesitan los datos de usuario y password
				this.openView("r", null);
				return;
			}
		}
	}

	/**
	 * Checks gender, phone, email and birth date in that order. It stops at the first failure, so
	 * at most one onError is sent, and empty fields are skipped.
	 */
	private boolean checkUserData() {
		Boolean returnValue = true;
		// Case-insensitive, so "m" and "f" pass; any other non-empty value such as "X" fails.
		if (!userGender.equalsIgnoreCase("") && !userGender.equalsIgnoreCase("M") && !userGender.equalsIgnoreCase("F")) {
			returnValue = false;
			thisListener.onError("Incorrect Gender, it must be M for Male or F for Female");
		}

		if (returnValue) {
			if (!userPhone.equalsIgnoreCase("")) {
				// The check treats a null result from validateTelephone as an invalid number.
				if (Functions.validateTelephone(userPhone) == null) {
					returnValue = false;
					thisListener.onError("Incorrect Phone Number");
				}
			}
		}

		if (returnValue) {
			if (!userEmail.equalsIgnoreCase("")) {
				if (!Functions.validateEmailWithStrings(userEmail)) {
					returnValue = false;
					thisListener.onError("Incorrect email format");
				}
			}
		}

		if (returnValue) {
			if (!userBirthDate.equalsIgnoreCase("")) {
				if (!Functions.validateBirthDate(userBirthDate)) {
					returnValue = false;
					thisListener.onError("Incorrect Birth Date format, it must be yyyy/MM/dd ");
				}
			}
		}

		return returnValue;
	}

	/**
	 * Starts the probe that leads to the initial check. From Honeycomb on, executeOnExecutor uses
	 * the thread pool, so the probe does not wait behind other tasks on the default serial
	 * executor.
	 */
	private void comprobarInternet() {
		if (checkInternet != null) { // Para que no genere errores
			checkInternet.cancel(true);
		}
		checkInternet = new CheckInternet();
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			checkInternet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			checkInternet.execute();
		}
	}

	/**
	 * Builds a new NCViewConfig from the current fields on each call. Setters called after a
	 * launch take effect only on the next probe.
	 */
	private NCViewConfig configureView() {
		NCViewConfig viewConfig = new NCViewConfig();

		if (!viewsBackgroundColor.equalsIgnoreCase("")) {
			viewConfig.setViewsBackgroundColor(viewsBackgroundColor);
		}
		if (viewsBackgroundImage != 0) {
			viewConfig.setViewsBackgroundImage(viewsBackgroundImage);
		}

		if (!headerBackgroundColor.equalsIgnoreCase("")) {
			viewConfig.setHeaderBackgroundColor(headerBackgroundColor);
		}
		if (!headerBottomLineColor.equalsIgnoreCase("")) {
			viewConfig.setHeaderBottomLineColor(headerBottomLineColor);
		}
		if (!headerTextColor.equalsIgnoreCase("")) {
			viewConfig.setHeaderTextColor(headerTextColor);
		}
		if (!headerFont.equalsIgnoreCase("")) {
			viewConfig.setHeaderFont(headerFont);
		}
		if (headerBackgroundImage != 0) {
			viewConfig.setHeaderBackgroundImage(headerBackgroundImage);
		}

		if (!textFieldsBackgroundColor.equalsIgnoreCase("")) {
			viewConfig.setTextFieldsBackgroundColor(textFieldsBackgroundColor);
		}
		if (!textFieldsPlaceholderColor.equalsIgnoreCase("")) {
			viewConfig.setTextFieldsPlaceholderColor(textFieldsPlaceholderColor);
		}
		if (!textFieldsTextColor.equalsIgnoreCase("")) {
			viewConfig.setTextFieldsTextColor(textFieldsTextColor);
		}
		if (!textFieldsFont.equalsIgnoreCase("")) {
			viewConfig.setTextFieldsFont(textFieldsFont);
		}

		if (!buttonsNormalBackgroundColor.equalsIgnoreCase("")) {
			viewConfig.setButtonsNormalBackgroundColor(buttonsNormalBackgroundColor);
		}
		if (!buttonsHighlightedBackgroundColor.equalsIgnoreCase("")) {
			viewConfig.setButtonsHighlightedBackgroundColor(buttonsHighlightedBackgroundColor);
		}
		if (!buttonsNormalTextColor.equalsIgnoreCase("")) {
			viewConfig.setButtonsNormalTextColor(buttonsNormalTextColor);
		}
		if (!buttonsHighlightedTextColor.equalsIgnoreCase("")) {
			viewConfig.setButtonsHighlightedTextColor(buttonsHighlightedTextColor);
		}
		if (!buttonsBorderColor.equalsIgnoreCase("")) {
			viewConfig.setButtonsBorderColor(buttonsBorderColor);
		}
		if (!buttonsFont.equalsIgnoreCase("")) {
			viewConfig.setButtonsFont(buttonsFont);
		}

		if (!termsFontColor.equalsIgnoreCase("")) {
			viewConfig.setTermsFontColor(termsFontColor);
		}

		if (!userName.equalsIgnoreCase("")) {
			viewConfig.setUserName(userName);
		}
		if (!userSurname.equalsIgnoreCase("")) {
			viewConfig.setUserSurname(userSurname);
		}
		if (!userEmail.equalsIgnoreCase("")) {
			viewConfig.setUserEmail(userEmail);
		}
		if (!userPhone.equalsIgnoreCase("")) {
			viewConfig.setUserPhone(userPhone);
		}
		if (!userGender.equalsIgnoreCase("")) {
			viewConfig.setUserGender(userGender);
		}
		if (!userNick.equalsIgnoreCase("")) {
			viewConfig.setUserNick(userNick);
		}
		if (!userBirthDate.equalsIgnoreCase("")) {
			viewConfig.setUserBirthDate(userBirthDate);
		}

		return viewConfig;
	}

	/**
	 * Asks LocationGPS for a single fix with extra location data. The instance is not kept here,
	 * so any result is handled inside LocationGPS.
	 */
	private void createGpsConnection() {
		LocationGPS gps = new LocationGPS(contexto);
		gps.setGetMoreLocationData(true);
		gps.getLocationOnce();
	}

	/**
	 * Builds the view named by code: "r" is register, "l" is login and any other code is rescue
	 * (createViewFromFields passes only "p" here). Each view gets the shared prefix, settings and
	 * fields. Its listener forwards events to NCLibListener and uses openView to move between
	 * views.
	 */
	private void createView(String view, JSONObject settings, ArrayList<NCFields> arrayFields, Boolean remainingFields) {
		LinearLayout contenido = null;

		if (view.equalsIgnoreCase("r")) {
			registerView = new NCViewRegister(contexto, viewConfig);
			registerView.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);
			registerView.setSettings(settings);
			registerView.setFields(arrayFields);
			// Only the register view takes remainingFields.
			registerView.setRemainingFields(remainingFields);

			contenido = registerView.getView();

			registerView.setViewListener(new NCViewRegisterListener() {

				@Override
				public void onError(String error) {
					// A register error removes the stored user and password, so the next
					// checkLogin opens the register view instead of logging in.
					Functions.checkError(error, contexto);
					SharedPreferences preferences = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove("nc_user");
					editor.remove("nc_pass");
					editor.apply();
					thisListener.onError(error);
				}

				@Override
				public void onRegisterCloseButtonClicked() {
					thisListener.onRegisterCloseButtonClicked();
					// With closeActivity true the context is cast to Activity and finished;
					// otherwise only the dialog is cancelled.
					if (closeActivity) {
						Activity activity = (Activity) contexto;
						activity.finish();
					}
					else {
						if (dialog != null) {
							dialog.cancel();
						}
					}
				}

				@Override
				public void onRegisterFinished() {
					if (dialog != null) {
						dialog.cancel();
					}
					thisListener.onFinished();
				}

				@Override
				public void onRegisterLoginButtonClicked() {
					// Va a View Login
					openView("l", null);
					thisListener.onRegisterLoginButtonClicked();
				}

				@Override
				public void onRegisterPerformed(NCUser usuario) {
					try {
						// performUser turns the NCUser into JSON. On a JSONException the trace is
						// printed and the listener is not called.
						thisListener.onRegisterPerformed(performUser(usuario));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onRegisterRegisterButtonClicked() {
					thisListener.onRegisterRegisterButtonClicked();
				}

				@Override
				public void onRegisterViewOpened() {
					thisListener.onRegisterViewOpened();
				}
			});
		}
		else if (view.equalsIgnoreCase("l")) {
			NCViewLogin loginView = new NCViewLogin(contexto, viewConfig);
			loginView.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);
			loginView.setSettings(settings);
			loginView.setFields(arrayFields);

			contenido = loginView.getView();

			loginView.setViewListener(new NCViewLoginListener() {

				@Override
				public void incorrectFields(NCUser nickcenterUser, String message) {
					// Preferencias de usuario y password con blanco y limpiar login
					closeSession(contexto);
					openView("r", message);
				}

				@Override
				public void onError(String error) {
					Functions.checkError(error, contexto);
					thisListener.onError(error);
				}

				@Override
				public void onLoginCloseButtonClicked() {
					thisListener.onLoginCloseButtonClicked();
					if (closeActivity) {
						Activity activity = (Activity) contexto;
						activity.finish();
					}
					else {
						if (dialog != null) {
							dialog.cancel();
						}
					}
				}

				@Override
				public void onLoginFinished() {
					if (dialog != null) {
						dialog.cancel();
					}
					thisListener.onFinished();
				}

				@Override
				public void onLoginLoginButtonClicked() {
					thisListener.onLoginLoginButtonClicked();
				}

				@Override
				public void onLoginPerformed(NCUser usuario) {
					try {
						thisListener.onLoginPerformed(performUser(usuario));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onLoginRecPassButtonClicked() {
					// Va a View Recuperar Password
					openView("p", null);
					thisListener.onLoginRescueButtonClicked();
				}

				@Override
				public void onLoginRegisterButtonClicked() {
					// Va a View Registro
					openView("r", null);
					thisListener.onLoginRegisterButtonClicked();
				}

				@Override
				public void onLoginViewOpened() {
					thisListener.onLoginViewOpened();
				}
			});
		}
		else {
			NCViewRescue rescueView = new NCViewRescue(contexto, viewConfig);
			rescueView.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);
			rescueView.setSettings(settings);
			rescueView.setFields(arrayFields);

			contenido = rescueView.getView();

			rescueView.setViewListener(new NCViewRescueListener() {

				@Override
				public void onError(String error) {
					Functions.checkError(error, contexto);
					thisListener.onError(error);
				}

				@Override
				public void onRecPassCloseButtonClicked() {
					// Closing the rescue view goes back to the login view rather than closing the
					// dialog.
					openView("l", null);
					thisListener.onRescueCloseButtonClicked();
				}

				@Override
				public void onRecPassFinished() {
					// Login fields are requested before the dialog is cancelled. When they arrive,
					// createView calls show again.
					openView("l", null);
					if (dialog != null) {
						dialog.cancel();
					}
					thisListener.onFinished();
				}

				@Override
				public void onRecPassRecPassButtonClicked() {
					thisListener.onRescueRescueButtonClicked();
				}

				@Override
				public void onRecPassViewOpened() {
					thisListener.onRescueViewOpened();
				}
			});
		}

		// The key listener is set again on each createView. Back on key-down finishes the Activity
		// or cancels the dialog, reports onFinished and returns true to consume the event. Other
		// keys and key-up return false.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (closeActivity) {
						Activity activity = (Activity) contexto;
						activity.finish();
					}
					else {
						if (dialogInterface != null) {
							dialogInterface.cancel();
						}
					}
					thisListener.onFinished();
					return true;
				}
				return false;
			}
		});
		// Replaces whatever view was showing; show on a dialog that is already visible keeps it
		// open.
		dialog.setContentView(contenido);
		dialog.show();
	}

	/**
	 * Builds a view only for codes "r", "l" or "p" with a non-empty field list. For example, "l"
	 * with zero fields only logs, and the dialog keeps its previous content. The loading spinner
	 * is dismissed in both cases.
	 */
	private void createViewFromFields(ArrayList<NCFields> arrayFields, String view, JSONObject settings, Boolean remainingFields) {
		Boolean hasFields = false;
		if ((view.equalsIgnoreCase("r") || view.equalsIgnoreCase("l") || view.equalsIgnoreCase("p")) && arrayFields.size() > 0) {
			hasFields = true;
			createView(view, settings, arrayFields, remainingFields);
		}

		if (!hasFields) {
			Logger.i(logTag, "No Fields for present on Register View");
		}

		if (dialogCambioView != null) {
			if (dialogCambioView.isShowing()) {
				dialogCambioView.cancel();
			}

		}
	}

	/**
	 * Shows a spinner labelled with the stored "viewTextBoton" text (default "Loading View") and
	 * asks for the view's fields. The reply arrives in collectedAppFields, which builds the view.
	 * errorAlta carries a server message for the requested view, or null.
	 */
	private void openView(String view, String errorAlta) {

		if (dialogCambioView != null) {
			dialogCambioView.cancel();
		}

		dialogCambioView = new ProgressDialog(contexto);

		SharedPreferences preferences = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);

		String texto = preferences.getString("viewTextBoton", "Loading View");

		dialogCambioView.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogCambioView.setIndeterminate(true);
		dialogCambioView.setMessage(texto);
		// Touches outside the spinner do not dismiss it while fields load.
		dialogCambioView.setCanceledOnTouchOutside(false);
		dialogCambioView.show();

		this.requestData.requestAppFields(appHash, view, errorAlta);
	}

	@SuppressLint("SimpleDateFormat")
	private JSONObject performUser(NCUser usuario) throws JSONException {
		JSONObject newUser = new JSONObject();

		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (usuario.getUserId() != null && !usuario.getUserId().equalsIgnoreCase("")) newUser.put("user_id", usuario.getUserId());
		if (usuario.getUserEmail() != null && !usuario.getUserEmail().equalsIgnoreCase("")) newUser.put("email", Functions.decodeText(usuario.getUserEmail()));
		if (usuario.getUserAddedDate() != null) newUser.put("added_date", simpleFormat.format(usuario.getUserAddedDate()));
		if (usuario.getUserHasNoEmptyName() && usuario.getUserName() != null && !usuario.getUserName().equalsIgnoreCase("")) newUser.put("name", Functions.decodeText(usuario.getUserName()));
		if (usuario.getUserHasNoEmptyLastName() && usuario.getUserLastName() != null && !usuario.getUserLastName().equalsIgnoreCase("")) newUser.put("last_name",
				Functions.decodeText(usuario.getUserLastName()));
		if (usuario.getUserHasNoEmptyNick() && usuario.getUserNick() != null && !usuario.getUserNick().equalsIgnoreCase("")) newUser.put("nick", Functions.decodeText(usuario
				.getUserNick()));
		if (usuario.getUserHasNoEmptyGender() && usuario.getUserGender() != null && !usuario.getUserGender().equalsIgnoreCase("")) newUser.put("gender", Functions
				.decodeText(usuario.getUserGender()));
		if (usuario.getUserHasNoEmptyTelephone() && usuario.getUserTelephone() != null && !usuario.getUserTelephone().equalsIgnoreCase("")) newUser.put("telephone", usuario
				.getUserTelephone());
		if (usuario.getUserHasNoEmptyLanguage() && usuario.getUserLanguage() != null && !usuario.getUserLanguage().equalsIgnoreCase("")) newUser.put("language", usuario
				.getUserLanguage());
		if (usuario.getUserHasNoEmptyCountry() && usuario.getUserCountry() != null && !usuario.getUserCountry().equalsIgnoreCase("")) newUser.put("country", usuario
				.getUserCountry());
		if (usuario.getUserHasNoEmptyUpdateDate() && usuario.getUserUpdateDate() != null) newUser.put("update_date", simpleFormat.format(usuario.getUserUpdateDate()));
		if (usuario.getUserHasNoEmptyBirthDate() && usuario.getUserBirthDate() != null) {
			// Birth dates keep only the day part, as yyyy-MM-dd, while the other dates include the
			// time.
			SimpleDateFormat birthFormat = new SimpleDateFormat("yyyy-MM-dd");
			newUser.put("birth_date", birthFormat.format(usuario.getUserBirthDate()));
		}
		// "user_apps" is added only when the list is non-empty. Each entry needs both an app name
		// and a last access date for its two keys.
		if (usuario.getUserApps() != null && usuario.getUserApps().size() != 0) {
			JSONArray userApps = new JSONArray();
			for (NCUserApps nickcenterUserApps : usuario.getUserApps()) {
				JSONObject userApp = new JSONObject();

				userApp.put("app_name", Functions.decodeText(nickcenterUserApps.getAppName()));
				userApp.put("app_last_access_date", simpleFormat.format(nickcenterUserApps.getAppsLastAccessDate()));

				userApps.put(userApp);
			}
			newUser.put("user_apps", userApps);
		}
		// The allow flags are written whenever they are non-null, so false values appear in the
		// JSON as well.
		if (usuario.getAllowAnnouncement() != null) {
			newUser.put("allow_announcement", usuario.getAllowAnnouncement());
		}
		if (usuario.getAllowCession() != null) {
			newUser.put("allow_cession", usuario.getAllowCession());
		}

		return newUser;
	}

	private void setBitmap(Uri imageUri) {
		this.registerView.setPicture(imageUri);
	}

	/**
	 * Public entry point. If validation fails, the listener gets onError and then onFinished, and
	 * nothing is sent. If it passes, a new random UUID replaces the stored "sessionId" before the
	 * connectivity probe starts.
	 */
	public void checkAndLaunch() {

		// Checks de AppHash y datos de usuario
		if (checkAppHash() && checkUserData()) {
			String sessionId = UUID.randomUUID().toString();
			SharedPreferences settings = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("sessionId", sessionId);
			editor.apply();
			comprobarInternet();

		}
		else {
			thisListener.onFinished();
		}
	}

	/**
	 * Removes stored credentials from the preferences of the given context, not the field, and
	 * notifies the listener only if one is set.
	 */
	public void closeSession(Context contexto) {
		SharedPreferences settings = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("nc_user");
		editor.remove("nc_pass");
		editor.apply();
		if (thisListener != null) {
			thisListener.onSessionClosed();
		}
	}

	/**
	 * RequestData's reply to openView's requestAppFields; it carries the fields, view code,
	 * settings and remainingFields flag through to the view builder.
	 */
	@Override
	public void collectedAppFields(ArrayList<NCFields> arrayFields, String view, JSONObject settings, Boolean remainingFields) {
		// Aqui pasar arrayFields, settings y si requiere o no terminar un registro o todos los campos.
		createViewFromFields(arrayFields, view, settings, remainingFields);
	}

	/**
	 * Reports the converted user as onLoginPerformed and then onFinished. The dialog is not
	 * cancelled here, and nothing happens without a listener.
	 */
	@Override
	public void correctLogin(NCUser usuario) {
		if (thisListener != null) {
			try {
				thisListener.onLoginPerformed(performUser(usuario));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			thisListener.onFinished();
		}
	}

	/**
	 * Reports a successful register through onLoginPerformed, followed by onFinished, as
	 * correctLogin does.
	 */
	@Override
	public void correctRegister(NCUser usuario) {
		if (thisListener != null) {
			try {
				thisListener.onLoginPerformed(performUser(usuario));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			thisListener.onFinished();
		}
	}

	@Override
	public void correctUpdate(NCUser nickcenterUser) {
		// Nothing to do
	}

	@Override
	public void dataHaveBeenSent() {
	}

	public Boolean getCloseActivity() {
		return closeActivity;
	}

	public String getNickCenterVersion() {
		return "1.0887";
	}

	@Override
	public void incorrectFields(NCUser nickcenterUser, String serverMessage) {
	}

	/**
	 * Removes only the stored password, so the next checkLogin opens the login view with the user
	 * kept. The editor is applied after openView, which reads only the spinner text, so the order
	 * does not change what openView sees.
	 */
	@Override
	public void incorrectLogin(String message) {
		Functions.checkError(message, contexto);
		SharedPreferences settings = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.remove("nc_pass");
		openView("l", null);
		if (thisListener != null) {
			thisListener.onError(message);
		}
		editor.apply();
	}

	/**
	 * Removes both credentials and reopens the register view, so the next launch starts with
	 * registration.
	 */
	@Override
	public void incorrectRegister(String message) {
		Functions.checkError(message, contexto);
		SharedPreferences settings = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.remove("nc_user");
		editor.remove("nc_pass");
		openView("r", null);
		if (thisListener != null) {
			thisListener.onError(message);
		}
		editor.apply();

	}

	@Override
	public void incorrectRequestPassword(JSONObject respuesta) {
	}

	@Override
	public void incorrectUpdate(String message) {
	}

	@Override
	public void onEmailChecked(JSONObject response) {
	}

	/**
	 * Request errors pass through Functions.checkError and then go to the listener if one is set.
	 */
	@Override
	public void onError(String error) {
		Functions.checkError(error, contexto);
		if (thisListener != null) {
			thisListener.onError(error);
		}
	}

	/**
	 * A "nc_activo" value of "S" starts checkLogin and then reports onActive. Any other value
	 * reports onInactive. A missing key throws JSONException and reports an error followed by
	 * onInactive.
	 */
	@Override
	public void onInitialCheck(JSONObject response) {
		try {
			// The comparison is exact, so "s" or "Y" counts as inactive.
			if (response.getString("nc_activo").equals("S")) {
				checkLogin();
				if (thisListener != null) {
					thisListener.onActive();
				}
			}
			else {
				if (thisListener != null) {
					thisListener.onInactive();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (thisListener != null) {
				thisListener.onError("Error reading returned JSONObject");
				thisListener.onInactive();
			}
		}
	}

	/**
	 * Only logs; a finished register needs no further work in this class.
	 */
	@Override
	public void registerFinish() {
		Logger.v(logTag, "Entra en requestFinish");
	}

	@Override
	public void requestPassword(JSONObject respuesta) {
	}

	public void setButtonsBorderColor(String buttonsBorderColor) {
		this.buttonsBorderColor = buttonsBorderColor;
	}

	public void setButtonsFont(String buttonsFont) {
		this.buttonsFont = buttonsFont;
	}

	public void setButtonsHighlightedBackgroundColor(String buttonsHighlightedBackgroundColor) {
		this.buttonsHighlightedBackgroundColor = buttonsHighlightedBackgroundColor;
	}

	public void setButtonsHighlightedTextColor(String buttonsHighlightedTextColor) {
		this.buttonsHighlightedTextColor = buttonsHighlightedTextColor;
	}

	public void setButtonsNormalBackgroundColor(String buttonsNormalBackgroundColor) {
		this.buttonsNormalBackgroundColor = buttonsNormalBackgroundColor;
	}

	public void setButtonsNormalTextColor(String buttonsNormalTextColor) {
		this.buttonsNormalTextColor = buttonsNormalTextColor;
	}

	/**
	 * Read by the close callbacks and the Back handler when they fire, so it can be changed while
	 * a view is shown.
	 */
	public void setCloseActivity(Boolean closeActivity) {
		this.closeActivity = closeActivity;
	}

	public void setHeaderBackgroundColor(String headerBackgroundColor) {
		this.headerBackgroundColor = headerBackgroundColor;
	}

	public void setHeaderBackgroundImage(int headerBackgroundImage) {
		this.headerBackgroundImage = headerBackgroundImage;
	}

	public void setHeaderBottomLineColor(String headerBottomLineColor) {
		this.headerBottomLineColor = headerBottomLineColor;
	}

	public void setHeaderFont(String headerFont) {
		this.headerFont = headerFont;
	}

	public void setHeaderTextColor(String headerTextColor) {
		this.headerTextColor = headerTextColor;
	}

	/**
	 * Must be called before checkAndLaunch; see thisListener.
	 */
	public void setNCListener(NCLibListener listener) {
		this.thisListener = listener;
	}

	public void setTermsFontColor(String color) {
		this.termsFontColor = color;
	}

	public void setTextFieldsBackgroundColor(String textFieldsBackgroundColor) {
		this.textFieldsBackgroundColor = textFieldsBackgroundColor;
	}

	public void setTextFieldsFont(String textFieldsFont) {
		this.textFieldsFont = textFieldsFont;
	}

	public void setTextFieldsPlaceholderColor(String textFieldsPlaceholderColor) {
		this.textFieldsPlaceholderColor = textFieldsPlaceholderColor;
	}

	public void setTextFieldsTextColor(String textFieldsTextColor) {
		this.textFieldsTextColor = textFieldsTextColor;
	}

	/**
	 * checkUserData rejects values refused by Functions.validateBirthDate; its error text asks for
	 * yyyy/MM/dd.
	 */
	public void setUserBirthDate(String userBirthDate) {
		this.userBirthDate = userBirthDate;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	/**
	 * Accepts "", M or F in any case; checkUserData rejects other values.
	 */
	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

	/**
	 * Checked with Functions.validateTelephone before launch when non-empty.
	 */
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public void setUserSurname(String userSurname) {
		this.userSurname = userSurname;
	}

	public void setViewsBackgroundColor(String viewsBackgroundColor) {
		this.viewsBackgroundColor = viewsBackgroundColor;
	}

	public void setViewsBackgroundImage(int viewsBackgroundImage) {
		this.viewsBackgroundImage = viewsBackgroundImage;
	}

	@Override
	public void versionChanged(JSONObject response) {
	}

	/**
	 * Connectivity probe. It opens a TCP connection with a 1500 ms timeout and closes it at once.
	 * On success it builds the view config and starts the initial check, both on the worker
	 * thread. A failure is reported in onPostExecute, on the UI thread.
	 */
	private class CheckInternet extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// The socket is opened only to prove a route exists; no data is sent on it.
				Socket sock = new Socket();
				// Host and port can be overridden with the system properties "frases.probe.host"
				// and "frases.probe.port". Integer.getInteger falls back to 53 when the port
				// property is missing or not a number.
				SocketAddress sockaddr = new InetSocketAddress(System.getProperty("frases.probe.host", "8.8.8.8"), Integer.getInteger("frases.probe.port", 53));

				// Timeout required - it's in milliseconds
				sock.connect(sockaddr, 1500);
				sock.close();
				// Runs only after connect succeeds. If connect throws, viewConfig is left as it
				// was, no initial check is sent, and doInBackground returns false.
				viewConfig = configureView();
				requestData.initialCheck();

			} catch (IOException e) {
				return false;
			}

			// True reaches onPostExecute, which then does nothing, because the initial check's
			// reply arrives through onInitialCheck.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On failure the listener callbacks run here, on the UI thread. Nothing is reported if
			// no listener is set.
			if (!success && thisListener != null) {
				Functions.checkError("Connectivity error, unable to access the internet", contexto);
				thisListener.onInactive();
				thisListener.onError("Connectivity error, unable to access the internet");
			}
		}

	}

}
