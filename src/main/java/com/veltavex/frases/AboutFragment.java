/*
 * Builds the about screen: it inflates its layout, tells the hosting FrasesActivity which screen
 * is showing and sets its toolbar title, then fills in the app name and version, a block of HTML
 * links and the last update time. The version comes from the package manager. The links are made
 * tappable with LinkMovementMethod. The update time is read from the "Ajustes" shared preferences,
 * which the other settings screens also use.
 */
package com.veltavex.frases;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavex.frases.ChistesPRO.R;

public class AboutFragment extends android.support.v4.app.Fragment
{
	/**
	 * The deprecation warning is suppressed for the one-argument Html.fromHtml, which is used on
	 * devices below Android N.
	 */
	@SuppressWarnings( "deprecation" )
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// The host must be a FrasesActivity, or the casts below throw ClassCastException.
		assert getActivity() != null;
		( ( FrasesActivity ) getActivity() ).fragmentActual = "Fragment_Ajustes_AcercaDe";
		final View view = inflater.inflate( R.layout.fragment_ajustes_acerca_de, container, false );
		final Context activity = getActivity();
		( ( FrasesActivity ) getActivity() ).toolbarTitle.setText( activity.getString( R.string.txt_acerca_de ) );

		final Typeface mcLarenRegular = Typeface.createFromAsset( activity.getAssets(), "fonts/McLaren-Regular.ttf" );

		assert view != null;
		final TextView datosVersion = ( TextView ) view.findViewById( R.id.datos_version );
		datosVersion.setTypeface( mcLarenRegular );

		// version stays empty if the package lookup fails, so the version line then shows the app
		// name with an empty version.
		String version = "";

		try
		{
			final PackageInfo pInfo = activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0 );
			version = pInfo.versionName;
		} 
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}

		final ImageView imageView = ( ImageView ) view.findViewById( R.id.imageView1 );
		final String nombre = activity.getString( R.string.app_name_pro );

		imageView.setImageDrawable( ContextCompat.getDrawable( activity, R.drawable.ic_launcher_pro ) );

		datosVersion.setText( String.format( activity.getString( R.string.ajustes_acercade_version ), nombre, version ) );

		final TextView datosTextoWeb = ( TextView ) view.findViewById( R.id.datos_web );
		datosTextoWeb.setTypeface( mcLarenRegular );
		// Without LinkMovementMethod the anchors would show as styled text, but taps would not
		// open them.
		datosTextoWeb.setMovementMethod( LinkMovementMethod.getInstance() );

		final String htmlAsString = "<div style='text-align: center'><a href='http://www.studio.example'>Sample Studio</a><br />" +
				"<a href='http://www.developer.example'>Developer</a><br />" +
				"<a href='http://www.social.example'>Facebook</a></div>";

		// Android N and later take a flags argument, and FROM_HTML_MODE_LEGACY keeps the parsing
		// behaviour of the older one-argument call.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
		{
			datosTextoWeb.setText( Html.fromHtml( htmlAsString, Html.FROM_HTML_MODE_LEGACY ) );
		}
		else
		{
			datosTextoWeb.setText( Html.fromHtml( htmlAsString ) );
		}

		final TextView textView = ( TextView ) view.findViewById( R.id.ultima_actualizacion );
		textView.setTypeface( mcLarenRegular );

		final SharedPreferences preferences = activity.getSharedPreferences( "Ajustes", Context.MODE_PRIVATE );
		// If "last_update" is missing or empty, the view keeps whatever text its layout gives it.
		if ( !preferences.getString( "last_update", "" ).equals( "" ) )
		{
			textView.setText( String.format( "%s\n%s", activity.getString( R.string.txt_ultima_actualizacion ), preferences.getString( "last_update", "" ) ) );
		}

		return view;
	}
}
