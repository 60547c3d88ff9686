/*
 * Builds a login form inside linearScroll from the configured NCFields list. It adds one text
 * input for each visible field that is not a button or header, then one button for each "boton"
 * field, and records each in camposAnadidos in the order it was added. Tapping the accept button
 * starts a LoginInBackground task, which validates the required inputs and stores the user and
 * encrypted password in the "<prefix>Settings" preferences. It then registers through RegisterLib
 * and, once that finishes, asks RequestData to log in. Results come back through callbacks that
 * dismiss the progress dialog, re-enable the button and report to the NCViewLoginListener, while
 * the other buttons only change button state and notify the listener.
 */
package com.dorrovio.nickcenter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrovio.nickcenter.classes.NCFields;
import com.dorrovio.nickcenter.classes.NCFieldsErrors;
import com.dorrovio.nickcenter.classes.NCUser;
import com.dorrovio.register.RegisterLib;
import com.dorrovio.register.RegisterLibListener;
import com.dorrovio.utils.UtilsFunctions;

import java.util.ArrayList;

import org.json.JSONObject;

class NCViewLogin extends NCViewCommon{
	
	/**
	 * Receives the login events; setViewListener must be given a non-null listener, and the other
	 * uses here check for null first.
	 */
	private NCViewLoginListener vListener;
	/**
	 * Prefix for the preferences file name, so with prefix "app" every read and write here uses
	 * the file "appSettings".
	 */
	private String sharedPrefrencesPrefix = "";
	@SuppressWarnings("unused")
	private String logTag = "NCLib - NCViewLogin";
	/**
	 * Set to true only when the field list has both a nick and an email field; the nick input is
	 * then not built and the email input takes either value.
	 */
	private Boolean contieneAmbos = false;
	/**
	 * Text of the last nick field found, used unchanged as the first part of the combined email
	 * hint.
	 */
	private String nickText = "";
	
	/**
	 * The current login task; a new accept tap cancels it before starting another.
	 */
	private LoginInBackground loginInBackground = null;
		
	NCViewLogin(Context context, NCViewConfig config) {
		super(context, config);
	}
	
