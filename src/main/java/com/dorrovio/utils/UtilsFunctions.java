/*
 * Static helpers: a runtime-permission check, AES/CBC encryption and decryption of strings carried
 * as Base64 text, server URL rewriting, and country detection. checkIfPermissionGranted gates the
 * phone-state lookup in tryToGetCountry, and LocationGPS also uses it.
 */
package com.dorrovio.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UtilsFunctions {
    private static String tag = "UtilLib - UtilFunctions";

    /**
     * Package-private constructor. Every member is static.
     */
    UtilsFunctions() {
    }

    public static boolean checkIfPermissionGranted(String permission, Context context) {
        int res = ContextCompat.checkSelfPermission(context, permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reverses encrypt. It Base64-decodes the text, decrypts with AES/CBC/PKCS5Padding using the
     * key's bytes and the same fixed IV as encrypt, and reads the result as UTF-8. The key's byte
     * length must be a valid AES size of 16, 24 or 32. Any listed failure, including bad Base64, a
     * null argument or bad padding, is logged and returns the string "error".
     */
    public static String decrypt(String text, String key) {
        try {
            // getBytes without a charset uses the platform default, which affects the key bytes of
            // non-ASCII keys.
            byte[] keyByte = key.getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(keyByte, "AES");
            // This asks for the "BC" provider by name, while encrypt uses the default provider. If
            // that provider is missing, NoSuchProviderException leads to "error".
            javax.crypto.Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            byte[] ivBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decryptBytes = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));

            return new String(decryptBytes, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException
                | UnsupportedEncodingException | InvalidKeyException | BadPaddingException | NullPointerException |
                IllegalBlockSizeException | NoSuchProviderException | IllegalArgumentException e) {
            Logger.e(tag, "Making Decryption --> " + e.getMessage(), e);
            return "error";
        }
    }

    /**
     * Encrypts the plaintext's UTF-8 bytes and returns Base64 written with the DEFAULT flag, which
     * wraps lines and adds a trailing newline. decrypt's Base64.decode accepts that form. Unlike
     * decrypt, this method does not catch a null argument, so the NullPointerException reaches the
     * caller.
     */
    public static String encrypt(String plaintext, String key) {
        try {
            byte[] keyByte = key.getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(keyByte, "AES");
            javax.crypto.Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] ivBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return Base64.encodeToString(cipher.doFinal(plaintext.getBytes(Charset.forName("UTF-8"))), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException e) {
            Logger.e(tag, "Making Encryption --> " + e.getMessage(), e);
            return "error";
        }
    }


    // Server addresses: the JVM system property "frases.servers" (scheme://host:port), when set,
    // takes the place of the scheme, host and port of a default address; the path stays.
    public static String serverUrl(String url) {
        String servers = System.getProperty("frases.servers");
        if (servers == null || servers.isEmpty())
            return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return servers + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Returns the ISO country code of the mobile network when READ_PHONE_STATE is held, and
     * otherwise the country of the first configured locale. Network codes come in lowercase and
     * locale codes in uppercase. The result is an empty string when the locale has no country.
     */
    public static String tryToGetCountry(Context context) {
        String countryCode = null;
        if (UtilsFunctions.checkIfPermissionGranted(Manifest.permission.READ_PHONE_STATE, context)) {
            // Get country by mobile network
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null)
                countryCode = manager.getNetworkCountryIso();
        }

        // Get country by locale
        if (countryCode == null || countryCode.isEmpty()) {
            Locale loc;
            // Configuration.getLocales exists from API 24 (N). Older versions read the deprecated
            // locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                loc = context.getResources().getConfiguration().getLocales().get(0);
            else
                loc = context.getResources().getConfiguration().locale;
            countryCode = loc.getCountry();
        }

        return countryCode;
    }
}
