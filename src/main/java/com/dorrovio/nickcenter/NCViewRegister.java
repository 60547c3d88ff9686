/*
 * Builds a registration form inside the scroll layout inherited from NCViewCommon and submits it.
 * From the configured field list it creates spinners, text inputs, an image picker and checkbox
 * rows with HTML labels, plus action buttons, and records each form entry in camposAnadidos as its
 * view goes into linearScroll. Pressing the Aceptar button starts RegisterInBackground, whose
 * comprobarCampos reads text, image and select values back from linearScroll by each entry's
 * index, so the two lists must stay in step. Valid values in fieldsString go first to RegisterLib
 * and, on registerFinish, to RequestData as a registration or, when remainingFields is set, as an
 * update. Result callbacks close the progress dialog, show alerts, re-enable the button and notify
 * NCViewRegisterListener.
 */
package com.dorrovio.nickcenter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrovio.nickcenter.classes.NCFields;
import com.dorrovio.nickcenter.classes.NCFieldsErrors;
import com.dorrovio.nickcenter.classes.NCSubFields;
import com.dorrovio.nickcenter.classes.NCUser;
import com.dorrovio.nickcenter.classes.SelectValue;
import com.dorrovio.register.RegisterLib;
import com.dorrovio.register.RegisterLibListener;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the built widgets from form construction until submission. contexto must be an Activity,
 * because the pickers, the popup and the dialog sizing cast it to one.
 */
class NCViewRegister extends NCViewCommon {
	/**
	 * The configured image field. After a picture is chosen, its field text is overwritten with
	 * the Base64 PNG, which comprobarCampos then sends. It stays null when the form has no image
	 * field.
	 */
	private NCFields campoAvatar;
	/**
	 * Non-editable input for the image field that acts as a button opening the picture source
	 * dialog; setPicture hides it once a picture is set.
	 */
	private EditText avatarText;
	/**
	 * Replaced on each mostrarDialog call; every button in the dialog cancels it before acting.
	 */
	private Dialog imageDialog;
	/**
	 * Shows the chosen picture. It starts GONE and is revealed by setPicture.
	 */
	private ImageView avatar;
	/**
	 * Submission task started last; acceptButton cancels it before starting another.
	 */
	private RegisterInBackground registerInBackground;
	/**
	 * Field name to submitted value. It is rebuilt on every comprobarCampos run, then sent as
	 * RegisterLib extra data and to RequestData.
	 */
	private HashMap<String, String> fieldsString;
	/**
	 * Request codes sent with the gallery and camera intents, so the hosting Activity can tell the
	 * two results apart.
	 */
	private static final int PICK_IMAGE_REQUEST = 1;
	private static final int REQUEST_IMAGE_CAPTURE = 2;
	/**
	 * May be null; every use except setViewListener checks for null first.
	 */
	private NCViewRegisterListener vListener;
	/**
	 * Set only after a non-empty Base64 image is stored. It makes comprobarCampos take the image
	 * value from campoAvatar instead of the text input.
	 */
	private boolean existeAvatar;
	/**
	 * Hint for spinner rows. One value is shared by every spinner adapter, so it holds the label
	 * (plus " *" when required) of the select built last.
	 */
	private String selectHint;
	/**
	 * When true, submission sends an update instead of a registration and adds the stored e-mail
	 * under "Email".
	 */
	private boolean remainingFields;
	/**
	 * Prepended to "Settings" to name the SharedPreferences file used for the stored user,
	 * password and appHash.
	 */
	private String sharedPrefrencesPrefix;
	private String logTag;
	/**
	 * Checkboxes for field id types 18 to 21, created in the checkbox pass. Each stays null when
	 * the form has no field of that type.
	 */
	private CheckBox term1;
	private CheckBox comunicacion;
	private CheckBox cesion;
	private CheckBox term4;
	/**
	 * Default link targets for the info icons of types 18 to 20, used when ajustes lacks urlinfo1
	 * to urlinfo3. The string-based link handler also matches URLs against these prefixes.
	 */
	private String url_info1;
	private String url_info2;
	private String url_info3;


	/**
	 * Only sets defaults; addFields builds the widgets later.
	 */
	NCViewRegister(Context context, NCViewConfig viewConfig) {
		super(context, viewConfig);

		this.url_info1 = "https://terms.example/tyc/form_tabla1.php?";
		this.url_info2 = "https://terms.example/tyc/form_tabla2.php?";
		this.url_info3 = "https://terms.example/tyc/form_tabla2.php?";

		this.sharedPrefrencesPrefix = "";
		this.logTag = "NCLib - NCViewRegister";
		this.selectHint = "";
		this.avatar = null;
		this.imageDialog = null;
		this.avatarText = null;
		this.campoAvatar = null;
		this.existeAvatar = false;
		this.remainingFields = false;
		this.registerInBackground = null;

		this.term1 = null;
		this.comunicacion = null;
		this.cesion = null;
		this.term4 = null;
	}

	/**
	 * Calls onRegisterViewOpened at once, so the listener must be non-null and ready to be
	 * notified as soon as it is set.
	 */
	void setViewListener(NCViewRegisterListener listener) {
		vListener = listener;
		vListener.onRegisterViewOpened();
	}

	/**
	 * Keeps its own copy of the prefix so this class and its task open the same "<prefix>Settings"
	 * preferences as the parent.
	 */
	@Override
	void setSharedPrefrencesPrefix(String prefix) {
		super.setSharedPrefrencesPrefix(prefix);
		sharedPrefrencesPrefix = prefix;
	}

	/**
	 * The call order sets the on-screen layout: inherited content, then selects, text inputs and
	 * the image field, then buttons, then checkbox rows, then the "r" web view. Buttons are added
	 * to linearScroll but not to camposAnadidos.
	 */
	@Override
	void addFields() {
		super.addFields();
		createFields(false);
		createButtons();
		createFields(true);
		createWebView("r");
	}

	/**
	 * Read only at submission time, by checkRemainingFields and registerFinish, so it can be set
	 * any time before Aceptar is pressed.
	 */
	void setRemainingFields(Boolean remainingFields) {
		this.remainingFields = remainingFields;
	}

