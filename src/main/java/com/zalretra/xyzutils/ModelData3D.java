package com.zalretra.xyzutils;

import java.io.Serializable;

/**
 * Model data for one actor, as read by S3DImporter. Values are 16.16 fixed point.
 */
public class ModelData3D implements Serializable {
	private static final long serialVersionUID = 1L;

	public int[] vertices;
	public short[] indices;
	public int[] tex;
	// May be null when the model has no normals.
	public int[] normals;
	// Number of indices to draw.
	public int vertexCount;
}
