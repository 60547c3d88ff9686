/*
 * Builds a vertical screen layout: zero or more header labels, a thin coloured line, and then a
 * weighted container holding a ScrollView whose content column is filled by addFields and by an
 * optional logo WebView. The constructor measures the display and derives every margin, padding
 * and header size from its shorter side, so all sizing state is fixed before any view is built.
 * setFields must run before getView or createWebView, because it creates the containers they add
 * to. setSettings must run before createWebView. Colours, fonts and images come from the shared
 * NCViewConfig, and preferences are kept in a file named by the prefix plus "Settings".
 */
package com.dorrovio.nickcenter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrovio.nickcenter.classes.NCFields;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings( "deprecation" )
class NCViewCommon {

	/**
	 * Used to build every view and, in hideSoftKeyboard, cast to Activity, so it must be an
	 * Activity when that method is called.
	 */
	Context contexto;

	/**
	 * Set by setSettings; createWebView reads its "AppAjustes" object and its top-level "logoWeb"
	 * string.
	 */
	JSONObject ajustes;

	/**
	 * Set by setFields; in this class only the entries of type "cabecera" are turned into views.
	 */
	ArrayList<NCFields> campos;

	/**
	 * With the empty default, the preferences file is named just "Settings".
	 */
	private String sharedPrefrencesPrefix = "";

	/**
	 * Root returned by getView; it is created in the constructor, so it exists before setFields
	 * adds the header views to it.
	 */
	LinearLayout linearPrincipal = null;

	/**
	 * Content column inside scroll; it stays null until setFields runs, so createWebView and
	 * getView depend on that call.
	 */
	LinearLayout linearScroll = null;

	LinearLayout linearSecundario = null;

	ScrollView scroll = null;

	ArrayList<NCFields> camposAnadidos = new ArrayList<NCFields>();

	/**
	 * Buttons that disableButtons switches off together.
	 */
	ArrayList<Button> botones = new ArrayList<Button>();

	/**
	 * Full display size in pixels from getScreenSize; both stay 0 if no window manager is
	 * available.
	 */
	int altura;
    int anchura;

	/**
	 * These starting values are all replaced in the constructor by obtenerMargenes and
	 * obtenerPadding.
	 */
	int alturaCabecera = 70;
    int alturaLineaCabecera = 70;
	int editTextMargin = 50;
	int buttonMargin = 100;
	int imageMargin = 100;
    int dialogMargin = 70;
	int marginUp = 15;
	int marginUpFirst = 30;
	int anchoImagen = 150;

	int tfPaddingVert = 10;
	int tfPaddingHorz = 30;

	NCViewConfig viewConfig;

	NCViewCommon( Context context, NCViewConfig config ) {

		contexto = context;

		viewConfig = config;

		linearPrincipal = new LinearLayout( contexto );

		linearPrincipal.setOrientation( LinearLayout.VERTICAL );

		// Must run before obtenerMedidas, which reads anchura and altura.
		getScreenSize( contexto );

        obtenerMedidas();
	}
	
	/**
	 * Does nothing in this class; getView calls it before attaching linearScroll, so anything it
	 * adds to linearScroll is shown.
	 */
	void addFields(){}

    private void addLineaCabecera(){

        LinearLayout lineaCabecera = new LinearLayout( contexto );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f );

        // Between 2 and 4 pixels, as chosen by obtenerPadding from the screen size.
        params.height = alturaLineaCabecera;

        // A colour of 0 leaves no background, so the line is only a transparent gap.
        if( viewConfig.getHeaderBottomLineColor() != 0 ){

            lineaCabecera.setBackgroundColor( viewConfig.getHeaderBottomLineColor() );
        }

        lineaCabecera.setLayoutParams( params );

