package com.zalretra.xyzutils;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Importer for S3D (AKA XYZ flatfile) format.
 * 
 */
public class S3DImporter {
	/**
	 * Import an S3D (a.k.a. XYZ) file by deserializing it.
	 * @param stream The stream to read the S3D data from.
	 * @return A HashMap of the actor data contained within the S3D source,
	 * or null if reading failed.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, ModelData3D> importS3D(InputStream stream) {

		HashMap<String, ModelData3D> actorDataMap = null;
		
		// Any read or cast failure is printed and gives null, so callers must check. The stream is
		// left open, and the map's entries are not type-checked.
		try {
			ObjectInputStream ois = new ObjectInputStream(stream);
			actorDataMap = (HashMap<String, ModelData3D>) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return actorDataMap;
	}
}
