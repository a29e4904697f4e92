package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.ManagedArray;
import com.zalretra.antigen.gameobjects.Molecule;
import com.zalretra.xyzutils.FPMath;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the molecules in the game.
 */
@SuppressWarnings("unused")
public class MoleculeRenderer extends BaseRenderer
{		
	/**
	 * Side length of the drawn molecule quad. GL_FIXED is 16.16, so 0x140000 scales the unit quad
	 * to 20.0 units.
	 */
	private static final int			MOLECULE_SIZE	= 0x140000;
	
	private IntBuffer					vertBuffer;
	private IntBuffer					texBuffer;

	private int							textureId;
	private int							glowTextureId;

	private GameResources				gameResources;		
	private boolean						fx;
	
	private static final String TAG = "MoleculeRenderer";

	/**
	 * Create the MoleculeRenderer.
	 * 
	 * @param context the Context for the app.
	 * @param gameResources the shared game resources.
	 * @param gl the OpenGL context for the surface we're rendering to.
	 * @param config the GraphicsConfiguration for the app.
	 */
	public MoleculeRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration config)
	{
		// Only CPU-side buffers are built here. Texture ids exist only after reInit, which must
		// run before any draw.
		super(context);
		this.gameResources = gameResources;	

		// Create the buffers for the vertices
		int[] coords = new int[]
		{
				-FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, FPMath.HALF, 0, 
				-FPMath.HALF, FPMath.HALF, 0 
		};
		vertBuffer = this.createDirectIntBuffer(coords);

		// Create the buffers for the texture vertices		
		coords = new int[] { 0, 0, FPMath.ONE, 0, FPMath.ONE, FPMath.ONE, 0, FPMath.ONE };
		// Each texture pair belongs to the vertex at the same position above, so (-HALF,-HALF)
		// samples (0,0). Reorder both arrays together.
		texBuffer = this.createDirectIntBuffer(coords);
		
		// fx is read only at construction; reInit does not refresh it.
		fx = config.fx;
		
	}
	
	/**
	 * Draw the molecules onto the GL surface.
	 * 
	 * @param gl the GL surface to draw on.
	 * @param moleculeArray the array of molecule objects that need to be rendered.
	 */	
	public void draw(GL10 gl, ManagedArray<Molecule> moleculeArray)
	{
		// Winding, pointers and the bound texture are set on every call because the other
		// renderers change the same GL state between draws.
		gl.glFrontFace(GL10.GL_CW);

		// Set up the buffer pointers		
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuffer);
				
		// index is the last used slot, so -1 gives a count of 0 and nothing is drawn.
		int count = moleculeArray.index + 1;
		Molecule[] moleculeObjects = moleculeArray.array;
		
		// Make sure we have some molecules to render
		if(count > 0)
		{
			float trans = 0;		
			
			// The glow pass runs first so each solid molecule lands on top of its halo. Additive
			// blending only brightens what is behind.
			if(fx)
			{
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, glowTextureId);
				for(int i = 0; i < count; i++)
				{
					Molecule m = moleculeObjects[i];
									
					// Turns glow into a fading alpha: 0 or 1 gives full alpha, 0.25 gives 0.5, and
					// 0.5 gives none.
					trans = Math.abs(m.glow - 0.5f) * 2f;	
					gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, (int) (FPMath.ONE * trans));
					
					// 0x1E0000 is 30.0, wider than the 20.0 molecule, so the halo shows around its
					// edge.
					int size = 0x1E0000;
					gl.glPushMatrix();
					gl.glTranslatex(m.x, m.y, GameConstants.MOLECULE_Z);
					gl.glScalex(size, size, FPMath.ONE);
					// Spin is in degrees. Multiplying by FPMath.ONE gives the fixed-point angle
					// glRotatex expects and keeps the fraction.
					gl.glRotatex((int)(m.spin * FPMath.ONE), 0, 0, FPMath.ONE);								
					gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
					gl.glPopMatrix();
				}
				// Restores opaque white and normal alpha blending for the molecule pass and for
				// later renderers.
				gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, FPMath.ONE);				
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
			}			
				
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

			// Loop through and draw the molecules
			for(int i = 0; i < count; i++)
			{
				Molecule m = moleculeObjects[i];
												
				// Apply a different transform matrix to each object			
				gl.glPushMatrix();
				// Same depth as the glow pass, about -0.3 in fixed point.
				gl.glTranslatex(m.x, m.y, GameConstants.MOLECULE_Z);
				gl.glScalex(MOLECULE_SIZE, MOLECULE_SIZE, FPMath.ONE);
				gl.glRotatex((int)(m.spin * FPMath.ONE), 0, 0, FPMath.ONE);										
				gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);											
				gl.glPopMatrix();				
			}		
		}
		
	}
	
	/**
	 * Draw the shadows of the molecules.
	 * 
	 * @param gl the GL surface to draw on.
	 * @param moleculeArray the array of molecule objects whose shadows need to be rendered.
	 */	
	public void drawShadows(GL10 gl, ManagedArray<Molecule> moleculeArray)
	{
		// Shadows reuse the molecule texture, so only its alpha outline shows, tinted black at
		// quarter opacity. No count check is needed because a count of 0 skips the loop.
		gl.glFrontFace(GL10.GL_CW);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		
		// Set up the buffer pointers		
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuffer);
		gl.glColor4x(0, 0, 0, GameConstants.SHADOW_ALPHA);		
		
		// Draw as many molecules as we've been asked to.
		int count = moleculeArray.index + 1;
		Molecule[] moleculeObjects = moleculeArray.array;
		for(int i = 0; i < count; i++)
		{
			Molecule m = moleculeObjects[i];
			
			// Apply a different transform matrix to each object	
			gl.glPushMatrix();
			// Shifted 6.0 units in x and y and drawn at about -0.6 depth, further along negative z
			// than the molecules at -0.3.
			gl.glTranslatex(m.x + GameConstants.SHADOW_OFFSET, m.y + GameConstants.SHADOW_OFFSET, GameConstants.SHADOW_Z);
			gl.glScalex(MOLECULE_SIZE, MOLECULE_SIZE, FPMath.ONE);
			gl.glRotatex((int)(m.spin * FPMath.ONE), 0, 0, FPMath.ONE);						
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);			
			gl.glPopMatrix();		
		}
		// Back to opaque white so later draws aren't tinted black.
		gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, FPMath.ONE);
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
		// A rebuilt GL context invalidates the old ids, so fresh ones are generated and both
		// textures are reloaded on every call.
		int[] textures = new int[2];
		gl.glGenTextures( textures.length, textures, 0 );
		textureId = textures[0];
		glowTextureId = textures[1];
		
		this.loadTexture(gl, context, textureId, "other/molecule_tex.png", Bitmap.Config.ARGB_8888, false, config, false);
		this.loadTexture(gl, context, glowTextureId, "other/molecule_shine_tex.png", Bitmap.Config.ARGB_8888, false, config, false);		
	}

	/**
	 * Release all resources used by the renderer.
	 */
	@Override
	public void release()
	{
		gameResources = null;
		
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
