package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.FloatMath;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.xyzutils.FPMath;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Draws the player in the game.
 */
@SuppressWarnings("unused")
public class PlayerRenderer extends BaseRenderer
{		
	/**
	 * The player texture is a 4 by 4 sheet. Only the first 11 cells are frames, read left to
	 * right, then top to bottom.
	 */
	private static final int			ROWS		= 4;
	private static final int			COLUMNS		= 4;
	private static final int			FRAMES		= 11;
	
	// The speed of the gravity powerup rotation in degrees per second
	private static final int			GRAV_ROT_SPEED	= 90;
										
	// The speed of the auto-spin powerup rotation in degrees per second
	private static final int			SPIN_ROT_SPEED	= 180;
										
	// The speed of the movement of the powerup glow in percentage per second
	private static final int			GLOW_RATE	    = 1;

	private IntBuffer					vertBuffer;	
	private IntBuffer					texBuffer;
	private IntBuffer					lightmapTexBuffer;
	
	// Temporary buffer for manipulating texture coordinates
	private int[]						tempTexCoords = new int[8];

	private int							textureId;	
	private int							lightmapTextureId;	
	
	private GameResources				gameResources;

	/**
	 * Never cleared, so draw always uses the second texture unit and needs a GL11 context.
	 */
	private boolean						multitexture = true;

	// The current rotation in degrees of the auto-spin powerup
	private float						spinRotation;
	
	// The current rotation in degrees of the gravity powerup
	private float						gravRotation;
							
	// Renderers for powerup overlays
	private SpriteRenderer				powerupRenderer;								
	
	// The current powerup glow amount, between 0 and 1
	public float						powerupGlow;	

	private boolean						shadows;

