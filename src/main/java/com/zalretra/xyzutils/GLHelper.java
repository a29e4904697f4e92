package com.zalretra.xyzutils;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL helper methods.
 */
public class GLHelper {

	/**
	 * Checks whether the GL extension string contains the given name.
	 * @param gl the GL context to query.
	 * @param name the extension name or a part of it, e.g. "vertex_buffer_object".
	 * @return true if the extension string contains name, false if it does not or is null.
	 */
	public static boolean checkExtension(GL10 gl, String name) {
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		return extensions != null && extensions.indexOf(name) >= 0;
	}
}
