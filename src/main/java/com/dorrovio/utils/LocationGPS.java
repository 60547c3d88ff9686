/*
 * Gets a single location fix from the device and stores it in a SharedPreferences file, along with
 * address fields when that option is on. getLocationOnce registers one shared LocationListener
 * with each enabled provider, the GPS provider and the network provider, on the main looper. The
 * first fix from either provider writes the coordinates, unregisters the listener, optionally runs
 * saveAddressData, and then notifies the LocationGPSListener. The locationManager field also marks
 * an active request: it is non-null only while updates are registered, and each path that removes
 * updates clears it. The prefix, the address flag and the listener are read when the callbacks
 * run, so set them before calling getLocationOnce.
 */
package com.dorrovio.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

public class LocationGPS {
    private String tag = "UtilLib - LocationGPS";
    /**
     * Optional callback target. Every use is null-checked, so events are dropped when no listener
     * is set.
     */
    private LocationGPSListener listener;
    private Context context = null;
    /**
     * Set by getLocationOnce and cleared once updates are removed. onLocationChanged and
     * locationStop skip removeUpdates while it is null.
     */
    private LocationManager locationManager = null;
    /**
     * When true, each fix also starts a reverse-geocode lookup through saveAddressData. It is
     * false by default.
     */
    private boolean getMoreLocationData = false;
    /**
     * Added to the front of the preferences file name (prefix + "Settings") and of every key
     * written, so different prefixes keep separate data sets. It is empty by default.
     */
    private String prefix = "";

    public LocationGPS(Context context) {
        this.context = context;
    }

