package com.dorrovio.nickcenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.util.TypedValue;

import com.dorrovio.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the NickCenter views and NCLib.
 */
class Functions {

	private static String logTag = "NCLib - Functions";

	/**
	 * The cast truncates: 11 dip at density 1.5 is 16.5, which gives 16 px.
	 */
	static int convertirDipEnPixels(int dip, Context context) {

		Resources resources = context.getResources();

		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
	}

	/**
	 * Server texts come URL-encoded (UTF-8). The input is returned unchanged when it can not be
	 * decoded (null, or a stray "%").
	 */
	static String decodeText(String texto) {
		try {
			return URLDecoder.decode(texto, "UTF-8");
		} catch (Exception e) {
			return texto;
		}
	}

	/**
	 * Logs an error before it is forwarded to the host. Also called from worker threads, so it
	 * must not touch the UI.
	 */
	static void checkError(String error, Context context) {
		Logger.e(logTag, "Error: " + error);
	}

	/**
	 * True when the text is a valid email address.
	 */
	static boolean validateEmailWithStrings(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the nick is valid: 3 to 20 letters, digits, '.', '_' or '-'. So it never holds
	 * '@' (the login view may take an email or a nick in one field), spaces, or the '|' and ':'
	 * that passwords may not hold either.
	 */
	static boolean validateNickWithStrings(String nick) {
		return nick != null && nick.matches("[\\p{L}\\p{N}._-]{3,20}");
	}

	/**
	 * Returns the number without spaces, dashes, dots, slashes or brackets, or null when it is
	 * not a telephone number: an optional leading '+' and then 6 to 15 digits (the E.164 maximum).
	 */
	static String validateTelephone(String telefono) {
		if (telefono == null) {
			return null;
		}
		String numero = telefono.trim().replaceAll("[\\s\\-./()]", "");
		if (numero.matches("\\+?\\d{6,15}")) {
			return numero;
		}
		return null;
	}

	/**
	 * True when the date is a real date written exactly as "yyyy/MM/dd".
	 */
	static boolean validateBirthDate(String fecha) {
		if (fecha == null || !fecha.matches("\\d{4}/\\d{2}/\\d{2}")) {
			return false;
		}
		SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
		formato.setLenient(false);
		try {
			formato.parse(fecha);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Turns the host's "yyyy/MM/dd" birth date into "dd/MM/yyyy", the text the register date
	 * field is parsed with on submit. The input is returned unchanged when it can not be parsed.
	 */
	static String formatearFecha(String fecha) {
		try {
			SimpleDateFormat formatoEntrada = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
			formatoEntrada.setLenient(false);
			Date date = formatoEntrada.parse(fecha);
			return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date);
		} catch (Exception e) {
			return fecha;
		}
	}

	/**
	 * Loads the picked image and rotates it as its EXIF orientation says. Returns null when the
	 * data is not an image. EXIF is read from the stream on API 24 and later, from the path for
	 * file URIs; otherwise the image is left as stored.
	 */
	static Bitmap getCorrectlyOrientedImage(Context context, Uri imageUri) throws IOException {
		Bitmap bitmap;
		InputStream is = context.getContentResolver().openInputStream(imageUri);
		if (is == null) {
			throw new IOException("Unable to open " + imageUri);
		}
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		if (bitmap == null) {
			return null;
		}

		ExifInterface exif = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			InputStream exifStream = context.getContentResolver().openInputStream(imageUri);
			if (exifStream != null) {
				try {
					exif = new ExifInterface(exifStream);
				} finally {
					exifStream.close();
				}
			}
		} else if ("file".equalsIgnoreCase(imageUri.getScheme()) && imageUri.getPath() != null) {
			exif = new ExifInterface(imageUri.getPath());
		}
		if (exif == null) {
			return bitmap;
		}

		Matrix matrix = new Matrix();
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
