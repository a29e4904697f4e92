/*
 * Decodes a named asset into a Bitmap with density scaling turned off, so the result keeps the
 * asset's own pixel size; the config argument is not used.
 */
package com.zalretra.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * UnscaledBitmapLoader implementation for API level 4 (Donut). This
 * implementation supports the inScaled option of BitmapFactory.
 * 
 */
public class DonutUnscaledBitmapLoader implements UnscaledBitmapLoader {
	@Override
	public Bitmap loadBitmap(Context context, String assetName, Bitmap.Config config) throws IOException {
				
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false, BitmapFactory does not resize the image to match the screen
		// density.
		options.inScaled = false;

		InputStream iStream = context.getAssets().open(assetName);
		Bitmap src = BitmapFactory.decodeStream(iStream, null, options);
		iStream.close();

		return src;
	}
}