    /**
     * Makes the decimal separator a dot. String.format under a comma locale may give "40,416775";
     * the replace turns it into "40.416775", and the US parser reads it as a Double that prints
     * back as "40.416775". A whole value such as "0.000000" parses to a Long and comes back as
     * "0". If parsing fails, the text is returned with only the comma replaced.
     */
    private String formatCoordinate(String value) {
        value = value.replace(',', '.');
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        try {
            Number number = numberFormat.parse(value);
            return number.toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reverse-geocodes the fix and stores its address parts. The first of up to four results
     * supplies every field except the postal code. When the geocoder returns null or an empty
     * list, nothing is written and no error is reported. The lookup runs on the thread that
     * delivers the fix.
     */
    private void saveAddressData(Double latitude, Double longitude) {
        Logger.v(tag, "Entra en getMoreLocationData");
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        List<Address> returnedAddress;
        try {
            returnedAddress = geocoder.getFromLocation(latitude, longitude, 4);
            Logger.v(tag, "Adress size " + (returnedAddress != null ? returnedAddress.size() : 0) + " Total: " + returnedAddress);
            if (returnedAddress != null && returnedAddress.size() > 0) {
                String street = returnedAddress.get(0).getAddressLine(0);
                String city = returnedAddress.get(0).getLocality();
                String country = returnedAddress.get(0).getCountryName();
                String countryCode = returnedAddress.get(0).getCountryCode();
                String zip = returnedAddress.get(0).getPostalCode();
                String thoroughfare = returnedAddress.get(0).getThoroughfare();
                String subThoroughfare = returnedAddress.get(0).getSubThoroughfare();
                String adminArea = returnedAddress.get(0).getAdminArea();
                String subAdministrativeArea = returnedAddress.get(0).getSubAdminArea();
                String subLocality = returnedAddress.get(0).getSubLocality();
                String featureName = returnedAddress.get(0).getFeatureName();

                int index = 0;
                // Falls back to the first result that has a postal code. For example, if result 0
                // has none and result 2 has one, zip comes from result 2 and index ends at 3. zip
                // stays null when no result has a postal code.
                while (zip == null && index < returnedAddress.size()) {
                    zip = returnedAddress.get(index).getPostalCode();
                    index++;
                }

                SharedPreferences sharedPref = context.getSharedPreferences(prefix + "Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(prefix + "city", city);
                editor.putString(prefix + "country", country);
                editor.putString(prefix + "countryCode", countryCode);
                editor.putString(prefix + "state", adminArea);
                editor.putString(prefix + "street", street);
                editor.putString(prefix + "zip", zip);

                editor.putString(prefix + "thoroughfare", thoroughfare);
                editor.putString(prefix + "subThoroughfare", subThoroughfare);
                editor.putString(prefix + "subAdministrativeArea", subAdministrativeArea);

                // Example: thoroughfare "Main St", subThoroughfare "5", zip "1000", city "X",
                // sub-area "Y" and country "Z" give "Main St 5, 1000, X, Y, Z".
                editor.putString(prefix + "formattedAddressLines", thoroughfare + " " + subThoroughfare + ", " + zip + ", " + city + ", " + subAdministrativeArea + ", " + country);
                editor.putString(prefix + "adminArea", adminArea);
                editor.putString(prefix + "subLocality", subLocality);
                editor.putString(prefix + "freatureName", featureName);

                // "S" records that address data has been stored. Nothing in this class resets it.
                editor.putString(prefix + "moreLocation", "S");
                editor.apply();
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            // Catch network or other i/o problems.
            if (listener != null)
                listener.onError("Error with geocoder " + e.getMessage());

            Logger.e(tag, "IOException: Error with geocoder " + e.getMessage(), e);
        }
    }

    /**
     * Starts a one-shot location request when fine-location permission is held, and records
     * "gpsActivo" as "si" or "no". listener.locationEnabled is called at the end in every case. It
     * gets false when permission is missing, when neither provider is enabled, or when
     * registration throws.
     */
    public void getLocationOnce() {
        Logger.v(tag, "Entra en localizar GPS");

        // false por defecto
        Boolean isEnableProvider = false;
        if (UtilsFunctions.checkIfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, context)) {

            SharedPreferences sharedPref = context.getSharedPreferences(prefix + "Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            Logger.v(tag, "Tiene permiso de GPS");
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // At least one provider must be enabled. Each enabled provider is registered below
            // with the same listener, so whichever delivers a fix first ends the request for both.
            if ((locationManager != null) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                try {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        // 0, 0 -> updates as soon as possible; removed after the first fix
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                    // Network updates have a 45000 ms minimum interval. Because the first fix
                    // unregisters the listener, this interval only matters while waiting for that
                    // first fix.
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 45000, 0, locationListener, Looper.getMainLooper());

                    editor.putString(prefix + "gpsActivo", "si");
                    editor.apply();
                    isEnableProvider = true;
                } catch (SecurityException e) {
                    if (listener != null)
                        listener.onError("Error with Location Mamager " + e.getMessage());
                    Logger.e(tag, "IOException: Error with Location Mamager " + e.getMessage(), e);
                    locationManager = null;

                    editor.putString(prefix + "gpsActivo", "no");
                    editor.apply();
                }
            } else {
                editor.putString(prefix + "gpsActivo", "no");
                editor.apply();
                locationManager = null;
            }
        }

        if (listener != null)
            listener.locationEnabled(isEnableProvider);
    }

    /**
     * Cancels a pending request, and clears locationManager even when removal throws. It does
     * nothing when no request is active or when fine-location permission is not held.
     */
    public void locationStop() {
        if (locationManager != null && UtilsFunctions.checkIfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                if (listener != null)
                    listener.onError("Error with Location Mamager " + e.getMessage());
                Logger.e(tag, "IOException: Error with Location Mamager " + e.getMessage(), e);
            }
            locationManager = null;
        }
    }

    /**
     * One instance is registered with both providers, so a single removeUpdates call stops both.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Both coordinates go through formatCoordinate, so the stored text uses a dot whatever
            // the device locale.
            String latitude = formatCoordinate(String.format(Locale.getDefault(), "%f", location.getLatitude()));
            String longitude = formatCoordinate(String.format(Locale.getDefault(), "%f", location.getLongitude()));

            Logger.v(tag, "GPS Entra en Accuracy Accuracy: " + location.getAccuracy());
            SharedPreferences sharedPref = context.getSharedPreferences(prefix + "Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(prefix + "latitude", latitude);
            editor.putString(prefix + "longitude", longitude);
            // The fix time is stored as text: Location.getTime, in milliseconds since the epoch.
            // The "location" key set to "S" marks that a fix is stored.
            editor.putString(prefix + "location_date", "" + location.getTime());
            editor.putString(prefix + "location", "S");
            editor.apply();

            // Unregisters after the first fix, which makes the request one-shot. A later callback
            // finds locationManager null and skips this step.
            if (locationManager != null && UtilsFunctions.checkIfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException e) {
                    if (listener != null)
                        listener.onError("Error with Location Mamager " + e.getMessage());
                    Logger.e(tag, "IOException: Error with Location Mamager " + e.getMessage(), e);
                }
                locationManager = null;
            }
            // Geocoding finishes before newLocationAcquired is called, so the listener can already
            // read the address keys from the preferences.
            if (getMoreLocationData)
                saveAddressData(location.getLatitude(), location.getLongitude());

            if (listener != null)
                listener.newLocationAcquired();
        }

        // Turning a provider on or off is only logged. It neither restarts nor cancels a request.
        @Override
        public void onProviderDisabled(String provider) {
            Logger.v(tag, "GPS DESACTIVADO POR EL USUARIO");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.v(tag, "GPS ACTIVADO POR EL USUARIO");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public void setGetMoreLocationData(boolean getMoreLocationData) {
        this.getMoreLocationData = getMoreLocationData;
    }

    public void setLocationGPSListener(LocationGPSListener listener) {
        this.listener = listener;
    }

    public void setSharedPrefrencesPrefix(String prefix) {
        this.prefix = prefix;
    }
}
