package com.zalretra.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * UnscaledBitmapLoader implementation for API level 3 (Cupcake). This
 * implementation doesn't have support BitmapFactory options available until
 * API 4 (Donut), and therefore is dependent upon the default asset loading
 * strategy.
 * 
 */
public class CupcakeUnscaledBitmapLoader implements UnscaledBitmapLoader {
	@Override
	public Bitmap loadBitmap(Context context, String assetName, Bitmap.Config config) throws IOException {		
		InputStream iStream = context.getAssets().open(assetName);
		// Null options leave scaling to the platform's default asset decoding, so the result may
		// be resized for screen density; config is not read here.
		Bitmap src = BitmapFactory.decodeStream(iStream, null, null);
		iStream.close();

		return src;
	}
}
