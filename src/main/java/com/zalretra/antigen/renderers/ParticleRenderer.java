package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.ManagedArray;
import com.zalretra.antigen.gameobjects.Particle;
import com.zalretra.xyzutils.FPMath;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the particles in the game.
 */
@SuppressWarnings("unused")
public class ParticleRenderer extends BaseRenderer
{
	/**
	 * Texture asset paths. textureIds is filled in this order, and draw uses only index 0.
	 */
	private String[]					assets = {									
													"other/particle_tex.png"
												};
										
	private IntBuffer					vertBuffer;
	private IntBuffer					texBuffer;
	
	private int[]						textureIds;
	private GameResources				gameResources;		

	private static final String TAG = "ParticleRenderer";

	/**
	 * Create the ParticleRenderer.
	 * 
	 * @param context the Context for the app.
	 * @param gameResources the shared game resources.
	 * @param gl the OpenGL context for the surface we're rendering to.
	 * @param config the GraphicsConfiguration for the app.
	 * 
	 * @throws Exception if a fatal error occurs.
	 */
	public ParticleRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration config) throws Exception
	{
		// Texture ids don't exist until reInit runs, so draw throws on the null textureIds before
		// that.
		super(context);

		// Create the buffers for the vertices
		int[] coords = new int[]
		{
				-FPMath.HALF, FPMath.HALF, 0, 
				-FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, FPMath.HALF, 0 
		};
		vertBuffer = this.createDirectIntBuffer(coords);

		// Create the buffers for the texture vertices		
		coords = new int[] { 0, FPMath.ONE, 0, 0, FPMath.ONE, 0, FPMath.ONE, FPMath.ONE };
		// Each texture pair belongs to the vertex at the same position above, so (-HALF,HALF)
		// samples (0,ONE). Reorder both arrays together.
		texBuffer = this.createDirectIntBuffer(coords);						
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
		// New ids are made on every reInit because ids from a lost GL context are invalid.
		textureIds = new int[assets.length];
		gl.glGenTextures( textureIds.length, textureIds, 0 );
		for(int i = 0; i < textureIds.length; i++)
		{						
			this.loadTexture(gl, context, textureIds[i], assets[i], Bitmap.Config.ARGB_8888, false, config, false);	
		}											
	}

	/**
	 * Render and draw the particles.
	 * 
	 * @param gl the GL surface to draw on.
	 * @param particleArray the array of particle objects that are currently in the game.
	 */	
	public void draw(GL10 gl, ManagedArray<Particle> particleArray)
	{			
		gl.glFrontFace(GL10.GL_CW);
		
		// Set up the buffer pointers		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);		
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuffer);
		// Additive blending makes overlapping particles add up toward white, and each particle's
		// alpha scales how much it adds. Normal blending is restored at the end.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);	
		
		// Draw as many particles as we've been asked to.
		int count = particleArray.index + 1;
		// index is the last used slot, so -1 draws nothing.
		Particle[] particleObjects = particleArray.array;
		for(int i = 0; i < count; i++)
		{
			Particle p = particleObjects[i];	
			
			// Colour is fixed point and set per particle, so it has to be set inside the loop.
			gl.glColor4x(p.colorR, p.colorG, p.colorB, p.colorA);
			
			// Apply a different transform matrix to each object	
			gl.glPushMatrix();
			// PARTICLE_Z is about -0.1 depth.
			gl.glTranslatex(p.x, p.y, GameConstants.PARTICLE_Z);			
			// No rotation is applied, so particles stay axis-aligned squares p.size units across.
			gl.glScalex(p.size, p.size, FPMath.ONE);						
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);			
			gl.glPopMatrix();					
		}	
		
		// Restore white and normal blending for whatever draws next.
		gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, FPMath.ONE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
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
