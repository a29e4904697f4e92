package com.zalretra.bitmaputils;

import android.os.Build;

/**
 * Picks the UnscaledBitmapLoader for the running API level. The loader is
 * loaded by class name so that older VMs never verify the Donut loader.
 * 
 */
public class UnscaledBitmapLoaderFactory {

	/**
	 * @return the Cupcake loader below API level 4, the Donut loader from 4 on.
	 */
	public static UnscaledBitmapLoader getUnscaledBitmapLoader() {
		String className;
		if (Integer.parseInt(Build.VERSION.SDK) < 4) {
			className = "com.zalretra.bitmaputils.CupcakeUnscaledBitmapLoader";
		} else {
			className = "com.zalretra.bitmaputils.DonutUnscaledBitmapLoader";
		}
		
		try {
			Class<?> klass = UnscaledBitmapLoaderFactory.class.getClassLoader().loadClass(className);
			return (UnscaledBitmapLoader) klass.newInstance();
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
}
