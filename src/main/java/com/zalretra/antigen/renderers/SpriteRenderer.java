package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.xyzutils.FPMath;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws sprites on screen.
 */
@SuppressWarnings("unused")
public class SpriteRenderer extends BaseRenderer
{
	/**
	 * A sprite number is an index into this array, and textureIds is filled in the same order.
	 */
	private String[]					assets;
			
	private IntBuffer					vertBuffer;
	private IntBuffer					texBuffer;

	private int[]						textureIds;
	private GameResources 				gameResources;
	
	private static final String TAG = "SpriteRenderer";

	/**
	 * Create the SpriteRenderer.
	 * 
	 * @param context the Context for the app.
	 * @param gameResources the shared game resources.
	 * @param gl the OpenGL context for the surface we're rendering to.
	 * @param config the GraphicsConfiguration for the app.
	 * @param assets a string array of asset paths to load into textureIds.
	 */
	public SpriteRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration config, String[] assets)
	{
		// No textures exist until reInit runs, and every draw indexes textureIds, so reInit must
		// run first.
		super(context);
		
		this.gameResources = gameResources;
		this.assets = assets;
		
		// Vertex coordinates for the sprite
		int[] coords = new int[]
		{
				-FPMath.HALF, FPMath.HALF, 0, 
				-FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, FPMath.HALF, 0 
		};
		vertBuffer = this.createDirectIntBuffer(coords);

		// Texture coordinates for the sprite		
		coords = new int[] { 0, FPMath.ONE, 0, 0, FPMath.ONE, 0, FPMath.ONE, FPMath.ONE };
		// Each texture pair belongs to the vertex at the same position above. Reorder both arrays
		// together.
		texBuffer = this.createDirectIntBuffer(coords);
	}
	
	/**
	 * Draw the sprite designated by the given identifier onto the GL surface.
	 * 
	 * @param gl the GL surface to draw on.
	 * @param spriteNum the sprite number to draw, based on the order in which they were requested during initial
	 * rendering object construction.
	 * @param x the X coordinate to draw at, in fixed-point.
	 * @param y the Y coordinate to draw at, in fixed-point.
	 * @param z the Z coordinate to draw at, in fixed point.
	 * @param w the width of the sprite to draw, in fixed-point.
	 * @param h the height of the sprite to draw, in fixed-point.	
	 */	
	public void draw(GL10 gl, int spriteNum, int x, int y, int z, int w, int h)
	{
		// Push and pop keep this sprite's transform off the caller's matrix. Colour and blend are
		// left as the caller set them, so callers control tint and transparency.
		gl.glPushMatrix();

		gl.glFrontFace(GL10.GL_CW);
		
		// Apply a different transform matrix to each object	
		gl.glTranslatex(x, y, z);
		gl.glScalex(w, h, FPMath.ONE);				
		
		// spriteNum must be below the number of assets, or the index throws.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[spriteNum]);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

		gl.glPopMatrix();
	}	

	/**
	 * Draw the sprite designated by the given identifier onto the GL surface, rotated around the Z axis.
	 * 
	 * @param gl the GL surface to draw on.
	 * @param spriteNum the sprite number to draw, based on the order in which they were requested during initial
	 * rendering object construction.
	 * @param x the X coordinate to draw at, in fixed-point.
	 * @param y the Y coordinate to draw at, in fixed-point.
	 * @param z the Z coordinate to draw at, in fixed point.
	 * @param w the width of the sprite to draw, in fixed-point.
	 * @param h the height of the sprite to draw, in fixed-point.
	 * @param zRot rotation around the Z axis, in fixed-point.
	 */	
	public void draw(GL10 gl, int spriteNum, int x, int y, int z, int w, int h, int zRot)
	{
		// Transforms apply to the vertices in reverse order: rotate, then scale, then translate.
		// If w differs from h, the scale stretches the already-rotated quad and skews it. Callers
		// here pass equal w and h.
		gl.glPushMatrix();
		
		gl.glFrontFace(GL10.GL_CW);
		
		// Apply a different transform matrix to each object	
		gl.glTranslatex(x, y, z);
		gl.glScalex(w, h, FPMath.ONE);
		// zRot is in fixed-point degrees, so 90 degrees is 90 * FPMath.ONE.
		gl.glRotatex(zRot, 0, 0, FPMath.ONE);
						
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[spriteNum]);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

		gl.glPopMatrix();
	}
		
	/**
	 * Re-initializes the renderer - very important for OpenGL since the surfaceview
	 *  needs to be able to rebuild the GL surface on a regular basis.
	 * 
	 * @param gl the OpenGL context for the surface we're rendering to.
	 * @param config the GraphicsConfiguration for the app.
	 */
	@Override
	public void reInit(GL10 gl, GraphicsConfiguration config)
	{						
		// Pre-load all asset textureIds
		textureIds = new int[assets.length];
		// New ids are made on every reInit because ids from a lost GL context are invalid.
		gl.glGenTextures( textureIds.length, textureIds, 0 );
		for(int i = 0; i < textureIds.length; i++)
		{			
			this.loadTexture(gl, context, textureIds[i], assets[i], Bitmap.Config.ARGB_8888, false, config, false);	
		}							
	}

	/**
	 * Release all resources used by the renderer.
	 */
	@Override
	public void release()
	{
		gameResources = null;
		textureIds = null;
		
		// Don't forget to clean up the buffers also.
		vertBuffer = null;
		texBuffer = null;
	}
	
	/**
	 * Initializes each new level.
	 * 
	 * @param gl the OpenGL context for the surface we're rendering to.
	 * @param levelData the LevelData for the current level.
	 * 
	 * @throws Exception if the level cannot be initialized.
	 */
	@Override
	public void loadLevel(GL10 gl, LevelData levelData) throws Exception
	{				
	}


	/**
	 * Unload the current level from memory.
	 * 
	 * @param gl the OpenGL context for the surface we're rendering to.
	 */
	@Override
	public void unloadLevel(GL10 gl)
	{
	}
	
	
}