	@Override
	void setSharedPrefrencesPrefix(String sharedPrefrencesPrefix){
		super.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);
		// Kept here as well because createFields and the inner task build preference file names
		// from it.
		this.sharedPrefrencesPrefix = sharedPrefrencesPrefix;
	}
	
	void setViewListener(NCViewLoginListener vListener){
		this.vListener = vListener;
		// Fires as soon as the listener is attached, so a null argument would throw here.
		this.vListener.onLoginViewOpened();
	}
	
	@Override
	void addFields(){
		super.addFields();
		// Must run before createFields, which reads contieneAmbos and nickText; createButtons runs
		// after it so the buttons sit below the inputs in linearScroll.
		comprobarContieneAmbos();
		createFields();
		createButtons();
		
		createWebView("l");
		
	}
	
	/**
	 * Matches field types case-insensitively; with more than one nick field, each overwrites
	 * nickText, so the last one wins.
	 */
	private void comprobarContieneAmbos(){
		
		Boolean campoNick = false;
		Boolean campoEmail = false;
		
		for(int i = 0; i < campos.size(); i++){
			if(campos.get(i).getFieldType().equalsIgnoreCase("nick")){
				campoNick = true;
				nickText = campos.get(i).getFieldText();
			}
				
			if(campos.get(i).getFieldType().equalsIgnoreCase("email"))
				campoEmail = true;
		}
		
		if(campoEmail && campoNick)
			contieneAmbos = true;
		
	}
	
	/**
	 * Builds one EditText for each visible field that is not a button or header, skipping the nick
	 * field when contieneAmbos is set, and appends each view and its field to linearScroll and
	 * camposAnadidos in the same order, which login() depends on.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void createFields(){

		// Only the first input built gets the marginUpFirst top margin; later ones get marginUp.
		Boolean sePone = true;
			
		Typeface typeface = null;
		Boolean fontEstablecida = false;
			
		for(final NCFields field : campos){
				
			if(!field.getFieldType().equalsIgnoreCase("boton") && !field.getFieldType().equalsIgnoreCase("cabecera") && field.getFieldVisible().equals("S")){
					
				// When both fields exist, the nick input is dropped and its label is merged into
				// the email hint below.
				if(!contieneAmbos || !field.getFieldType().equalsIgnoreCase("nick")){
					
					final EditText editText = new EditText(contexto);
					LinearLayout.LayoutParams layoutParamsET = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
						
					// PADDING
					editText.setPadding(tfPaddingHorz, tfPaddingVert, tfPaddingHorz, tfPaddingVert);
					
					// FONDO EDITEXT
					GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {viewConfig.getTextFieldsBackgroundColor(), viewConfig.getTextFieldsBackgroundColor()});
				    // Rounded background with a 30dp radius converted to pixels; both gradient
				    // stops use the same configured colour, so the fill is solid.
				    shape.setCornerRadius(Functions.convertirDipEnPixels(30, contexto));
				    
				    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				    	editText.setBackground(shape);
				    else
				    	editText.setBackgroundDrawable(shape);
				    
					
					// TAMAÑO DE LAS LETRAS
					editText.setTextSize(15);
								
					String nombre;
					// Example: nickText "Nick" and decoded email text "Email" give the hint
					// "Nick/Email *"; the combined hint always gets the asterisk, while other
					// hints get it only when the field is required.
					if(contieneAmbos && field.getFieldType().equalsIgnoreCase("email"))
						nombre = nickText+"/"+Functions.decodeText(field.getFieldText())+" "+"*";
					else{
						nombre = Functions.decodeText(field.getFieldText());
					
						if(field.getFieldRequiered().equals("S"))
							nombre += " "+"*";
					}
					
					editText.setHint(nombre);
					
					// COLOR DEL HINT
					if(viewConfig.getTextFieldsPlaceholderColor() != 0)
						editText.setHintTextColor(viewConfig.getTextFieldsPlaceholderColor());
					
					// COLOR DEL TEXTO
					if(viewConfig.getTextFieldsTextColor() != 0)
						editText.setTextColor(viewConfig.getTextFieldsTextColor());
					
					// FUENTE DE LOS CAMPOS
					if(!viewConfig.getTextFieldsFont().equalsIgnoreCase("")){
						// The font is loaded for each input and kept in typeface, so the password
						// branch can reapply the last one loaded.
						typeface = Typeface.createFromAsset(contexto.getAssets(), viewConfig.getTextFieldsFont());							
						editText.setTypeface(typeface);							
						fontEstablecida = true;
					}
					
					// INPUT TYPE
					if(field.getFieldType().equalsIgnoreCase("email")){
						
						// Prefills the email input with the last saved user, if there is one.
						SharedPreferences sharedPreferences = contexto.getSharedPreferences(sharedPrefrencesPrefix+"Settings", Context.MODE_PRIVATE); 
											
						if(!sharedPreferences.getString("nc_user", "").equalsIgnoreCase(""))
							editText.setText(sharedPreferences.getString("nc_user", ""));
						
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						
						// Autofill hints are set only on SDK levels above O.
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
							editText.setAutofillHints("username");

						
					}
					
					if(field.getFieldType().equalsIgnoreCase("password")){
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						// The text is empty at this point, so the cursor sits at position 0.
						editText.setSelection(editText.getText().length());
						
						// Setting the password input type can replace the typeface, so the loaded
						// font is set again afterwards and restored by the watcher whenever the
						// text becomes empty.
						if(fontEstablecida){
							
							editText.setTypeface(typeface);
							
							final Typeface tf = typeface;
							
							editText.addTextChangedListener(new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if(editText.getText().length() == 0)
										editText.setTypeface(tf);
								}
								
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
								
								@Override
								public void afterTextChanged(Editable s) {}
							});
						}

						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
							editText.setAutofillHints("password");
					}
					
					// Hides the soft keyboard whenever an input loses focus.
					editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(!hasFocus)
								hideSoftKeyboard(v);
						}
					});
		
					if(sePone){
						layoutParamsET.setMargins(editTextMargin, marginUpFirst, editTextMargin, 0);
						sePone = false;
					}else
						layoutParamsET.setMargins(editTextMargin, marginUp, editTextMargin, 0);
		
					editText.setLayoutParams(layoutParamsET);
					linearScroll.addView(editText);
					// Records the field at the same position as its view, so login() can read
					// values by index.
					camposAnadidos.add(field);
				}
				
			}
		}
	}
		
	/**
	 * Buttons keep their own first-margin flag, so the first button also gets marginUpFirst; each
	 * is tracked in botones as well as camposAnadidos.
	 */
	private void createButtons(){

		botones = new ArrayList<Button>();
		
		Boolean sePone = true;
		
		for(final NCFields field : campos)
			if(field.getFieldType().equalsIgnoreCase("boton")){
				final Button boton = new Button(contexto);
				LinearLayout.LayoutParams layoutParamsBT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
				
				setNormalButton(boton);
				
				boton.setText(Functions.decodeText(field.getFieldText()));
				
				if(!viewConfig.getButtonsFont().equalsIgnoreCase(""))
					boton.setTypeface(Typeface.createFromAsset(contexto.getAssets(), viewConfig.getButtonsFont()));
				
				boton.setTextSize(15);
					
				
				// The handler is chosen by field name, ignoring case: "Aceptar" starts a login,
				// "Declinar" closes, "Registrarse" asks for registration, and any other name asks
				// for password recovery. Each handler consumes every touch event by returning true
				// and acts only on ACTION_UP.
				boton.setOnTouchListener(field.getFieldName().equalsIgnoreCase("Aceptar") ? 
						new View.OnTouchListener() {					
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_UP:
									setHighlightedButton(boton);	
									// Stays disabled until loginUser, a result callback or
									// onCancelled turns it back on.
									boton.setEnabled(false);
									acceptButton(boton);
								}
								return true;
							}
						} : 
						field.getFieldName().equalsIgnoreCase("Declinar") ? 
								
								new View.OnTouchListener() {					
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_UP:
											setHighlightedButton(boton);
											if(vListener != null){
												// Close is reported before finish.
												vListener.onLoginCloseButtonClicked();
												vListener.onLoginFinished();
											}
												
										}
										return true;
									}
								} : 

							field.getFieldName().equalsIgnoreCase("Registrarse") ? 
								
								new View.OnTouchListener() {					
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_UP:
											loadViewTextWithBoton(boton, "l");													
											// All buttons are disabled before this one is
											// highlighted; this one is explicitly disabled only
											// when a listener is set.
											disableButtons();
											setHighlightedButton(boton);
											if(vListener != null){
												boton.setEnabled(false);
												vListener.onLoginRegisterButtonClicked();
											}
												
										}
										return true;
									}
								} :
										
								new View.OnTouchListener() {					
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_UP:
											loadViewTextWithBoton(boton, "l");													
											disableButtons();
											setHighlightedButton(boton);
											if(vListener != null){
												boton.setEnabled(false);
												vListener.onLoginRecPassButtonClicked();
											}
												
										}
										return true;
									}
								}
								);
							
				if(sePone){
					layoutParamsBT.setMargins(buttonMargin, marginUpFirst, buttonMargin, 0);
					sePone = false;
				}else
					layoutParamsBT.setMargins(buttonMargin, marginUp, buttonMargin, 0);
							
				boton.setLayoutParams(layoutParamsBT);
				linearScroll.addView(boton);
				camposAnadidos.add(field);
				botones.add(boton);
			}
	}
	
	/**
	 * Any earlier task is cancelled before the new one replaces it in loginInBackground.
	 */
	private void acceptButton(Button boton){
		if(loginInBackground != null){
			loginInBackground.cancel(true);
		}
		loginInBackground = new LoginInBackground(boton);
	    	
    	// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
    	// used to avoid waiting behind other tasks.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		loginInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	else
    		loginInBackground.execute();
		
	}
	
	/**
	 * Runs one login attempt for the tapped button: a spinner, then validation and saving, then
	 * registration, then login, with the outcomes arriving through the RequestDataListener and
	 * RegisterLibListener callbacks.
	 */
	private class LoginInBackground extends AsyncTask<String, Void, Boolean> implements RequestDataListener, RegisterLibListener{
		
		private ProgressDialog dialog = null;
		private AlertDialog.Builder alertDialog = null;
		private Button boton = null;

	   	private LoginInBackground(Button boton){			 
	   		// Created up front so every callback and onCancelled can dismiss it.
	   		dialog = new ProgressDialog(contexto);
	   		this.boton = boton;
    	}
		
	   	@Override
	    protected void onPreExecute() {
	   		
	   		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setIndeterminate(true);
			// The spinner shows the tapped button's text as its message.
			dialog.setMessage(boton.getText());
			dialog.setCanceledOnTouchOutside(false);
	   		dialog.show();
	   		// On the UI thread: login() reads the fields and calls the listener.
	   		login();
    	}
	   	
		@Override
		protected Boolean doInBackground(String... params) {
			
			// Nothing runs here; the work starts in onPreExecute and ends in the listener
			// callbacks.
			return true;
		}
		
	   	@Override
	   	protected void onPostExecute(final Boolean success) {
	   		
	   		
	   	}

	   	
	   	/**
	   	 * Reads child i of linearScroll as the EditText for camposAnadidos entry i, so the two
	   	 * must line up. Only required fields are checked and saved, and the first empty one, or an
	   	 * invalid email when contieneAmbos is false, stops the loop with an error.
	   	 */
	   	private void login(){
	   		
	   		if(vListener != null)
				vListener.onLoginLoginButtonClicked();
	   		
	   		Boolean error = false;
	   		// Each check overwrites this message, so the one set just before the break is shown.
	   		String errorString = "Error";
			 for(int i = 0; i < camposAnadidos.size(); i++){
				 
				 // Buttons, headers and lines hold no text input and are skipped.
				 if(!camposAnadidos.get(i).getFieldType().equalsIgnoreCase("boton")
						 && !camposAnadidos.get(i).getFieldType().equalsIgnoreCase("cabecera") 
						 && !camposAnadidos.get(i).getFieldType().equalsIgnoreCase("linea")){
					
					String valor = ((EditText) linearScroll.getChildAt(i)).getText().toString();
					
					if(camposAnadidos.get(i).getFieldRequiered().equals("S")){
					
						if(valor.equals("")){
							error = true;	
							Boolean vaciosExiste = false;
				    		// If several "vacio" errors are listed, the last one's text wins; with
				    		// none, the field label is repeated after the prefix, e.g. a decoded
				    		// label Email gives "EMAIL: Email".
				    		for(NCFieldsErrors errores : camposAnadidos.get(i).getErrorFields())
				    			if(errores.getErrorType().equalsIgnoreCase("vacio")){
				    				errorString = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase()+": "+Functions.decodeText(errores.getErrorText());
				    				vaciosExiste = true;
				    				
				    			}
				    		if(!vaciosExiste)
				    			errorString = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase()+": "+Functions.decodeText(camposAnadidos.get(i).getFieldText());
				    		
				    		break;
				    		
						}else{
							
							if(!contieneAmbos){
								if(camposAnadidos.get(i).getFieldType().equalsIgnoreCase("email")){
										// The message is built even for a valid email, but it is
										// only used if error is set.
										error = isEmailInvalid(valor);
										Boolean errorExiste = false;
							    		for(NCFieldsErrors errores : camposAnadidos.get(i).getErrorFields())
							    			if(errores.getErrorType().equalsIgnoreCase("error")){
							    				errorString = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase()+": "+Functions.decodeText(errores.getErrorText());
							    				errorExiste = true;
							    			}
							    		
							    		if(!errorExiste)
							    			errorString = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase()+": "+Functions.decodeText(camposAnadidos.get(i).getFieldText());
							    		
							    		if(error)
							    			break;
	
										// A valid email is saved as nc_user.
										SharedPreferences sharedPreferences = contexto.getSharedPreferences(sharedPrefrencesPrefix+"Settings", Context.MODE_PRIVATE); 
										SharedPreferences.Editor editor = sharedPreferences.edit();
										editor.putString("nc_user", valor); 
										
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
											editor.apply();
										else
											editor.commit();
	
								}
								// A nick is also saved as nc_user, so whichever of the two is
								// processed last is kept.
								if(camposAnadidos.get(i).getFieldType().equalsIgnoreCase("nick")){
										SharedPreferences sharedPreferences = contexto.getSharedPreferences(sharedPrefrencesPrefix+"Settings", Context.MODE_PRIVATE); 
										SharedPreferences.Editor editor = sharedPreferences.edit();
										editor.putString("nc_user", valor); 
										
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
											editor.apply();
										else
											editor.commit();
								}
							} else if(camposAnadidos.get(i).getFieldType().equalsIgnoreCase("email")){
								// With contieneAmbos, the single email input may hold a nick or an
								// email, so it is saved as nc_user without a format check.
								SharedPreferences sharedPreferences = contexto.getSharedPreferences(sharedPrefrencesPrefix+"Settings", Context.MODE_PRIVATE); 
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("nc_user", valor); 
								
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
									editor.apply();
								else
									editor.commit();
							}

							// Stored only if no error has been found so far, encrypted with
							// UtilsFunctions.encrypt under RequestData.keyAES.
							if(camposAnadidos.get(i).getFieldType().equalsIgnoreCase("password") && !error){

								SharedPreferences sharedPreferences = contexto.getSharedPreferences(sharedPrefrencesPrefix+"Settings", Context.MODE_PRIVATE); 
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("nc_pass", UtilsFunctions.encrypt(valor, RequestData.keyAES)); 
								
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
									editor.apply();
								else
									editor.commit();
								
							}
						}
					}
				}
			 }
			 
			 // On success, RegisterLib registers with the saved appHash (empty if none), and its
			 // registerFinish callback continues to loginUser.
			 if(!error){
					 
				 SharedPreferences sharedPreferences = contexto.getSharedPreferences(sharedPrefrencesPrefix+"Settings", Context.MODE_PRIVATE);
				 String appHash = sharedPreferences.getString("appHash", ""); 
				 RegisterLib registerLib = new RegisterLib(contexto);
				 registerLib.setRegisterLibListener(this);
				 registerLib.setWaitUntilGPSAdquiredToRegister(true);
				 registerLib.register("NickCenter", "1.0887", "",appHash);
				 JSONObject data = new JSONObject();
				 registerLib.setExtraData(data);

			 }else{
				 String okButton = obtenerBotonOk(ajustes);
				 alertDialog = setAlertDialog();
				 alertDialog.setMessage(errorString);
				 alertDialog.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int wich) {
                         	dialog.cancel();
                        }
                 });
				 
				 // The alert is only built here; cancelling makes onCancelled run in place of
				 // onPostExecute, and that method dismisses the spinner, shows the alert and
				 // re-enables the button.
				 cancel(true);
			 }

			
			 
	   	}
	   	
	   	
		/**
		 * Sends the login request with this task as listener; the button is re-enabled as soon as
		 * the request is issued, before any result arrives.
		 */
		private void loginUser(){
			
			RequestData requestData = new RequestData();	
			requestData.setContext(contexto);
			requestData.setRequestDataListener(this);
			requestData.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);
			requestData.login(true);
			
			boton.setEnabled(true);
			setNormalButton(boton);
			
		}


		@Override
		public void registerFinish() {
			
			// Login starts only after registration reports that it has finished.
			loginUser();
			
		}
		
		/**
		 * Reports the logged-in user, then tells the listener the login view is done.
		 */
		private void loginCorrecto(NCUser user){
			
			if(vListener != null){
				vListener.onLoginPerformed(user);
				vListener.onLoginFinished();
			}
				
			
		}
		
		private void loginIncorrecto(String error){
			
			// Clears the stored user through removeUser, then decodes the server's message and
			// shows it in its own alert.
			removeUser(contexto);
			
			String okButton = obtenerBotonOk(ajustes);
			
			error = Functions.decodeText(error);
			
			AlertDialog.Builder alertDialogTemp= setAlertDialog();
			alertDialogTemp.setMessage(error);
			alertDialogTemp.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int wich) {
                    	dialog.cancel();
                   }
            });
		   	alertDialogTemp.show();
			
		}
		
	   	/**
	   	 * Passes the server's field errors to the view listener unchanged.
	   	 */
	   	private void camposIncorrectos(NCUser user, String error){
			
			if(vListener != null)
				vListener.incorrectFields(user, error);
			
		}
		
		/**
		 * alertDialog is set only when login() found a validation error, so only then does
		 * cancelling show a message.
		 */
		@Override 
	   	protected void onCancelled() {
			
	   		if(this.dialog != null)
	   			if (this.dialog.isShowing())
	   				this.dialog.dismiss();
	   		
	   		if(alertDialog != null)
				alertDialog.show();
	   		
	   		
	   		boton.setEnabled(true);  
	   		setNormalButton(boton);
	   		
		}

		/**
		 * The empty callbacks below are required by the implemented interfaces and play no part in
		 * the login flow.
		 */
		@Override
		public void collectedAppFields(ArrayList<NCFields> fields, String view, JSONObject settings, Boolean missingFields) {

		}

		@Override
		public void onEmailChecked(JSONObject data) {						
		}

		@Override
		public void onInitialCheck(JSONObject data) {					
		}

		/**
		 * Each result callback dismisses the spinner, reports the outcome, then re-enables and
		 * resets the button.
		 */
		@Override
		public void correctLogin(NCUser user) {
			
			if(dialog.isShowing())
				dialog.dismiss();
			
			loginCorrecto(user);
			
			boton.setEnabled(true);
			setNormalButton(boton);
			
		}

		@Override
		public void correctRegister(NCUser user) {						
		}

		@Override
		public void correctUpdate(NCUser user) {			
		}

		@Override
		public void dataHaveBeenSent() {					
		}

		@Override
		public void incorrectFields(NCUser user, String error) {
			
			if(dialog.isShowing())
				dialog.dismiss();
			
			camposIncorrectos(user, error);
			
			boton.setEnabled(true);
			setNormalButton(boton);
			
			
		}

		/**
		 * A rejected login is both shown in an alert and passed to the listener's onError.
		 */
		@Override
		public void incorrectLogin(String error) {
			
			if(dialog.isShowing())
				dialog.dismiss();
			
			loginIncorrecto(error);
			
			if(vListener != null)
				vListener.onError(error);
			
			boton.setEnabled(true);
			setNormalButton(boton);
			
		}

		@Override
		public void incorrectRegister(String error) {						
		}

		@Override
		public void incorrectRequestPassword(JSONObject data) {							
		}

		@Override
		public void incorrectUpdate(String error) {						
		}

		@Override
		public void requestPassword(JSONObject data) {						
		}

		@Override
		public void versionChanged(JSONObject data) {					
		}


		/**
		 * alertDialog is set only after a validation failure, so a request error normally just
		 * reaches the listener.
		 */
		@Override
		public void onError(String error) {
			
			if(dialog.isShowing())
				dialog.dismiss();
		
			
			if(vListener != null)
				vListener.onError(error);
			
			if(alertDialog != null)
				alertDialog.show();
			
			boton.setEnabled(true);
			setNormalButton(boton);
			
		}
		
	   	
	}
	
	/**
	 * Saves user as nc_user in the same preferences file that the email input is prefilled from.
	 */
	private void editUser(String user){
		SharedPreferences sharedPreferences = contexto.getSharedPreferences(sharedPrefrencesPrefix+"Settings", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("nc_user", user); 
		
		// apply() writes asynchronously from Gingerbread on, and commit() is the synchronous
		// fallback on older versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}
	
}