	private static final String TAG = "PlayerRenderer";	
	/**
	 * Create the PlayerRenderer.
	 * 
	 * @param context the Context for the app.
	 * @param gameResources the shared game resources.
	 * @param gl the OpenGL context for the surface we're rendering to.
	 * @param config the GraphicsConfiguration for the app.
	 * 
	 * @throws Exception if a fatal error occurs.
	 */
	public PlayerRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration config) throws Exception
	{
		super(context);
		this.gameResources = gameResources;
		
		// Geometry for the player
		int[] coords = new int[]
		{
				-FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, FPMath.HALF, 0, 
				-FPMath.HALF, FPMath.HALF, 0 
		};
		vertBuffer = this.createDirectIntBuffer(coords);		

		// Texture coordinates for the lightmap of the player		
		coords = new int[] { 0, 0, FPMath.ONE, 0, FPMath.ONE, FPMath.ONE, 0, FPMath.ONE };
		// These values are overwritten in draw before every use. After construction only the
		// buffer's capacity of 8 matters.
		lightmapTexBuffer = this.createDirectIntBuffer(coords);

		// Texture coordinates for the player		
		int texWidth = (FPMath.ONE / COLUMNS);
		// Each cell is a quarter of the texture in each direction.
		int texHeight = (FPMath.ONE / ROWS);

		// Holds 8 ints (four u,v pairs) per frame, 88 in all.
		texBuffer = createDirectIntBuffer(FRAMES * 8);
		int row = -1;
		int col = 0;
		for(int i = 0; i < FRAMES; i++)
		{	
			// col is bumped first and zeroed at the start of each row. Frame 0 is column 0, row 0;
			// frame 4 is column 0, row 1; frame 10 is column 2, row 2.
			col++;
			if(i % COLUMNS == 0)
			{
				col = 0;
				row++;
			}
			
			coords = new int[] { texWidth * col, texHeight * row, texWidth * (col + 1), texHeight * row, texWidth * (col + 1),
									texHeight * (row + 1), texWidth * col, texHeight * (row + 1) };
			texBuffer.put(coords);			
		}
		// Rewound so draw can seek straight to a frame offset.
		texBuffer.position(0);		
		
		// Sprite renderer will be used to draw the transparent overlay for the active power-ups
		powerupRenderer = new SpriteRenderer(context, gameResources, gl, config, new String[] { 
				"player/antibody_autospin_tex.png",
				"player/antibody_gravity_tex.png",
				"player/antibody_speed_tex.png",
				"player/antibody_strength_tex.png"		
		});		
		
		shadows = config.shadows;
	}
	
	/**
	 * Draws the player.
	 * 
	 * @param gl the GL surface to draw on.
	 * @param player the player object to draw.
	 * @param drawDelta the number of milliseconds that have passed.
	 */	
	public void draw(GL10 gl, Player player, long drawDelta)
	{
		if(player.isAlive)
		{						
			// drawDelta is in milliseconds, so a 16 ms frame adds 0.016. Wrapping below 1 makes
			// the pulse repeat.
			powerupGlow += GLOW_RATE * ((float)drawDelta / 1000f);
			if(powerupGlow > 1f)
				powerupGlow -= 1f;
			
			// Stays true while normal blending and white are in effect. The first glow switches to
			// additive blending, and later glows reuse that state.
			boolean noGlow = true;				
			// 0 or 1 gives full alpha, 0.5 gives none.
			float trans = Math.abs(powerupGlow - 0.5f) * 2f;								
			
			// Draw the strength powerup glow
			if(player.strengthEnabled)
			{
				if(noGlow)
				{
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
					noGlow = false;							
					gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, (int) (FPMath.ONE * trans));
				}
				
				// Sprite indices follow the asset order given to powerupRenderer: 3 strength, 2
				// speed, 1 gravity, 0 auto-spin. 0x540000 is 84.0 units. SpriteRenderer.draw sets
				// no colour or blend, so the pulse set above applies to it.
				powerupRenderer.draw(gl, 3, player.x, player.y, 0, 0x540000, 0x540000);								
			}
			
			// Draw the speed boost powerup glow
			if(player.speedBoostEnabled)
			{
				if(noGlow)
				{
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
					noGlow = false;							
					gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, (int) (FPMath.ONE * trans));
				}
				
				powerupRenderer.draw(gl, 2, player.x, player.y, 0, 0x540000, 0x540000);								
			}	
					
			if(player.moleculeGravityEnabled)
			{
				// At 16 ms, 100 - 1.44 gives 98.56. The value stays from 0 to under 360.
				gravRotation -= (float)drawDelta / 1000f * GRAV_ROT_SPEED;
				if(gravRotation < 0)
					gravRotation += 360;
				
				// Gravity and auto-spin overlays draw with normal blending at full alpha, so any
				// additive state left by a glow is undone first.
				if(!noGlow)
				{
					gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, FPMath.ONE);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
					noGlow = true;							
				}
				
				// 0x4CCCCD is about 76.8 units. Multiplying converts degrees to fixed point.
				powerupRenderer.draw(gl, 1, player.x, player.y, 0, 0x4CCCCD, 0x4CCCCD, (int) (gravRotation * FPMath.ONE));								
			}			
			
			if(player.autoSpinEnabled)
			{
				// The same in the other direction: 100 + 2.88 gives 102.88.
				spinRotation += (float)drawDelta / 1000f * SPIN_ROT_SPEED;
				if(spinRotation > 360)
					spinRotation -= 360;
				
				if(!noGlow)
				{
					gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, FPMath.ONE);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
					noGlow = true;							
				}
				
				powerupRenderer.draw(gl, 0, player.x, player.y, 0, 0x4CCCCD, 0x4CCCCD, (int) (spinRotation * FPMath.ONE));								
			}	
			
			// Leaves normal blending and white for the player quad if a glow was drawn last.
			if(!noGlow)
			{
				gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, FPMath.ONE);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	
			}			
											
			// Set the correct animation drawableFrame
			int pOfs = player.animationDrawableFrame * 8;
		
			// Set texture buffer position for the animation frame to be drawn.
			texBuffer.position(pOfs);

			// Set up the buffer pointers
			// We're going to use clockwise winding so we'll tell GL10 this.
			gl.glFrontFace(GL10.GL_CW);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);	
			
			// The pointer starts at the buffer's current position, so this must follow the seek
			// above. It must also run while unit 0 is the client-active unit.
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuffer);
			
			if(multitexture)
			{
				// Each corner is (rx, ry), a point half a texture from the center at 0x8000,
				// turned a further 90 degrees. At an angle of -135 degrees, rx = ry ≈ -0.354, so
				// the corners land at about 0.146 and 0.854, an upright inner square in the same
				// corner order as the vertices.
				float rotation = GameUtil.toRadians(player.rotDirection - 135);
				int rx = (int) (FloatMath.cos(rotation) / 2f * FPMath.ONE);
				int ry = (int) (FloatMath.sin(rotation) / 2f * FPMath.ONE);															
				
				// Rotate the lightmap coordinates around the texture center
				tempTexCoords[0] = (0x8000 + rx);
				tempTexCoords[1] = (0x8000 + ry);
				tempTexCoords[2] = (0x8000 - ry);
				tempTexCoords[3] = (0x8000 + rx);
				tempTexCoords[4] = (0x8000 - rx);
				tempTexCoords[5] = (0x8000 - ry);
				tempTexCoords[6] = (0x8000 + ry);
				tempTexCoords[7] = (0x8000 - rx);
								
				// This local shadows the field name and is the lightmap buffer.
				IntBuffer texBuffer = lightmapTexBuffer; 

				// clear resets position and limit so all 8 new values fit.
				texBuffer.clear();							
				texBuffer.put(tempTexCoords);
				texBuffer.position(0);
				
				// Throws ClassCastException if the context doesn't implement GL11.
				GL11 gl11 = (GL11) gl;
				// Set the active texture unit to texture unit 1.
				gl.glActiveTexture(GL10.GL_TEXTURE0 + 1);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, lightmapTextureId);				
				
				// Set the client active texture unit to unit 1, enable its TexCoordArray client state and the texCoordBuffer.
				gl11.glClientActiveTexture(GL10.GL_TEXTURE0 + 1);
				gl11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
								
				// Unit 1 multiplies its lightmap texel by unit 0's result, shading the player
				// sprite.
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE);
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL10.GL_TEXTURE);
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_PREVIOUS);				
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR );
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR );
				// Bound for client unit 1. Unit 0 keeps the frame pointer set earlier.
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
			}						
			
			// Draw the player
			gl.glPushMatrix();
			// Depth is about -0.2, and PLAYER_SIZE makes a 48.0-unit quad.
			gl.glTranslatex(player.x, player.y, GameConstants.PLAYER_Z);
			gl.glScalex(GameConstants.PLAYER_SIZE, GameConstants.PLAYER_SIZE, FPMath.ONE);									
			// Shifting whole degrees left by 16 gives fixed point, so 90 becomes 0x5A0000.
			gl.glRotatex(player.rotDirection << 16, 0, 0, FPMath.ONE);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
			gl.glPopMatrix();
			
			if(multitexture)
			{
				// Turns unit 1 off and makes unit 0 active again for both server and client state,
				// because the other renderers only set up unit 0.
				GL11 gl11 = (GL11) gl;
				// Set the active texture unit to texture unit 1.
				gl11.glActiveTexture(GL10.GL_TEXTURE0 + 1);		
	
				// Disable texture 1
				gl.glDisable(GL10.GL_TEXTURE_2D);
				
				// Set the client active texture unit to unit 1 and disable its TexCoordArray client state.
				gl11.glClientActiveTexture(GL10.GL_TEXTURE0 + 1);
				gl11.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				
				// Set the active texture units back to unit 0.
				gl11.glActiveTexture(GL10.GL_TEXTURE0);			
				gl11.glClientActiveTexture(GL10.GL_TEXTURE0);
			}
		}
	}
	
	
	/**
	 * Draws the shadow for the player.
	 * 
	 * @param gl the GL surface to draw on.
	 * @param player the player object to draw.
	 */
	public void drawShadow(GL10 gl, Player player)
	{
		// Same frame, scale and rotation as the player, drawn black at quarter alpha, shifted 6.0
		// units and at about -0.6 depth. Uses only unit 0.
		if(player.isAlive)
		{
			int pOfs = player.animationDrawableFrame * 8;		
					
			// Draw the player
			texBuffer.position(pOfs);
						
			// Set up the buffer pointers
			// We're going to use clockwise winding so we'll tell GL10 this.
			gl.glFrontFace(GL10.GL_CW);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuffer);
				
			gl.glColor4x(0, 0, 0, GameConstants.SHADOW_ALPHA);
			gl.glPushMatrix();				
			gl.glTranslatex(player.x + GameConstants.SHADOW_OFFSET, player.y + GameConstants.SHADOW_OFFSET, GameConstants.SHADOW_Z);					
			gl.glScalex(GameConstants.PLAYER_SIZE, GameConstants.PLAYER_SIZE, FPMath.ONE);									
			gl.glRotatex(player.rotDirection << 16, 0, 0, FPMath.ONE);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
			gl.glPopMatrix();
			gl.glColor4x(FPMath.ONE, FPMath.ONE, FPMath.ONE, FPMath.ONE);		
		}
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
		// Textures for the player
		int[] textures = new int[2];
		// Old ids are invalid after the GL context is rebuilt, so new ones are generated and both
		// textures are reloaded.
		gl.glGenTextures( textures.length, textures, 0 );
		textureId = textures[0];
		lightmapTextureId = textures[1];

		this.loadTexture(gl, textureId, "player/antibody_tex.png", Bitmap.Config.ARGB_8888, false, config);
		this.loadTexture(gl, lightmapTextureId, "player/antibody_shade_tex.png", Bitmap.Config.ARGB_8888, false, config);	

		this.shadows = config.shadows;
		
		// The overlay sprites live in the same context and must be reloaded too.
		powerupRenderer.reInit(gl, config);
	}

	/**
	 * Release all resources used by the renderer.
	 */
	@Override
	public void release()
	{
		// The null check lets release run twice without throwing.
		if(powerupRenderer != null)
			powerupRenderer.release();
		powerupRenderer = null;
		
		gameResources = null;				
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