	/**
	 * Requires that createFields has built an image field, because avatar, avatarText and
	 * campoAvatar are used without checks. If the image cannot be read, the bitmap is null, the
	 * image view is cleared and nothing else changes.
	 */
	void setPicture(Uri imageUri) {
		Bitmap avatarImage = null;
		try {
			avatarImage = Functions.getCorrectlyOrientedImage(contexto, imageUri);
		} catch (IOException e) {
			e.printStackTrace();
		}
		avatar.setImageBitmap(avatarImage);

		if (avatarImage != null) {
			// The picture takes the text input's place. It gets the same click and focus handlers,
			// so the user can pick again.
			avatarText.setVisibility(View.INVISIBLE);
			avatarText.setVisibility(View.GONE);

			avatar.setVisibility(View.VISIBLE);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						mostrarDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			avatar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						try {
							mostrarDialog();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});

			// Encoded as a full-quality PNG, then as Base64. The DEFAULT flag wraps the output
			// with line breaks, and these remain in the value sent.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			avatarImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteImage = stream.toByteArray();

			String imagen64 = Base64.encodeToString(byteImage, Base64.DEFAULT);

			// Each successful pick appends campoAvatar to camposAnadidos again. With existeAvatar
			// set, image entries are read from campoAvatar rather than by view index, and only the
			// first one goes into fieldsString.
			if (!imagen64.equalsIgnoreCase("")) {
				campoAvatar.setFieldText(imagen64);
				camposAnadidos.add(campoAvatar);
				existeAvatar = true;
			}
		}
	}

	/**
	 * Shows url in a WebView inside an alert dialog sized to the visible display. Links tapped
	 * inside the popup load in the same WebView, through both the request-based callback on newer
	 * APIs and the string-based one.
	 */
	private void cargarPopUpWebView(String url) {
		AlertDialog.Builder alerta = new AlertDialog.Builder(contexto);
		WebView wv = new WebView(contexto);

		wv.loadUrl(url);
		wv.setWebViewClient(new WebViewClient() {
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				view.loadUrl(request.getUrl().toString());
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		alerta.setView(wv);

		alerta.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = alerta.create();
		dialog.show();

		// Sizing runs after show() so it applies to the window the dialog has created. It
		// stretches the dialog over the activity's visible frame.
		Rect displayRectangle = new Rect();
		Window window = ((Activity) contexto).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		dialog.getWindow().setLayout(displayRectangle.width(), displayRectangle.height());
	}

	/**
	 * Runs twice. With ischeck false it builds visible select, text-like and image fields; with
	 * ischeck true it builds only checkbox rows. Both passes skip "boton", "cabecera" and hidden
	 * fields. tf and formatoAplicado persist across iterations, so once the configured font is
	 * loaded, later password fields reuse it.
	 */
	@SuppressLint("ResourceType")
	private void createFields(Boolean ischeck) {
		Boolean primero = true;
		Typeface tf = null;
		int margenTop = 0;
		Boolean formatoAplicado = false;

		for (NCFields campo : campos) {

			if (!campo.getFieldType().equalsIgnoreCase("boton") && !campo.getFieldType().equalsIgnoreCase("cabecera") && campo.getFieldVisible().equals("S")) {
				LinearLayout.LayoutParams laytonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Both gradient stops use the same colour, giving a solid rounded background with
				// a 30 dp corner radius converted to pixels.
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{viewConfig.getTextFieldsBackgroundColor(), viewConfig.getTextFieldsBackgroundColor()});
				gd.setCornerRadius(Functions.convertirDipEnPixels(30, contexto));

				if (campo.getFieldType().equalsIgnoreCase("select") && !ischeck) {
					Spinner spinner = new Spinner(contexto);
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						spinner.setBackground(gd);
					} else {
						spinner.setBackgroundDrawable(gd);
					}

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						spinner.setGravity(Gravity.CENTER_VERTICAL);
					}

					// Entry 0 is blank, so the spinner starts with nothing chosen. Subfield i
					// therefore sits at adapter position i+1, which getGenderSpinnerPosition
					// relies on.
					ArrayList<SelectValue> select = new ArrayList<SelectValue>();
					select.add(new SelectValue("", ""));
					for (NCSubFields subcampo : campo.getSubFields()) {
						select.add(new SelectValue(Functions.decodeText(subcampo.getSubFieldText()), subcampo.getSubFieldValue()));
					}
					selectHint = Functions.decodeText(campo.getFieldText());
					if (campo.getFieldRequiered().equals("S")) {
						selectHint += " *";
					}
					spinner.setAdapter(new AdaptadorSelectValues(contexto, select));
					laytonParams.setMargins(editTextMargin, marginUp, editTextMargin, 0);
					spinner.setLayoutParams(laytonParams);
					spinner.setPadding(tfPaddingHorz, tfPaddingVert, tfPaddingHorz, tfPaddingVert);

					linearScroll.addView(spinner);
					camposAnadidos.add(campo);

					// Add possible parameter value for gender
					if (!viewConfig.getUserGender().equalsIgnoreCase("")) {
						String genderValue = viewConfig.getUserGender();
						// A match returns its 1-based position. 0 means no match and leaves the
						// blank entry selected.
						int spinnerPos = getGenderSpinnerPosition(campo.getSubFields(), genderValue);
						if (spinnerPos > 0) {
							spinner.setSelection(spinnerPos);
						}
					}
				}

				else if (campo.getFieldType().equalsIgnoreCase("checkbox") && ischeck){

					// Each checkbox row is a horizontal layout holding a CheckBox with no text and
					// a transparent WebView that renders the label as HTML, so labels may carry
					// links and markup.
					String texto_completo = "";

					String fieldText = Functions.decodeText(campo.getFieldText());
					if (campo.getFieldRequiered().equals("S")) {
						fieldText += " *";
					}

					// The device locale fills "[variable:idioma]" now, with the language only
					// (e.g. "es"). It fills "[variable:locale]" once the HTML is complete, with
					// language_country (e.g. "es_ES"). The defaults apply only when no locale is
					// found.
					String locale = "en_US";
					Locale loc = null;

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						loc = contexto.getResources().getConfiguration().getLocales().get(0);
					} else{
						loc = contexto.getResources().getConfiguration().locale;
					}

					String idioma = "en";

					if (loc != null) {
						locale = loc.getLanguage() + "_" + loc.getCountry();
						idioma = loc.getLanguage();
					}

					fieldText = fieldText.replace("[variable:idioma]", idioma);

					// The ARGB font colour is masked to its RGB part for CSS, e.g. 0xFF336699
					// gives "#336699". A value of 0 means unset and keeps black.
					String text_color = "#000000";
					if (viewConfig.getTermsFontColor() != 0) {
						int val = 0xFFFFFF & viewConfig.getTermsFontColor();
						text_color = String.format("#%06X", val);
					}

					texto_completo = "<html><head><style type=\"text/css\">" +
							"body { color: " + text_color + "; margin: 0px; padding-top: 10px; }" +
							"</style></head><body><div " +
							"style=\"display: table; height:100%; width:100%;\">" +
							"<div style=\"display: table-cell; vertical-align: top;\">" +
							"<left><table style=\" height:100%; width: 100%;\"><tr style=\" height:100%; width: 100%;\">";

					// The id type chooses which checkbox this row fills. Types other than 18 to 21
					// produce no view and no camposAnadidos entry.
					Integer tipofields = campo.getFieldIdType();

					Boolean hecho = true;

					WebView wv = new WebView(contexto);
					wv.setBackgroundColor(Color.TRANSPARENT);
					// Marks these label WebViews; the request-based link handler checks this id to
					// route taps to the in-app popup.
					wv.setId(1);

					LinearLayout ctv = new LinearLayout(contexto);
					ctv.setOrientation(LinearLayout.HORIZONTAL);

					LinearLayout.LayoutParams laytonParams_wb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					// Image for the info icon in each labelled row, from ajustes "iconoinfo"; a
					// default is used when the key is missing.
					String ico_info_app = "";
					try {
						ico_info_app = Functions.decodeText(ajustes.getString("iconoinfo"));
					} catch (JSONException e) {
						e.printStackTrace();
						ico_info_app = "https://terms.example/tyc/info_app.svg";
					}

					switch(tipofields){
						case 18:
							term1 = new CheckBox(contexto);
							term1.setText("");
							ctv.addView(term1);

							// Types 18 to 20 put the label in a 90% cell and, in a 10% cell, an
							// info icon linking to their URL. A missing urlinfo key keeps the
							// default URL.
							String value_url_info1 = url_info1;
							try { value_url_info1 = Functions.decodeText(ajustes.getString("urlinfo1")); } catch (JSONException e) { e.printStackTrace(); }
							texto_completo = texto_completo + "<td style=\" height:100%; width: 90%; font-family: helvetica; font-size: 8px;\">" + fieldText + "</td>" +
									"<td style=\" height:100%; width: 10%; text-align: right\"><a href=" + value_url_info1 + " target=\"_blank\">" +
									"<img height=\"20px\" src=" + ico_info_app + " />" + "</a></td>";
							break;

						case 19:
							comunicacion = new CheckBox(contexto);
							comunicacion.setText("");
							ctv.addView(comunicacion);

							String value_url_info2 = url_info2;
							try { value_url_info2 = Functions.decodeText(ajustes.getString("urlinfo2")); } catch (JSONException e) { e.printStackTrace(); }

							texto_completo = texto_completo + "<td style=\" height:100%; width: 90%; font-family: helvetica; font-size: 8px;\">" + fieldText + "</td>" +
									"<td style=\" height:100%; width: 10%; text-align: right\"><a href=" + value_url_info2 + " target=\"_blank\">" +
									"<img height=\"20px\" src=" + ico_info_app + " />" + "</a></td>";
							break;

						case 20:
							cesion = new CheckBox(contexto);
							cesion.setText("");
							ctv.addView(cesion);

							String value_url_info3 = url_info3;
							try { value_url_info3 = Functions.decodeText(ajustes.getString("urlinfo3")); } catch (JSONException e) { e.printStackTrace(); }

							texto_completo = texto_completo + "<td style=\" height:100%; width: 90%; font-family: helvetica; font-size: 8px;\">" + fieldText + "</td>" +
									"<td style=\" height:100%; width: 10%; text-align: right\"><a href=" + value_url_info3 + " target=\"_blank\">" +
									"<img height=\"20px\" src=" + ico_info_app + " />" + "</a></td>";
							break;

						// Type 21 has no info link, and its label fills the row. Toggling it sets
						// term1, comunicacion and cesion to the same state. They are null-checked
						// at toggle time, so it does not matter which of them were built or in
						// what order.
						case 21:
							term4 = new CheckBox(contexto);
							term4.setText("");
							term4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(term1 != null) term1.setChecked(isChecked);
									if(comunicacion != null) comunicacion.setChecked(isChecked);
									if(cesion != null) cesion.setChecked(isChecked);
								}
							});
							ctv.addView(term4);

							texto_completo = texto_completo + "<td style=\" height:100%; width: 100%; font-family: helvetica; font-size: 8px;\">" + fieldText + "</td>";
							break;
						default:
							hecho = false;
							break;
					}

					// Only a recognised type gets here. It adds one child and one camposAnadidos
					// entry, keeping the two lists paired.
					if(hecho) {
						ctv.addView(wv);
						laytonParams_wb.setMargins(this.editTextMargin, this.marginUp, this.editTextMargin, 0);
						ctv.setLayoutParams(laytonParams_wb);

						texto_completo = texto_completo + "</tr></table></left></div></div></body></html>";

						texto_completo = texto_completo.replace("[variable:locale]", locale);

						// Link taps never navigate the label itself. In the request-based callback
						// every tap opens cargarPopUpWebView, since each label view has id 1. The
						// string-based callback opens the popup only for URLs starting with a
						// default url_info value and passes any other URL to an ACTION_VIEW
						// intent.
						wv.setWebViewClient(new WebViewClient() {
						@SuppressLint("ResourceType")
						@TargetApi(Build.VERSION_CODES.N)
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
							if (view.getId() == 1) {
								cargarPopUpWebView(request.getUrl().toString());
							} else {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
								contexto.startActivity(intent);
							}
							return true;
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							if (url.startsWith(url_info1) || url.startsWith(url_info2) || url.startsWith(url_info3)) {
								cargarPopUpWebView(url);
							} else {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								contexto.startActivity(intent);
							}
							return true;
						}
					});

						// Loaded with no base URL, so the links and the icon source are used
						// exactly as written in the HTML.
						wv.loadDataWithBaseURL(null, texto_completo, "text/html", "utf-8", "");
						wv.requestFocus();

						linearScroll.addView(ctv);
						camposAnadidos.add(campo);
					}
				} else if (!ischeck && !campo.getFieldType().equalsIgnoreCase("checkbox")) {
					EditText edittext = new EditText(contexto);
					edittext.setPadding(tfPaddingHorz, tfPaddingVert, tfPaddingHorz, tfPaddingVert);
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						edittext.setBackground(gd);
					} else {
						edittext.setBackgroundDrawable(gd);
					}
					edittext.setTextSize(15);
					String fieldText = Functions.decodeText(campo.getFieldText());
					if (campo.getFieldRequiered().equals("S")) {
						fieldText += " *";
					}
					edittext.setHint(fieldText);

					// Add possible parameters values
					if (campo.getFieldIdType() == 1) {
						if (!viewConfig.getUserName().equalsIgnoreCase("")) {
							edittext.setText(viewConfig.getUserName());
						}
					}
					if (campo.getFieldIdType() == 2) {
						if (!viewConfig.getUserSurname().equalsIgnoreCase("")) {
							edittext.setText(viewConfig.getUserSurname());
						}
					}

					if(viewConfig.getTextFieldsPlaceholderColor() != 0) {
                        edittext.setHintTextColor(viewConfig.getTextFieldsPlaceholderColor());
                    }
                    if(viewConfig.getTextFieldsTextColor() != 0) {
                        edittext.setTextColor(viewConfig.getTextFieldsTextColor());
                    }

					if (!viewConfig.getTextFieldsFont().equalsIgnoreCase("")) {
						tf = Typeface.createFromAsset(contexto.getAssets(), viewConfig.getTextFieldsFont());
						edittext.setTypeface(tf);
						formatoAplicado = true;
					}

					// Leaving a field hides the soft keyboard. Date and image fields replace this
					// listener with their own below.
					edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus) {
								hideSoftKeyboard(v);
							}
						}
					});

					// Date fields accept no typing: a tap or focus opens the date picker. Its
					// d/M/yyyy text is converted at submission. A configured birth date is shown
					// through Functions.formatearFecha.
					if (campo.getFieldType().equalsIgnoreCase("fecha")) {
						edittext.setInputType(InputType.TYPE_NULL);
						edittext.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showDateDialog(contexto, edittext);
							}
						});

						edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									showDateDialog(contexto, edittext);
								}
							}
						});
						if (!viewConfig.getUserBirthDate().equalsIgnoreCase("")) {
							edittext.setText(Functions.formatearFecha(viewConfig.getUserBirthDate()));
						}
					}

					// A password input type resets the typeface to monospace, so the configured
					// font is applied again here and again whenever the text becomes empty.
					// Autofill hints are set only on API levels above O.
					if (campo.getFieldType().equalsIgnoreCase("password")) {
						edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						edittext.setSelection(edittext.getText().length());

						if (formatoAplicado) {
							edittext.setTypeface(tf);
							final Typeface finalTf = tf;
							edittext.addTextChangedListener(new TextWatcher() {
								public void afterTextChanged(Editable s) {
								}

								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								}

								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if (edittext.getText().length() == 0) {
										edittext.setTypeface(finalTf);
									}
								}
							});
						}

						if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
							edittext.setAutofillHints("password");
						}
					}

					// Uses the phone keyboard and is prefilled with the configured phone. If the
					// field is required, the number is normalised or rejected by
					// Functions.validateTelephone at submission.
					if (campo.getFieldType().equalsIgnoreCase("telefono")) {
						edittext.setInputType(InputType.TYPE_CLASS_PHONE);

						if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
							edittext.setAutofillHints("phone");
						}

						if (!viewConfig.getUserPhone().equalsIgnoreCase("")) {
							edittext.setText(viewConfig.getUserPhone());
						}
					}
					if (campo.getFieldType().equalsIgnoreCase("email")) {
						edittext.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

						if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
							edittext.setAutofillHints("emailAddress");
						}

						// Add possible parameter value for user
						if (!viewConfig.getUserEmail().equalsIgnoreCase("")) {
							edittext.setText(viewConfig.getUserEmail());
						}
					}
					if (campo.getFieldType().equalsIgnoreCase("nick")) {

						if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
							edittext.setAutofillHints("username");
						}

						// Add possible parameter value for user
						if (!viewConfig.getUserNick().equalsIgnoreCase("")) {
							edittext.setText(viewConfig.getUserNick());
						}
					}

					// The image field's EditText becomes avatarText and is added to linearScroll
					// here. The shared add further down skips image fields.
					if (campo.getFieldType().equalsIgnoreCase("imagen")) {
						avatarText = edittext;

						avatarText.setInputType(InputType.TYPE_NULL);
						avatarText.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									mostrarDialog();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

						avatarText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									try {
										mostrarDialog();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});

						laytonParams.setMargins(this.editTextMargin, this.marginUp, this.editTextMargin, 0);
						avatarText.setLayoutParams(laytonParams);
						linearScroll.addView(avatarText);
					}

					// For an image field this entry pairs with avatarText, the child just added.
					camposAnadidos.add(campo);

					// The first EditText of the pass gets marginUpFirst and later ones get
					// marginUp. For the image field this resets the margins set just above, since
					// it is the same params object.
					if (primero) {
						primero = false;
						margenTop = this.marginUpFirst;
						laytonParams.setMargins(this.editTextMargin, margenTop, this.editTextMargin, 0);
					} else {
						margenTop = this.marginUp;
						laytonParams.setMargins(this.editTextMargin, margenTop, this.editTextMargin, 0);
					}
					edittext.setLayoutParams(laytonParams);

					if (!campo.getFieldType().equalsIgnoreCase("imagen")) {
						linearScroll.addView(edittext);
					}
				}

				// After the image input comes a hidden ImageView, anchoImagen tall, which
				// setPicture reveals.
				if (campo.getFieldType().equalsIgnoreCase("imagen") && !ischeck) {
					avatar = new ImageView(contexto);
					avatar.setBackgroundColor(Color.TRANSPARENT);
					LinearLayout.LayoutParams paramsAvatar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, anchoImagen);
					paramsAvatar.setMargins(this.imageMargin, this.marginUp, this.imageMargin, 0);
					avatar.setLayoutParams(paramsAvatar);
					avatar.setVisibility(View.INVISIBLE);
					avatar.setVisibility(View.GONE);
					linearScroll.addView(avatar);
					// The picture takes a child of its own: a "linea" entry (no value) keeps
					// camposAnadidos in step with the children for the fields after it.
					NCFields lineaAvatar = new NCFields();
					lineaAvatar.setFieldType("linea");
					camposAnadidos.add(lineaAvatar);
					campoAvatar = campo;
				}
			}
		}
	}

	/**
	 * Cancels any earlier submission before starting a new one. The thread-pool executor runs the
	 * task alongside other AsyncTasks instead of queueing it on the default serial executor.
	 */
	private void acceptButton(Button boton) {
		if (null != registerInBackground) {
			registerInBackground.cancel(true);
		}
		registerInBackground = new RegisterInBackground(boton);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			registerInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			registerInBackground.execute();
		}
	}

	/**
	 * In update mode, seeds fieldsString with the stored "nc_email" under "Email" ("" when nothing
	 * is stored). It runs before the field loop, so a form field named "Email" overwrites it.
	 */
	private void checkRemainingFields() {
		if (remainingFields) {
			SharedPreferences prefs = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
			fieldsString.put("Email", prefs.getString("nc_email", ""));
		}
	}

	/**
	 * Builds one button per "boton" field and adds it to botones and linearScroll but not to
	 * camposAnadidos. The touch listeners consume every event and act only on ACTION_UP, so
	 * ordinary click handling never runs.
	 */
	private void createButtons() {
		botones = new ArrayList<>();
		Boolean primero = true;
		for (NCFields campo : campos) {
			if (campo.getFieldType().equalsIgnoreCase("boton")) {
				final Button boton = new Button(contexto);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				setNormalButton(boton);
				boton.setText(Functions.decodeText(campo.getFieldText()));
				if (!viewConfig.getButtonsFont().equalsIgnoreCase("")) {
					boton.setTypeface(Typeface.createFromAsset(contexto.getAssets(), viewConfig.getButtonsFont()));
				}
				boton.setTextSize(15);
				View.OnTouchListener touchListener;

				// The button is disabled before the task starts, which blocks a second submit;
				// every outcome of the task re-enables it.
				if (campo.getFieldName().equalsIgnoreCase("Aceptar")) {
					touchListener = new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								setHighlightedButton(boton);
								boton.setEnabled(false);
								acceptButton(boton);
							}
							return true;
						}
					};
				} else {
					// removeUser runs even without a listener. With a listener, the close callback
					// comes before the finished callback.
					if (campo.getFieldName().equalsIgnoreCase("Declinar")) {
						touchListener = new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_UP) {
									setHighlightedButton(boton);
									removeUser(contexto);
									if (null != vListener) {
										vListener.onRegisterCloseButtonClicked();
										vListener.onRegisterFinished();
									}
								}
								return true;
							}
						};
					} else {
						// Any other button name loads the "r" text view and disables all buttons.
						// The pressed button's own disable and the login callback happen only when
						// a listener exists.
						touchListener = new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_UP) {
									loadViewTextWithBoton(boton, "r");
									disableButtons();
									setHighlightedButton(boton);
									if (null != vListener) {
										boton.setEnabled(false);
										vListener.onRegisterLoginButtonClicked();
									}
								}
								return true;
							}
						};
					}
				}
				boton.setOnTouchListener(touchListener);

				// The first button gets marginUpFirst and later ones get marginUp.
				if (primero) {
					primero = false;
					params.setMargins(this.buttonMargin, marginUpFirst, this.buttonMargin, 0);
				} else {
					params.setMargins(this.buttonMargin, marginUp, this.buttonMargin, 0);
				}
				boton.setLayoutParams(params);

				linearScroll.addView(boton);
				botones.add(boton);
			}
		}
	}

	/**
	 * Returns the 1-based index of the first subfield whose value equals valorGenero, ignoring
	 * case; because of the leading blank entry, this is its spinner position. Returns 0 for no
	 * match or an empty list. E.g. values [H, M] and "m" give 2.
	 */
	private int getGenderSpinnerPosition(ArrayList<NCSubFields> subCampos, String valorGenero) {
		int spinnerPos = 0;

		Boolean subcampoEncontrado = false;
		for (NCSubFields subCampo : subCampos) {
			spinnerPos++;
			if (subCampo.getSubFieldValue().equalsIgnoreCase(valorGenero)) {
				subcampoEncontrado = true;
				break;
			}
		}

		if (subcampoEncontrado) {
			return spinnerPos;
		}
		return 0;
    }

	/**
	 * Shows a full-screen translucent dialog with a semi-transparent black backdrop and a white
	 * centred panel of choices. Labels come from the "TraduccionesGenerales" entries in ajustes
	 * matched by nc_nombre, otherwise from the Spanish defaults. A missing array or key throws
	 * JSONException, which the callers print and ignore.
	 */
	private void mostrarDialog() throws JSONException {
		imageDialog = new Dialog(contexto, android.R.style.Theme_Translucent);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = imageDialog.getWindow();
		if (null != window) {
			window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}

		LinearLayout layout = new LinearLayout(contexto);
		layout.setBackgroundColor(Color.parseColor("#80000000"));
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);

		JSONArray jsonArray = ajustes.getJSONArray("TraduccionesGenerales");
		String tituloAlerta = "Seleccione si quiere elegir una foto de su galería de imágenes o hacer una foto en estos " +
				"momentos desde la cámara del móvil";
		String galleryAlerta = "Galería";
		String cameraAlerta = "Cámara";
		String cancelarAlerta = "Cancelar";
		// Entries are checked in order, so a later entry with the same nc_nombre overrides an
		// earlier one.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject.getString("nc_nombre").equalsIgnoreCase("AlertImagen")) {
				tituloAlerta = Functions.decodeText(jsonObject.getString("nc_texto"));
			}
			if (jsonObject.getString("nc_nombre").equalsIgnoreCase("Galeria")) {
				galleryAlerta = Functions.decodeText(jsonObject.getString("nc_texto"));
			}
			if (jsonObject.getString("nc_nombre").equalsIgnoreCase("Camara")) {
				cameraAlerta = Functions.decodeText(jsonObject.getString("nc_texto"));
			}
			if (jsonObject.getString("nc_nombre").equalsIgnoreCase("Cancelar")) {
				cancelarAlerta = Functions.decodeText(jsonObject.getString("nc_texto"));
			}
		}

		LinearLayout mlayout = new LinearLayout(contexto);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(this.dialogMargin, 0, this.dialogMargin, 0);
		mlayout.setLayoutParams(params);
		mlayout.setGravity(Gravity.CENTER);
		mlayout.setOrientation(LinearLayout.VERTICAL);
		mlayout.setBackgroundColor(Color.WHITE);

		TextView titulo = new TextView(contexto);
		titulo.setText(tituloAlerta);
		titulo.setTextSize(15);
		titulo.setTextColor(Color.BLACK);
		titulo.setGravity(Gravity.CENTER);
		titulo.setPadding(10, 10, 10, 10);
		mlayout.addView(titulo);

		LinearLayout.LayoutParams paramsBoton = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsBoton.setMargins(5, 0, 5, 5);

		Button botonGaleria = new Button(contexto);
		botonGaleria.setText(galleryAlerta);
		botonGaleria.setTextSize(20);
		botonGaleria.setBackgroundColor(viewConfig.getButtonsNormalBackgroundColor());
		botonGaleria.setLayoutParams(paramsBoton);
		botonGaleria.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialog.cancel();
				openGallery();
			}
		});
		mlayout.addView(botonGaleria);

		// The camera option is added only when the device reports a camera.
		PackageManager pm = contexto.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Button botonCamara = new Button(contexto);
			botonCamara.setText(cameraAlerta);
			botonCamara.setTextSize(20);
			botonCamara.setBackgroundColor(viewConfig.getButtonsNormalBackgroundColor());
			botonCamara.setLayoutParams(paramsBoton);
			botonCamara.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageDialog.cancel();
					takePhoto();
				}
			});
			mlayout.addView(botonCamara);
		}

		Button botonCancelar = new Button(contexto);
		botonCancelar.setText(cancelarAlerta);
		botonCancelar.setTextSize(20);
		botonCancelar.setBackgroundColor(viewConfig.getButtonsNormalBackgroundColor());
		botonCancelar.setLayoutParams(paramsBoton);
		botonCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialog.cancel();
			}
		});
		mlayout.addView(botonCancelar);

		layout.addView(mlayout);
		imageDialog.setContentView(layout);
		imageDialog.show();
	}

	/**
	 * Opens a system chooser for any image. The Activity receives the result in onActivityResult
	 * with PICK_IMAGE_REQUEST.
	 */
	private void openGallery() {
		Activity activity = (Activity) this.contexto;
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
	}

	/**
	 * Opens on today's date. DatePicker months are 0-based, hence +1: day 5 of the third month
	 * writes "5/3/" followed by the year. This unpadded text still parses with the "dd/MM/yyyy"
	 * pattern used at submission.
	 */
	private void showDateDialog(final Context context, final EditText campoEdicion) {
		final Calendar calendar = Calendar.getInstance();
		DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker v, int year, int month, int day) {
				campoEdicion.setText(day + "/" + (month + 1) + "/" + year);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dpd.show();
	}

	/**
	 * Starts the camera app. The Activity receives the result with REQUEST_IMAGE_CAPTURE.
	 */
	private void takePhoto() {
		Activity activity = (Activity) this.contexto;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}

	/**
	 * Spinner adapter that builds every row view in code and ignores the recycled row passed in.
	 */
	private class AdaptadorSelectValues extends ArrayAdapter<SelectValue> {

		private ArrayList<SelectValue> arrayVisualValue;

		AdaptadorSelectValues(Context context, ArrayList<SelectValue> arrayVisualValue) {
			super(context, 0, arrayVisualValue);
			this.arrayVisualValue = arrayVisualValue;
		}

		/**
		 * full 0 means a dropdown row and adds 30/15 px padding; 1 means the collapsed view shown
		 * in the spinner. Text colour falls back to black when unset. selectHint shows only when
		 * the item text is empty, which is the case for the blank entry.
		 */
		@SuppressLint("RtlHardcoded")
		View getCustomView(int position, int full) {
			RelativeLayout relativeLayout = new RelativeLayout(contexto);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			relativeLayout.setLayoutParams(layoutParams);
			relativeLayout.setBackgroundColor(viewConfig.getTextFieldsBackgroundColor());

			TextView text = new TextView(contexto);
			RelativeLayout.LayoutParams row = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(row);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				text.setTextIsSelectable(false);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				text.setGravity(Gravity.START);
			} else {
				text.setGravity(Gravity.LEFT);
			}
			relativeLayout.addView(text);

			SelectValue current = arrayVisualValue.get(position);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			text.setText(current.getVisualString());
			text.setBackgroundColor(viewConfig.getTextFieldsBackgroundColor());
			if (viewConfig.getTextFieldsPlaceholderColor() != 0) {
				text.setHintTextColor(viewConfig.getTextFieldsPlaceholderColor());
			}

			int color = viewConfig.getTextFieldsTextColor() != 0 ? viewConfig.getTextFieldsTextColor() : Color.BLACK;
			text.setTextColor(color);
			if (!viewConfig.getTextFieldsFont().equalsIgnoreCase("")) {
				text.setTypeface(Typeface.createFromAsset(contexto.getAssets(), viewConfig.getTextFieldsFont()));
			}
			text.setHint(selectHint);
			if (0 == full) {
				text.setPadding(30, 15, 30, 15);
			}
			return relativeLayout;
		}

		/**
		 * The blank entry appears in the list as an empty layout with no text.
		 */
		@Override
		public View getDropDownView(int position, View row, ViewGroup parent) {
			View v;
			if (position == 0) {
				v = new RelativeLayout(contexto);
			} else {
				v = getCustomView(position, 0);
			}
			return v;
		}

		/**
		 * The collapsed spinner always uses the unpadded row; at position 0 it shows selectHint.
		 */
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			return getCustomView(position, 1);
		}
	}

	/**
	 * Carries one submission. It validates on the UI thread in onPreExecute, then calls
	 * RegisterLib and later RequestData, acting as the listener for both. Its background step does
	 * no work. On a validation error, cancel(true) leads to onCancelled, which shows the prepared
	 * alert.
	 */
	private class RegisterInBackground extends AsyncTask<String, Void, Boolean> implements RequestDataListener, RegisterLibListener {
		private ProgressDialog dialog = null;
		private AlertDialog.Builder alertDialog = null;
		private Button boton = null;

		/**
		 * Built from the touch handler on the UI thread, so the progress dialog exists before
		 * onPreExecute shows it.
		 */
		private RegisterInBackground(Button boton) {
			dialog = new ProgressDialog(contexto);
			this.boton = boton;
		}

		/**
		 * The progress dialog shows the button's label and ignores touches outside it.
		 */
		@Override
		protected void onPreExecute() {
			// Show progress dialog
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setIndeterminate(true);
			dialog.setMessage(boton.getText());
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// On the UI thread: comprobarCampos reads the fields and calls the listener
			comprobarCampos();
		}

		// This block runs on the background
		@Override
		protected Boolean doInBackground(String... params) {
			return true;
		}

		// This block runs on UI Thread
		@Override
		protected void onPostExecute(Boolean result) {
		}

		/**
		 * Runs on the UI thread after a cancel. It closes the progress dialog, shows the
		 * validation alert if comprobarCampos built one and restores the button. acceptButton's
		 * cancel of a task still running also ends here.
		 */
		@Override
		protected void onCancelled() {
			if(dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			if(alertDialog != null) {
				alertDialog.show();
			}

			boton.setEnabled(true);
			setNormalButton(boton);
		}

		/**
		 * Walks camposAnadidos in order, reading text, image and select values from the
		 * linearScroll child with the same index and checkbox values from the term fields. It
		 * stops at the first failing field and keeps that field's message in textoError. Only
		 * required fields are checked, and only required email, nick, password and telefono fields
		 * get format checks.
		 */
		private void comprobarCampos() {
			if (null != vListener) {
				vListener.onRegisterRegisterButtonClicked();
			}
			// A fresh map per attempt, so no value from a failed attempt carries over.
			fieldsString = new HashMap<>();
			checkRemainingFields();
			Boolean error = false;
			Boolean imagenGuardada = false;
			String textoError = "Error";

			for (int i = 0; i < camposAnadidos.size(); i++) {
				if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("boton") || camposAnadidos.get(i).getFieldType().equalsIgnoreCase("cabecera") ||
						camposAnadidos.get(i).getFieldType().equalsIgnoreCase("linea")) {
					continue;
				}
				// Comprobar si el registro coincide con el formato
				String value = "";
				if(!camposAnadidos.get(i).getFieldType().equalsIgnoreCase("imagen") &&
						!camposAnadidos.get(i).getFieldType().equalsIgnoreCase("select") &&
						!camposAnadidos.get(i).getFieldType().equalsIgnoreCase("checkbox")) {
					// Casts child i to EditText, which holds only while camposAnadidos and
					// linearScroll stay in step.
					value = ((EditText) linearScroll.getChildAt(i)).getText().toString();
				}

				if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("imagen")) {
					if (existeAvatar) {
						value = campoAvatar.getFieldText();
					} else {
						value = ((EditText) linearScroll.getChildAt(i)).getText().toString();
					}
				}
				if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("select")) {
					// The value of the selected SelectValue. The blank entry gives "", which fails
					// a required select.
					value = ((SelectValue) ((Spinner) linearScroll.getChildAt(i)).getSelectedItem()).getValue();
				}

				// "S" when the checkbox for this id type is ticked, otherwise "N". A required
				// checkbox counts as empty when it holds "N".
				if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("checkbox")) {
					Integer tipo = camposAnadidos.get(i).getFieldIdType();

					Boolean is_checked = false;
					value = "N";
					switch(tipo){
						case 18:
							is_checked = term1.isChecked();
							break;
						case 19:
							is_checked = comunicacion.isChecked();
							break;
						case 20:
							is_checked = cesion.isChecked();
							break;
						case 21:
							is_checked = term4.isChecked();
							break;
						default:
							break;
					}

					if(is_checked){
						value = "S";
					}
				}

				// Comprueba si es un campo obligatorio
				if (camposAnadidos.get(i).getFieldRequiered().equals("S")) {
					// For an empty required field, the message is the field's "vacio" error text
					// (the last one wins). Otherwise it is the label in capitals, a colon and the
					// label, e.g. "Name" gives "NAME: Name". The loop then stops, so only the
					// first failure is reported.
					if (value.equals("") || (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("checkbox") && value.equals("N"))) {
						error = true;
						// Get correct errorText
						Boolean errorFound = false;
						for (NCFieldsErrors campoError : camposAnadidos.get(i).getErrorFields()) {
							if (campoError.getErrorType().equalsIgnoreCase("vacio")) {
								textoError = Functions.decodeText(campoError.getErrorText());
								errorFound = true;
							}
						}
						if (!errorFound) {
							textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(camposAnadidos.get(i).getFieldText());
						}
						break;
					}

					// The message is prepared whether or not the check fails. On success the
					// address is stored as "nc_user" at once, even if a later field then fails.
					if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("email")) {
						error = isEmailInvalid(value);
						// Get correct errorText
						Boolean errorFound = false;
						for (NCFieldsErrors campoError : camposAnadidos.get(i).getErrorFields()) {
							if (campoError.getErrorType().equalsIgnoreCase("error")) {
								errorFound = true;
								textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(campoError.getErrorText());
							}
						}
						if (!errorFound) {
							textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(camposAnadidos.get(i).getFieldText());
						}
						if (error) {
							break;
						}

						SharedPreferences sharedPref = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("nc_user", value);
						editor.apply();
					}

					if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("nick")) {
						error = isNickInvalid(value);
						// Get correct errorText
						Boolean errorFound = false;
						for (NCFieldsErrors campoError : camposAnadidos.get(i).getErrorFields()) {
							if (campoError.getErrorType().equalsIgnoreCase("error")) {
								errorFound = true;
								textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(campoError.getErrorText());
							}
						}
						if (!errorFound) {
							textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(camposAnadidos.get(i).getFieldText());
						}
						if (error) {
							break;
						}
					}

					// Passwords containing "|" or ":" are rejected. A valid one is encrypted with
					// RequestData.keyAES and stored as "nc_pass" at once.
					if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("password")) {
						if (value.contains("|") || value.contains(":")) {
							error = true;
						}
						// Get correct errorText
						Boolean errorFound = false;
						for (NCFieldsErrors campoError : camposAnadidos.get(i).getErrorFields()) {
							if (campoError.getErrorType().equalsIgnoreCase("error")) {
								errorFound = true;
								textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(campoError.getErrorText());
							}
						}
						if (!errorFound) {
							textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(camposAnadidos.get(i).getFieldText());
						}
						if (error) {
							break;
						}

						SharedPreferences sharedPref = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("nc_pass", UtilsFunctions.encrypt(value, RequestData.keyAES));
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							editor.apply();
						} else {
							editor.commit();
						}
					}

					// validateTelephone returns the normalised number or null. This field's
					// message keeps the label's original case, unlike the others.
					if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("telefono")) {
						String telefono = Functions.validateTelephone(value);
						if (telefono != null) {
							value = telefono;
						} else {
							error = true;
						}
						// Get correct errorText
						Boolean errorFound = false;
						for (NCFieldsErrors campoError : camposAnadidos.get(i).getErrorFields()) {
							if (campoError.getErrorType().equalsIgnoreCase("error")) {
								errorFound = true;
								textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()) + ": " + Functions.decodeText(campoError.getErrorText());
							}
						}
						if (!errorFound) {
							textoError = Functions.decodeText(camposAnadidos.get(i).getFieldText()) + ": " + Functions.decodeText(camposAnadidos.get(i).getFieldText());
						}
						if (error) {
							break;
						}
					}
				}

				// Formateamos la fecha a formato para el servidor
				if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("fecha")) {
					try {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
						Date fecha = simpleDateFormat.parse(value);
						value = (fecha.getTime()/1000) + "";
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}

				// Because && binds tighter than ||, every field except those named term1 or term4
				// and image fields is kept, plus only the first image entry. Duplicate campoAvatar
				// entries are therefore sent once.
				if(!camposAnadidos.get(i).getFieldName().equalsIgnoreCase("term1") &&
						!camposAnadidos.get(i).getFieldName().equalsIgnoreCase("term4") &&
						!camposAnadidos.get(i).getFieldType().equalsIgnoreCase("imagen") ||
						(camposAnadidos.get(i).getFieldType().equalsIgnoreCase("imagen") && !imagenGuardada)){

					fieldsString.put(camposAnadidos.get(i).getFieldName(), value);

					if(camposAnadidos.get(i).getFieldType().equalsIgnoreCase("imagen")) {
						imagenGuardada = true;
					}
				}
			}

			// On error the alert is only built here; cancel(true) leaves showing it to
			// onCancelled. Otherwise registration starts directly from onPreExecute.
			if (error) {
				final String aceptarAlerta = obtenerBotonOk(ajustes);
				alertDialog = setAlertDialog();
				alertDialog.setMessage(textoError);
				alertDialog.setPositiveButton(aceptarAlerta, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				cancel(true);
			} else {
				registerUser();
			}
		}

		/**
		 * These collection, login and status events are not used by this flow; their callbacks
		 * have empty bodies.
		 */
		@Override
		public void collectedAppFields(ArrayList<NCFields> ncFieldsArrayList, String view, JSONObject settings, Boolean missingFields) {

		}

		@Override
		public void correctLogin(NCUser ncUser) {

		}

		/**
		 * Closes the progress dialog, reports the user and then the finish to the listener, and
		 * restores the button. correctUpdate does the same.
		 */
		@Override
		public void correctRegister(NCUser ncUser) {
			if (null != dialog) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			if (null != vListener) {
				vListener.onRegisterPerformed(ncUser);
				vListener.onRegisterFinished();
			}

			boton.setEnabled(true);
			setNormalButton(boton);
		}

		@Override
		public void correctUpdate(NCUser ncUser) {
			if (null != dialog) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			if (null != vListener) {
				vListener.onRegisterPerformed(ncUser);
				vListener.onRegisterFinished();
			}

			boton.setEnabled(true);
			setNormalButton(boton);
		}

		@Override
		public void dataHaveBeenSent() {

		}

		@Override
		public void incorrectFields(NCUser ncUser, String camposError) {

		}

		@Override
		public void incorrectLogin(String error) {

		}

		/**
		 * Clears the stored user and shows the decoded error through registerIncorrecto, then
		 * passes the raw error to the listener.
		 */
		@Override
		public void incorrectRegister(String error) {
			if (null != dialog) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			registerIncorrecto(error);
			if (null != vListener) {
				vListener.onError(error);
			}

			boton.setEnabled(true);
			setNormalButton(boton);
		}

		@Override
		public void incorrectRequestPassword(JSONObject jsonObject) {

		}

		/**
		 * Mirrors incorrectRegister for a failed update, through updateIncorrecto.
		 */
		@Override
		public void incorrectUpdate(String error) {
			if (null != dialog) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			updateIncorrecto(error);
			if (null != vListener) {
				vListener.onError(error);
			}

			boton.setEnabled(true);
			setNormalButton(boton);
		}

		@Override
		public void onEmailChecked(JSONObject jsonObject) {

		}

		/**
		 * Maps known error codes found in the text to a field type and an English fallback
		 * message; when several are present, the last check wins. If a field of that type has an
		 * "error" entry, its label and text replace the fallback. The alert is shown and the
		 * listener gets the readable message. Any other error reaches the listener unchanged, with
		 * no alert.
		 */
		@Override
		public void onError(String error) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			boton.setEnabled(true);
			setNormalButton(boton);

			if (error.contains("emailnovalido") || error.contains("telefononovalido") || error.contains("nombrenovalido") || error.contains("apellidonovalido")) {
				String fieldType = "email";
				String fieldText = "Invalid email";
				if (error.contains("telefononovalido")) {
					fieldType = "telefono";
					fieldText = "Invalid cell phone number";
				}
				if (error.contains("nombrenovalido")) {
					fieldType = "nombre";
					fieldText = "Invalid name";
				}
				if (error.contains("apellidonovalido")) {
					fieldType = "apellidos";
					fieldText = "Invalid surnames";
				}
				for (int i = 0; i < camposAnadidos.size(); i++) {
					if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase(fieldType)) {
						for (NCFieldsErrors campoError : camposAnadidos.get(i).getErrorFields()) {
							if (campoError.getErrorType().equalsIgnoreCase("error")) {
								fieldText = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(campoError.getErrorText());
							}
						}
					}
				}
				final String aceptarAlerta = obtenerBotonOk(ajustes);
				final String message = Functions.decodeText(fieldText);
				AlertDialog.Builder alertDialog = setAlertDialog();
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(aceptarAlerta, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();
				error = message;
			}
			if (null != vListener) {
				vListener.onError(error);
			}
		}

		@Override
		public void onInitialCheck(JSONObject jsonObject) {

		}

		/**
		 * Called after RegisterLib has finished. It sends fieldsString through RequestData, as an
		 * update when remainingFields is set, with this task as listener. The button is re-enabled
		 * here, while the progress dialog stays up until a result callback closes it.
		 */
		@Override
		public void registerFinish() {
			Logger.v(logTag, "registerFinish");

			RequestData requestData = new RequestData();
			requestData.setContext(contexto);
			requestData.setRequestDataListener(this);
			requestData.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);
			if(remainingFields) {
				requestData.updateUser(fieldsString);
			} else {
				requestData.registerUser(fieldsString);
			}

			boton.setEnabled(true);
			setNormalButton(boton);
		}

		@Override
		public void requestPassword(JSONObject jsonObject) {

		}

		@Override
		public void versionChanged(JSONObject jsonObject) {

		}

		/**
		 * Clears the stored user, shows the decoded error with the OK label taken from ajustes,
		 * and restores the button.
		 */
		private void registerIncorrecto(String error) {
			removeUser(contexto);

			final String aceptarAlerta = obtenerBotonOk(ajustes);
			final String message = Functions.decodeText(error);
			AlertDialog.Builder alertDialog = setAlertDialog();
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton(aceptarAlerta, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();

			boton.setEnabled(true);
			setNormalButton(boton);
		}

		/**
		 * Passes the appHash from preferences ("" when unset) and fieldsString as JSON extra data
		 * to RegisterLib, told to wait for a GPS fix before registering. Its callbacks to this
		 * task continue the flow.
		 */
		private void registerUser() {
			SharedPreferences prefs = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
			String appHash = prefs.getString("appHash", "");

			RegisterLib registerLib = new RegisterLib(contexto);
			registerLib.setRegisterLibListener(this);
			registerLib.setWaitUntilGPSAdquiredToRegister(true);

			if(fieldsString != null) {
				JSONObject fieldsData = new JSONObject(fieldsString);
                registerLib.setExtraData(fieldsData);
			}
			registerLib.register("NickCenter", "1.0887", "", appHash);
		}

		/**
		 * Same steps as registerIncorrecto, used for a failed update.
		 */
		private void updateIncorrecto(String error) {
			removeUser(contexto);

			final String aceptarAlerta = obtenerBotonOk(ajustes);
			final String message = Functions.decodeText(error);
			AlertDialog.Builder alertDialog = setAlertDialog();
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton(aceptarAlerta, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();

			boton.setEnabled(true);
			setNormalButton(boton);
		}
	}
}
