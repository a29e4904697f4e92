/*
 * Shared base for the game's renderers: declares the per-level load/unload, texture re-creation
 * and release lifecycle, and supplies texture loading, billboarding, mipmap building, GL error
 * logging and direct-buffer helpers. A texture load runs from loadTexture through loadBitmap,
 * which decodes and recodes to the requested config, and through scaleTexture when scaling
 * applies. It then sets filters from gConfig.textureFilter and uploads either a single level or a
 * mipmap chain made by hardware or by buildMipmaps. billboard keeps its scratch vectors in fields,
 * so all calls on one instance share them.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.bitmaputils.UnscaledBitmapLoader;
import com.zalretra.bitmaputils.UnscaledBitmapLoaderFactory;
import com.zalretra.xyzutils.BufferUtil;
import com.zalretra.xyzutils.FPMath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

public abstract class BaseRenderer {
	
	private static final String TAG = "BaseRenderer";
	protected static final int FIXED_ONE = FPMath.ONE;
	
	// load/unload level renderer resources
	public abstract void loadLevel(GL10 gl, LevelData levelData) throws Exception;
	public abstract void unloadLevel(GL10 gl);
	
	/**
	 * Re-initialize the texture objects.
	 */
	public abstract void reInit(GL10 gl, GraphicsConfiguration gConfig);
	
	protected Context context;

	public BaseRenderer(Context context) {
		this.context = context;
	}
	
	public void loadTexture(GL10 gl, int textureId, String asset, Bitmap.Config bitmapConfig, boolean buildMipmaps, GraphicsConfiguration gConfig) {
		loadTexture(gl, this.context, textureId, asset, bitmapConfig, buildMipmaps, gConfig, true);
	}
	
	/**
	 * Binds textureId and leaves it bound. filterMode 0 gives NEAREST and any other value gives
	 * LINEAR magnification. With buildMipmaps, 3 selects LINEAR_MIPMAP_LINEAR, 2 selects
	 * LINEAR_MIPMAP_NEAREST and other values NEAREST_MIPMAP_NEAREST. MODULATE multiplies texels by
	 * the current colour, which lets glColor4x tint draws.
	 */
	public static void loadTexture(GL10 gl, Context context, int textureId, String asset, Bitmap.Config bitmapConfig, boolean buildMipmaps, GraphicsConfiguration gConfig, boolean scaleTextures) {
		
		int filterMode = gConfig.textureFilter;
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		if(filterMode == 0) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
		
		Bitmap bitmap;
		if(scaleTextures) {
			bitmap = BaseRenderer.loadTexture(context, asset, bitmapConfig, gConfig);
		} else {
			bitmap = BaseRenderer.loadBitmap(context, asset, bitmapConfig);
		}

						
		if(buildMipmaps) {
			if(filterMode == 3) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
			} else if (filterMode == 2) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
			} else {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST_MIPMAP_NEAREST);
			}
			
			// Hardware generation is used only on a GL11 context that gConfig marks as supporting
			// it; GENERATE_MIPMAP is set before the level 0 upload so GL derives the smaller
			// levels from it.
			if(gl instanceof GL11 && gConfig.supportsHWmipmapgen) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				BaseRenderer.checkErrors(gl);
			} else {
				BaseRenderer.buildMipmaps(gl, bitmap, textureId);
			}
			
		} else {
			
			// The flag is per-texture state and may still be on from an earlier load into this
			// texture name, so it is cleared.
			if(gl instanceof GL11 && gConfig.supportsHWmipmapgen) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_FALSE);
			}
			
			if(filterMode == 0) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			} else {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			}
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			BaseRenderer.checkErrors(gl);
		}

		// texImage2D has copied the pixels into GL, so the bitmap is freed here.
		bitmap.recycle();
	}
	
	/**
	 * Throws RuntimeException when decoding yields no bitmap, including after an IOException,
	 * which itself is only logged at debug level.
	 */
	public static Bitmap loadBitmap(Context context, String asset, Bitmap.Config bitmapConfig) {
		UnscaledBitmapLoader textureLoader = UnscaledBitmapLoaderFactory.getUnscaledBitmapLoader();
		
		Bitmap bitmap = null;
		try {
			bitmap = textureLoader.loadBitmap(context, asset, bitmapConfig);
		} catch (IOException e) {
			Log.d(TAG, "IOException loading bitmap asset " + asset + " - " + e.getMessage());
		}
		
		if(bitmap == null) {
			Log.e(TAG, "Bitmap could not be decoded!");
			throw new RuntimeException("Bitmap could not be decoded!");
		}
		
		// Make sure decompressed bitmap is really in requested color depth
		boolean recode = false;
		if(bitmap.getConfig() == null) {
			recode = true;
		} else {
			// the bitmap is always copied into the requested config
			bitmapConfig.compareTo(bitmap.getConfig());
			recode = true;
		}
		
		
		// copy makes an immutable bitmap in bitmapConfig, and the decoded source is recycled at
		// once to free its memory.
		if(recode) {
			Bitmap codedBitmap = bitmap.copy(bitmapConfig, false);
			bitmap.recycle();
			bitmap = codedBitmap;
		}
		
		return bitmap;
	}
	
	/**
	 * textureRes 2 keeps full size. Testing it here means the source is recycled only when
	 * scaleTexture has made a new bitmap, because for 2 it returns its input.
	 */
	public static Bitmap loadTexture(Context context, String asset, Bitmap.Config bitmapConfig, GraphicsConfiguration gConfig) {
		
		Bitmap bitmap = loadBitmap(context, asset, bitmapConfig);
		
		if(gConfig.textureRes != 2) {
			Bitmap scaledBitmap = scaleTexture(bitmap, gConfig);
			bitmap.recycle();
			bitmap = scaledBitmap;
		}
				

		return bitmap;
	}
	
	/**
	 * Created on the first billboard call and reused afterwards, so billboarding allocates nothing
	 * per frame.
	 */
	private float angleCosine;
	private Vector3f lookAt;
	private Vector3f objToCam;
	private Vector3f objToCamProj;
	private Vector3f upAux; 
	
	/**
	 * Multiplies rotations onto the current GL matrix so that a quad facing +Z turns toward
	 * camPos: first a yaw in the XZ plane, then a tilt about X toward the camera's height. Call it
	 * after translating to objPos.
	 */
	protected void billboard(GL10 gl, 
			Tuple3f camPos, 
			Tuple3f objPos, 
			Vector3f up) {

		if(lookAt == null) {
			lookAt = new Vector3f();
		}
		
		if(objToCam == null) {
			objToCam = new Vector3f();
		}
		
		if(objToCamProj == null) {
			objToCamProj = new Vector3f();
		}
		
		if(upAux == null) {
			upAux = new Vector3f();
		}
		
		objToCamProj.sub(camPos, objPos);

		// Step No.1 - Project camera onto the object's XZ plane
		objToCamProj.y = 0;

		// The +Z axis corresponds to the "look at" vector
		lookAt.set(0,0,1);

		objToCamProj.normalize();

		// Step No.2 - Rotate around the axis perpendicular to the look at vector and the projected
		// vector, by the angle between them
		upAux.cross(lookAt, objToCamProj);
		angleCosine = lookAt.dot(objToCamProj);
		// Cosines within 0.0001 of ±1 mean the vectors are nearly parallel, so the cross product
		// gives no usable axis and the rotation is skipped.
		if ((angleCosine < 0.9999f) && (angleCosine > -0.9999f)) {
			gl.glRotatef((float) (Math.acos(angleCosine) * 180.0 / 3.14),
					upAux.x,upAux.y, upAux.z);
		}

		// Step No.3 - Tilt around the X axis by the angle between the projected
		// and the full object-to-camera vector
		objToCam.sub(camPos, objPos);
		objToCam.normalize();
		angleCosine = objToCamProj.dot(objToCam);
		
		if ((angleCosine < 0.9999f) && (angleCosine > -0.9999f)) {
			// acos only gives a positive angle, so the sign of the X axis decides whether the quad
			// tilts down or up.
			if (objToCam.y < 0.0f) {
				gl.glRotatef(
						(float) (Math.acos(angleCosine) * 180.0 / 3.14), 1,
						0, 0);
			} else {
				gl.glRotatef((float) (Math.acos(angleCosine) * 180.0 / 3.14),
						-1, 0, 0);
			}
		}
	}
	
	
	/**
	 * Uploads the full bitmap as level 0, then halves both sides by integer division and rescales
	 * until either side is 1, leaving through the break. A 64x16 bitmap yields 64x16, 32x8, 16x4,
	 * 8x2 and 4x1. Each replaced bitmap is recycled, including the one passed in once a second
	 * level exists.
	 */
	protected static void buildMipmaps(GL10 gl, Bitmap bitmap, int textureId) {
		int level = 0;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		while(height >= 1 || width >= 1) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
			BaseRenderer.checkErrors(gl);
			if(height == 1 || width == 1) {
				break;
			}
			level++;
			height /= 2;
			width /= 2;
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = bitmap2;
		}
	}
	
	// scale texture bitmap by appropriate factor of 2 if option is selected 
	public static Bitmap scaleTexture(Bitmap bitmap, GraphicsConfiguration gConfig) {
        
		// textureRes 1 halves each side and any value other than 1 or 2 quarters it, using integer
		// division: 100x60 becomes 50x30 or 25x15. For 2 the input itself is returned.
		Bitmap rval = bitmap;
        
		if(gConfig.textureRes != 2) {
        	if(gConfig.textureRes == 1) {
        		rval = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);    		
        	} else {
        		rval = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, true);
        	}
        }
		
		return rval;
	}
	
	
	
	/**
	 * Reads one error flag and logs it as a warning with the current stack trace; nothing is
	 * thrown, so rendering continues.
	 */
	public static void checkErrors(GL10 gl) {
		int err = gl.glGetError();
		if(err != GL10.GL_NO_ERROR) {
			String caption;
			if(err == GL10.GL_OUT_OF_MEMORY) {
				caption = "********** OpenGL Out Of Memory *********";
			} else if (err == GL10.GL_INVALID_ENUM) {
				caption = "********** OpenGL Invalid Enum *********";
			} else if (err == GL10.GL_INVALID_OPERATION) {
				caption = "********** OpenGL Invalid Operation *********";
			} else if (err == GL10.GL_INVALID_VALUE) {
				caption = "********** OpenGL Invalid Value *********";
			} else {
				caption = "********** OpenGL Error Code " + err + " **********";
			}
			Log.w(TAG, Log.getStackTraceString(new RuntimeException(caption)));
		}
	}
	
	/**
	 * Returns triangles 0-1-2 and 0-2-3 of quad quadIndex, offset by four vertices per quad:
	 * quadIndex 2 gives 8,9,10,8,10,11. The byte cast keeps the low 8 bits, so read as unsigned
	 * the indices cover quadIndex up to 63.
	 */
	public static byte[] createQuadIndices(int quadIndex) { 
		// create index list
		int baseIndex = quadIndex * 4;
		

		return new byte[]{
				(byte)(baseIndex + 0), (byte)(baseIndex + 1), (byte)(baseIndex + 2),
				(byte)(baseIndex + 0), (byte)(baseIndex + 2), (byte)(baseIndex + 3)
		};
	}
	
	// Convenience methods for creating buffers.
	protected IntBuffer createDirectIntBuffer(int[] srcArray) {
		// These helpers pass straight through to BufferUtil.
		return BufferUtil.createDirectIntBuffer(srcArray);
	}
	
	protected ShortBuffer createDirectShortBuffer(short[] srcArray) {
		return BufferUtil.createDirectShortBuffer(srcArray);
	}
	
	protected ByteBuffer createDirectByteBuffer(byte[] srcArray) {
		return BufferUtil.createDirectByteBuffer(srcArray);
	}
	
	protected IntBuffer createDirectIntBuffer(int size) {
		return BufferUtil.createDirectIntBuffer(size);
	}
	
	protected ShortBuffer createDirectShortBuffer(int size) {
		return BufferUtil.createDirectShortBuffer(size);
	}
	
	protected ByteBuffer createDirectByteBuffer(int size) {
		return BufferUtil.createDirectByteBuffer(size);
	}
	
	protected ByteBuffer createDirectIntByteBuffer(int[] srcArray) {
		return BufferUtil.createDirectIntByteBuffer(srcArray);
	}
	
	protected ByteBuffer createDirectShortByteBuffer(short[] srcArray) {
		return BufferUtil.createDirectShortByteBuffer(srcArray);
	}
	
	protected IntBuffer multiplyDirectIntBuffer(int multiplier, int[] srcArray) {
		return BufferUtil.multiplyDirectIntBuffer(multiplier, srcArray);
	}
	
	protected void repeatToBuf(int repeatCount, int[] srcArray, IntBuffer dstBuf) {
		BufferUtil.repeatToBuf(repeatCount, srcArray, dstBuf);
	}
	
	public abstract void release();
	
}