        linearPrincipal.addView( lineaCabecera );
    }

    private void construirLinearPrincipal(){

        // The order of these calls fixes the order of the children: headers, then the line;
        // linearSecundario itself is added below them later, in getView.
        createInitialLabel();
        addLineaCabecera();
        createLinearSecundario();

        scroll = new ScrollView( contexto );

        linearScroll = new LinearLayout( contexto );

        linearScroll.setOrientation( LinearLayout.VERTICAL );
    }

	private void createInitialLabel(){

		for( NCFields campo : campos ){

			// Each matching field adds its own header, so two "cabecera" entries give two stacked
			// labels.
			if( campo.getFieldType().equalsIgnoreCase( "cabecera" ) ){

				TextView header = new TextView( contexto );

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f );

				params.height = alturaCabecera;

				header.setTextSize( 20 );

				header.setText( Functions.decodeText( campo.getFieldText() ) );

				header.setTextColor( viewConfig.getHeaderTextColor() );

				// A non-zero image resource id takes priority over the background colour.
				if( viewConfig.getHeaderBackgroundImage() != 0 ){

					// From API 21 the theme-aware getDrawable overload is used; older levels use
					// the single-argument form.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){

						header.setBackground( contexto.getResources().getDrawable( viewConfig.getHeaderBackgroundImage(), null ) );

					} else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){

						header.setBackground( contexto.getResources().getDrawable( viewConfig.getHeaderBackgroundImage() ) );

					} else {

						header.setBackgroundDrawable( contexto.getResources().getDrawable( viewConfig.getHeaderBackgroundImage() ) );
					}

				} else {

					header.setBackgroundColor( viewConfig.getHeaderBackgroundColor() );
				}

				// An empty font name keeps the default typeface; otherwise the name is an asset
				// path.
				if( ! viewConfig.getHeaderFont().equalsIgnoreCase( "" ) ){

					Typeface font = Typeface.createFromAsset( contexto.getAssets(), viewConfig.getHeaderFont() );

					header.setTypeface( font );
				}

				header.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

				header.setLayoutParams( params );

				linearPrincipal.addView( header );
			}
		}
	}

	private void createLinearSecundario(){

		linearSecundario = new LinearLayout( contexto );

		linearSecundario.setOrientation( LinearLayout.VERTICAL );

		// The weight of 1 gives this container all height left under the header in the vertical
		// parent; the 100 pixels are only its starting size before that space is shared out.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f );

		params.height = 100;

		linearSecundario.setLayoutParams( params );

		if( viewConfig.getViewsBackgroundImage() != 0 ) {

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {

				linearSecundario.setBackground( contexto.getResources().getDrawable( viewConfig.getViewsBackgroundImage(), null ) );

			} else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {

				linearSecundario.setBackground( contexto.getResources().getDrawable( viewConfig.getViewsBackgroundImage() ) );

			} else {

				linearSecundario.setBackgroundDrawable( contexto.getResources().getDrawable( viewConfig.getViewsBackgroundImage() ) );
			}
		} else {

			linearSecundario.setBackgroundColor( viewConfig.getViewsBackgroundColor() );
		}
	}

	void disableButtons(){

		// A setEnabled(false) call on each registered button.
		if( botones != null && botones.size() > 0 ){

			Iterator<Button> iterBotones = botones.iterator(); 

			while( iterBotones.hasNext() ){

				Button boton = iterBotones.next();

				boton.setEnabled( false );
			}
		}
	}

	@SuppressWarnings("deprecation")
	AlertDialog.Builder setAlertDialog() {
	
		// Chooses the light dialog theme that exists at the running API level; before Honeycomb
		// the default theme is used.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			
			return new AlertDialog.Builder( contexto, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT );
			
		} else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			
			return new AlertDialog.Builder( contexto, AlertDialog.THEME_HOLO_LIGHT );
			
		} else {
			
			return new AlertDialog.Builder( contexto );
		}
	}    

	private String eliminarHref( String cadena ) {
			
		cadena = Functions.decodeText( cadena );
		cadena = cadena.substring( 11, 121 );
		cadena += "<br /><br />";
		
		return cadena;
	}

	private String prepararHtmlLogo( String cadena ) {
			
		cadena = Functions.decodeText( cadena );
		// The two line breaks add space below the logo in the HTML page.
		cadena += "<br /><br />";
		
		return cadena;
	}

    protected void removeUser( Context context ) {

        // Same file as loadViewTextWithBoton, so the prefix must already be set for both to act on
        // the same preferences.
        SharedPreferences settings = context.getSharedPreferences( sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE );

        SharedPreferences.Editor editor = settings.edit();

        editor.remove( "nc_user" );
        editor.remove( "nc_pass" );

        // apply writes the change in the background and does not report failure.
        editor.apply();
    }

	/**
	 * Stores the full display size in pixels. getMetrics leaves out system
	 * decorations, so the raw size is read by reflection where the API level offers it. If
	 * reflection fails, the getMetrics values are kept.
	 */
	@SuppressWarnings("resource")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void getScreenSize( Context context ){

		int widthPixels = 0;
		int heightPixels = 0;

		WindowManager windowManager = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );

		if( windowManager != null ){

			Display display = windowManager.getDefaultDisplay();

			DisplayMetrics displayMetrics = new DisplayMetrics();

			display.getMetrics(displayMetrics);

			widthPixels = displayMetrics.widthPixels;
			heightPixels = displayMetrics.heightPixels;

			// API 14 to 16 expose getRawWidth and getRawHeight; from API 17 getRealSize gives the
			// same full size.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ){

				try{

					widthPixels = (Integer) Display.class.getMethod( "getRawWidth" ).invoke(display);
					heightPixels = (Integer) Display.class.getMethod( "getRawHeight" ).invoke(display);

				} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {

					e.printStackTrace();
				}
			}

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){

				Point point = new Point();

				try{

					Display.class.getMethod( "getRealSize", Point.class).invoke( display, point );

					widthPixels = point.x;
					heightPixels = point.y;

				} catch( IllegalAccessException | InvocationTargetException | NoSuchMethodException e ){

					e.printStackTrace();
				}
			}

            anchura = widthPixels;
            altura = heightPixels;
		}
	}

	void hideSoftKeyboard(View view) {

		Activity activity = ( Activity ) contexto;
		
		// The keyboard is hidden only while the activity is not finishing and is the root of its
		// task.
		if( activity != null && ! activity.isFinishing() && activity.isTaskRoot() ){
			
			InputMethodManager imm = ( InputMethodManager ) contexto.getSystemService( Context.INPUT_METHOD_SERVICE );

			if( imm != null ){

				// HIDE_IMPLICIT_ONLY leaves a keyboard that was opened explicitly on screen.
				imm.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY );
			}
		}
	}

	void loadViewTextWithBoton( Button botonDespuesDeMostrarAviso, String vista ){

		SharedPreferences settings = contexto.getSharedPreferences( sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE );

		SharedPreferences.Editor editor = settings.edit();

		String viewTextBoton = botonDespuesDeMostrarAviso.getText().toString();
		
		// For "r", the button text is stored under the cancel key, and also as viewTextBoton by
		// the else branch below.
		if( vista.equalsIgnoreCase( "r" ) ){
			
			editor.putString( "viewTextBotonCancelRequestPasswd" , botonDespuesDeMostrarAviso.getText().toString() );
		}
				
		// For "p", the text saved earlier by an "r" call is reused; if none was saved, "Loading
		// View" is stored. Any other view code stores the button's own text.
		if( vista.equalsIgnoreCase( "p" ) ){
			
			viewTextBoton = settings.getString( "viewTextBotonCancelRequestPasswd", "Loading View" );			
			
			editor.putString( "viewTextBoton" , viewTextBoton );
		
		} else {
			
			editor.putString( "viewTextBoton" , viewTextBoton );
		}		

		editor.apply();
	}

    // Rounds the measure down to a multiple of 20 and derives the margins from it
    private void obtenerMargenes( int medida ){

        int contador = 0;

        // Example: 725 is stepped down five times to 720; a value that is already a multiple, such
        // as 1080, is left as it is.
        if( medida % 20 != 0 ){

            while( contador < 20 ){

                medida--;

                contador++;

                if( medida % 20 == 0 ){

                    break;
                }
            }
        }

        // For 720: editTextMargin 62, image and button margins 144, marginUp 26, marginUpFirst 52,
        // dialogMargin 108, anchoImagen 288, alturaCabecera 118.
        editTextMargin = ( medida / 10 ) - 10;

        imageMargin = buttonMargin = medida / 5;
        marginUp = ( medida / 20 ) - 10;
        marginUpFirst = editTextMargin - 10;
        dialogMargin = ( medida / 20 ) * 3;
        anchoImagen = buttonMargin * 2;

        alturaCabecera = dialogMargin + 10;
    }

    private void obtenerMedidas(){

        int medida;

        // The shorter side is used, so the sizes do not change with orientation; for a 1080 by
        // 1920 screen the value is 1080.
        if (anchura < altura){

            medida = anchura;

        } else {

            medida = altura;
        }

        obtenerMargenes( medida );
        // This gets the unrounded value, because obtenerMargenes only changed its own copy; 1079
        // stays in the middle tier although its margins use 1060.
        obtenerPadding( medida );
    }

    private void obtenerPadding( int medida ){

        // Three tiers: under 720, 720 to 1079, and 1080 or more, each with larger text-field
        // padding and a thicker header line.
        if( medida < 720 ){

            tfPaddingVert = 15;
            tfPaddingHorz = 30;
            alturaLineaCabecera = 2;

        } else if(  medida >= 720 && medida < 1080 ){

            tfPaddingVert = 20;
            tfPaddingHorz = 40;
            alturaLineaCabecera = 3;

        } else {

            tfPaddingVert = 25;
            tfPaddingHorz = 50;
            alturaLineaCabecera = 4;
        }
    }
	
	String obtenerBotonOk( JSONObject responseJson ){
		
		JSONObject trJson;
		
		String nombre = null;
		String botonOk = "ok";
		
		try {
			
			JSONArray traduccionesGenerales = responseJson.getJSONArray( "TraduccionesGenerales" );
			
			
			// The loop does not stop at a match, so the last entry named "ok" (any case) wins; if
			// none matches, or the JSON is malformed, "ok" is returned.
			for( int i = 0; i < traduccionesGenerales.length(); i++ ){
				
				trJson = traduccionesGenerales.getJSONObject( i );
				
				nombre = trJson.getString( "nc_nombre" );
				
				if( nombre.equalsIgnoreCase( "ok" ) ){
					
					botonOk = trJson.getString( "nc_texto" );

					botonOk = Functions.decodeText( botonOk );
				}
			}
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return botonOk;
	}

	void createWebView( String vista ){

		String logo = "";
		Boolean showLogo = false;

		try {

			JSONObject dataJson = ajustes.getJSONObject("AppAjustes");

			// The key is "nc_mostrarlogo" followed by the view code. Only "S" (any case) shows the
			// logo, which is read from the top-level "logoWeb" setting.
			String nc_mostrarlogo = dataJson.getString("nc_mostrarlogo" + vista);

			if( nc_mostrarlogo.equalsIgnoreCase( "S" ) ){

				String nc_logo = ajustes.getString( "logoWeb" );

				nc_logo = prepararHtmlLogo( nc_logo );
				logo += nc_logo;

				showLogo = true;
			}

			// A missing "nc_mostrarlogo" key or "logoWeb" string throws JSONException before this
			// point, so no WebView is added.
			if( showLogo ) {
					
				// The table layout pins the centred logo to the top of the page.
				String image_htm = "<html><head><style type=\"text/css\">body {font-family: helvetica; font-size: 10px; margin: 0px; padding: 0px; }</style></head><body><div style=\"display: table; height:100%; width:100%;\"><div style=\"display: table-cell; vertical-align: top;\"><center>" + logo + "</center></div></div></body></html>";

				WebView webViewLogo = new WebView( contexto );

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );

				params.setMargins( 0, marginUpFirst, 0, marginUpFirst );

				webViewLogo.setLayoutParams( params );
				webViewLogo.setBackgroundColor( Color.TRANSPARENT );

				// Each link tap is handed to an ACTION_VIEW intent and true is returned, so the
				// WebView itself never navigates away from the logo page.
				webViewLogo.setWebViewClient( new WebViewClient() {

					// The request-based overload is used from API 24; the string overload serves
					// older levels.
					@TargetApi(Build.VERSION_CODES.N)
					@Override
					public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {

						Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( request.getUrl().toString() ) );

						contexto.startActivity( intent );

						return true;
					}

					@SuppressWarnings( "deprecation" )
					@Override
					public boolean shouldOverrideUrlLoading( WebView view, String url ) {

						Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );

						contexto.startActivity( intent );

						return true;
					}
				});

				// Adding to linearScroll requires setFields to have run first.
				linearScroll.addView( webViewLogo );

				// With a null base URL the HTML is loaded as inline data.
				webViewLogo.loadDataWithBaseURL( null, image_htm, "text/html", "utf-8", "" );

				webViewLogo.requestFocus();
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	LinearLayout getView(){
		
		addFields();
		
		// A ScrollView can hold only one child, and a view that already has a parent cannot be
		// added again, so this method is meant to be called only once per instance.
		scroll.addView( linearScroll );

		scroll.setFocusable( true );

		// Both calls start the content at its top edge.
		scroll.smoothScrollTo( 0, 0 );

		scroll.fullScroll( ScrollView.FOCUS_UP );

		linearSecundario.addView( scroll );

		linearPrincipal.addView( linearSecundario );

		return linearPrincipal;
	}

	void setSettings( JSONObject settings ){
		
		ajustes = settings;
	}

	/**
     * Validate Email
     */
    Boolean isEmailInvalid( String email ) {

        return ! Functions.validateEmailWithStrings( email );
    }

    /**
     * Validate Nick
     */
    Boolean isNickInvalid( String nick ){

        return ! Functions.validateNickWithStrings( nick );
    }

	void setFields( ArrayList<NCFields> fields ){

		campos = fields;

		// Builds the header and the containers right away, so the fields must be set before
		// getView.
		construirLinearPrincipal();
	}

	void setSharedPrefrencesPrefix( String spPrefix ){

		sharedPrefrencesPrefix = spPrefix;
	}

	void setNormalButton( Button button ){

		// Two equal gradient colours give a solid fill, with 30 dp corners and a 2 dp border.
		GradientDrawable gradientDrawable = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,new int[]{viewConfig.getButtonsNormalBackgroundColor(), viewConfig.getButtonsNormalBackgroundColor()} );

		gradientDrawable.setCornerRadius( Functions.convertirDipEnPixels( 30, contexto ) );

		int borderColor = Color.WHITE;

		// A border colour of 0 means not set, and white is used instead; the default configuration
		// already has white.
		if( viewConfig.getButtonsBorderColor() != 0 ){

			gradientDrawable.setStroke( Functions.convertirDipEnPixels( 2, contexto ), borderColor = viewConfig.getButtonsBorderColor() );

		} else {

			gradientDrawable.setStroke( Functions.convertirDipEnPixels( 2, contexto ), borderColor );
		}

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){

			button.setBackground( gradientDrawable );

		} else {

			button.setBackgroundDrawable( gradientDrawable );
		}

		button.setTextColor( viewConfig.getButtonsNormalTextColor() );
	}

	void setHighlightedButton( Button button ){

		int colorFondo;

		// Each highlighted colour falls back to its normal colour when it is 0.
		if( viewConfig.getButtonsHighlightedBackgroundColor() != 0 ){

			colorFondo = viewConfig.getButtonsHighlightedBackgroundColor();

		} else {

			colorFondo = viewConfig.getButtonsNormalBackgroundColor();
		}

		int colorEtiqueta;
		int colorBorde;

		// When a highlighted text colour is set, the border uses it as well; otherwise the border
		// keeps the normal border colour.
		if( viewConfig.getButtonsHighlightedTextColor() != 0 ){

			colorEtiqueta = viewConfig.getButtonsHighlightedTextColor();
			colorBorde = viewConfig.getButtonsHighlightedTextColor();

		} else {

			colorEtiqueta = viewConfig.getButtonsNormalTextColor();
			colorBorde = viewConfig.getButtonsBorderColor();
		}

		GradientDrawable gradientDrawable=new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,new int[]{colorFondo, colorFondo} );

		gradientDrawable.setCornerRadius( Functions.convertirDipEnPixels( 30, contexto ) );

		gradientDrawable.setStroke( Functions.convertirDipEnPixels( 2, contexto ), colorBorde );

		button.setTextColor( colorEtiqueta );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){

			button.setBackground( gradientDrawable );

		} else {

			button.setBackgroundDrawable( gradientDrawable );
		}
	}
}
