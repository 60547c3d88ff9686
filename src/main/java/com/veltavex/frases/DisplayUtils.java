/*
 * Converts between pixels and dp using the screen's dpi over the 160 baseline, and redraws a
 * bitmap at a given size clipped to a circle.
 */
package com.veltavex.frases;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

public class DisplayUtils {

	public float pxToDp(float px, Context context){
        // With densityDpi 480 the factor is 3, so 30 px gives 10 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public float dpToPx(float dp, Context context){
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }
	
	public Bitmap cropCircle(Bitmap image, int width, int height) {
		
		float centerx = (width-1) / 2.0f;
		float centery = (height-1) / 2.0f;

		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		final Canvas canvas = new Canvas(output);

		Path circle = new Path();
		// The whole source is stretched to width by height, and outside this circle of radius
		// min(width, height)/2 the new bitmap stays transparent.
		circle.addCircle(centerx, centery, Math.min(width, height) / 2.0f, Path.Direction.CCW);
		canvas.clipPath(circle);
		canvas.drawBitmap(
				image,
		    	new Rect(0, 0, image.getWidth(), image.getHeight()),
		    	new Rect(0, 0, width, height),
				null);

		return output;
	}
	
}
