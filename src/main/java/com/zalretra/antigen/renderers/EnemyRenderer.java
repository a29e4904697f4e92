/*
 * Draws the antigen enemies, their drop shadows and their health meters with OpenGL ES 1.x
 * fixed-point client arrays, where 65536 is 1.0. The constructor builds a shared unit quad, a
 * health-meter quad and a table of 16 texture-coordinate frames. loadLevel records the level's
 * texture asset names, and reInit must follow it to create the GL textures that unloadLevel
 * deletes. draw groups enemies by face texture and, when multitexturing, lays a rotated face cell
 * from a second texture unit over each non-boss body. drawShadows groups enemies by body texture
 * instead, and both paths move texBuffer to each enemy's animation frame before drawing it.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.FloatMath;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.xyzutils.FPMath;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class EnemyRenderer extends BaseRenderer {

	private static final String TAG = "EnemyRenderer";
	
	// Face textures are 4 cols wide by 4 rows tall
	private static final int FACE_FRAMES = 16;
	private static final int FACE_COLUMNS = 4;
	private static final int FACE_ROWS = 4;
	/**
	 * 16384 is a quarter of 65536, so each face cell spans 0.25 of the texture on each axis,
	 * matching the 4x4 grid.
	 */
	private static final int FACE_TEX_WIDTH = 16384;
	private static final int FACE_TEX_HEIGHT = 16384;

	// Antigen color texture frame animations are horizontal rows of 4 images at a time
	private static final int FRAMES = 16;
	private static final int COLUMNS = 4;
	private static final int ROWS = 4;	
	
	// Size and offset of the enemy health meter bars
	private static final int ENEMY_METER_WIDTH = 1572864; 
	private static final int ENEMY_METER_HEIGHT = 524288; 
    /**
     * Added to the enemy position in drawHealthMeter, which puts the meter's origin corner 18
     * units along each axis from the enemy centre.
     */
    private static final int ENEMY_METER_X_OFFSET = 1179648;
    private static final int ENEMY_METER_Y_OFFSET = 1179648;
    
    // Glow cycles per second
    private static final int GLOW_RATE = 1;

	// Rotated face texture coordinates, written into the lightmap texture buffer.
    private int[] tempTexCoords = new int[8];

    // Whether or not multitexture is used
    private boolean multitexture = true;
    
	/**
	 * Holds FRAMES * 8 ints, one four-corner coordinate set per animation frame; its position is
	 * moved for each enemy drawn, so the position changes during every draw call.
	 */
	private IntBuffer texBuffer;
	private IntBuffer vertBuffer;
	/**
	 * Texture-unit-1 coordinates; they start as the whole texture and are overwritten for each
	 * non-boss enemy in drawEnemy.
	 */
	private IntBuffer lightmapTexBuffer;
	private IntBuffer meterVertBuffer;
	private IntBuffer meterTexBuffer;

	private String[] antigenTextureAssets;
	private String[] faceTextureAssets;

	/**
	 * -1 while no textures exist; otherwise it holds the fifth generated texture id.
	 */
	private int meterTextureId = -1;
	
	private int[] textureIds;
	private int[] faceTextureIds;

	/**
	 * Phase of the slow-enemies tint animation, kept in [0, 1) by draw.
	 */
	public float powerupGlow;

	private GameResources gameResources;
	
	/**
	 * Builds all fixed-point geometry once; no GL textures are created here.
	 */
	public EnemyRenderer (Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration graphicsConfiguration) throws Exception {
		super(context);
		
		this.gameResources = gameResources;
		
		// Unit quad centred on the origin, in corner order so a triangle fan covers it; callers
		// scale it to enemy size.
		int[] _enemyVertices = new int[] {
				-FPMath.HALF, -FPMath.HALF, 0,
				FPMath.HALF, -FPMath.HALF, 0,
				FPMath.HALF, FPMath.HALF, 0,
				-FPMath.HALF, FPMath.HALF, 0
				};
		 
		vertBuffer = createDirectIntBuffer( _enemyVertices );
		
		int[] faceTextureCoords = new int[] {
        		0, 0,
        		65536, 0,
        		65536, 65536,
        		0, 65536
        		};
		
		lightmapTexBuffer = createDirectIntBuffer( faceTextureCoords );
		
        // The meter follows the 2D scale of the graphics configuration, e.g. a scale of 1.5 gives
        // 36 x 12 units.
        int _enemyMeterWidth = (int) ( ENEMY_METER_WIDTH * graphicsConfiguration.scale2d );
        int _enemyMeterHeight = (int) ( ENEMY_METER_HEIGHT * graphicsConfiguration.scale2d );

    	// The quad starts at its origin corner, so scaling x by the hp fraction in drawHealthMeter
    	// shrinks it toward that edge rather than toward its centre.
    	int[] _enemyMeterVertices = new int[] {
				0, 0, 0,
				_enemyMeterWidth, 0, 0,
				_enemyMeterWidth, _enemyMeterHeight, 0,
				0, _enemyMeterHeight, 0
				};

		meterVertBuffer = createDirectIntBuffer( _enemyMeterVertices );
 
		int[] meterTextureCoords = new int[] {
        		0, 0,
        		65536, 0,
        		65536, 65536,
        		0, 65536
        		};
		
		meterTexBuffer = createDirectIntBuffer( meterTextureCoords );
		
		texBuffer = createDirectIntBuffer( FRAMES * 8 );

		// row starts at -1 and col is bumped before the check, so the first frame of each row
		// resets both: frame n lands at column n % 4, row n / 4, e.g. frame 6 at column 2, row 1.
		int col = 0;
		int row = -1;
		
    	for (int n = 0; n < FRAMES; n++) {
    		col++;
    		
    		if (n % COLUMNS == 0) {
    			row++;
    			col = 0;
    		}
    		
    		// Each cell is 65536 / 4 = 16384 wide, so frame 6 spans s 32768..49152 and t
    		// 16384..32768.
    		int[] _enemyTextureCoords = new int[] {
    				(col + 0) * (65536 / COLUMNS), (row + 0) * (65536 / ROWS),
    				(col + 1) * (65536 / COLUMNS), (row + 0) * (65536 / ROWS),
    				(col + 1) * (65536 / COLUMNS), (row + 1) * (65536 / ROWS),
    				(col + 0) * (65536 / COLUMNS), (row + 1) * (65536 / ROWS),
    		};
    		
    		texBuffer.put( _enemyTextureCoords );
    	}

    	((Buffer) texBuffer).position(0);
	}

	@Override
	public void loadLevel( GL10 gl, LevelData levelData ) throws Exception {
		// Only records asset names; reInit reads them, so this must run before it.
		antigenTextureAssets = levelData.levelScript.getAntigenTextureAssets();
		faceTextureAssets = levelData.levelScript.getAntigenFaceTextureAssets();
	}

	@Override
	public void unloadLevel( GL10 gl ) {
		// Deletes the four body textures and the meter texture together; -1 marks the meter id as
		// gone.
		if ( textureIds != null ) {
			gl.glDeleteTextures( 5, textureIds, 0 );
			textureIds = null;
			meterTextureId = -1;
		}
		if ( faceTextureIds != null ) {
			gl.glDeleteTextures( 2, faceTextureIds, 0 );
			faceTextureIds = null;
		}
	}

	@Override
	public void reInit( GL10 gl, GraphicsConfiguration graphicsConfiguration ) {
		// Entries 0..3 hold the body textures chosen by connectorType 1..4 and entry 4 the health
		// meter, so antigenTextureAssets needs at least four names.
		textureIds = new int[5];
		gl.glGenTextures( 5, textureIds, 0 );

		meterTextureId = textureIds[4];
		
		loadTexture( gl, textureIds[0], antigenTextureAssets[0], Bitmap.Config.ARGB_8888, false, graphicsConfiguration );
		loadTexture( gl, textureIds[1], antigenTextureAssets[1], Bitmap.Config.ARGB_8888, false, graphicsConfiguration );
		loadTexture( gl, textureIds[2], antigenTextureAssets[2], Bitmap.Config.ARGB_8888, false, graphicsConfiguration );
		loadTexture( gl, textureIds[3], antigenTextureAssets[3], Bitmap.Config.ARGB_8888, false, graphicsConfiguration );

		loadTexture( gl, meterTextureId, "hud/enemy_meter_tex.png", Bitmap.Config.ARGB_8888, false, graphicsConfiguration );

		// Faces get their own pair of ids, selected by Enemy.face 0 or 1 in draw.
		faceTextureIds = new int[2];
		gl.glGenTextures( 2, faceTextureIds, 0 );

		loadTexture( gl, faceTextureIds[0], faceTextureAssets[0], Bitmap.Config.ARGB_8888, false, graphicsConfiguration );
		loadTexture( gl, faceTextureIds[1], faceTextureAssets[1], Bitmap.Config.ARGB_8888, false, graphicsConfiguration );

    	}

	public void draw ( GL10 gl, Enemy enemyObjects[], Player player, long drawDelta ) {
        // drawDelta is in milliseconds: with GLOW_RATE 1, a 16 ms frame adds 0.016, and
        // subtracting 1 keeps the phase in [0, 1).
        powerupGlow += ((float)drawDelta / 1000f) * (float)GLOW_RATE;
        if ( powerupGlow > 1f ) {
        	powerupGlow -= 1f;
        }
		
        // If the slow enemies item is enabled, then tint the enemies.
	    if ( player != null && player.slowEnemiesEnabled ) {
	        // animate glow
	        float shine = 0.5f + Math.abs(powerupGlow - 0.5f);
	        // shine falls from 1 at phase 0 to 0.5 at phase 0.5 and rises again, dimming red and
	        // green while blue stays full, so the enemies pulse blue; phase 0.25 gives 0.75.
	        gl.glColor4x((int) (65536f * shine), (int) (65536f * shine), 65536, 65536);
	    }
	    
		gl.glFrontFace(GL10.GL_CW);

		// The unit-0 arrays are set once here; drawEnemy only re-points the texture-coordinate
		// array at each enemy's frame.
		gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, texBuffer );
		gl.glVertexPointer( 3, GL10.GL_FIXED, 0, vertBuffer );
		
		// Organize and minimize texture bindings by drawing by texture
		int enemyLength = GameUtil.getUsedLength( enemyObjects );
		
		// One pass per face texture, so the unit-1 binding changes at most twice per call.
		for ( int faceTexture = 0; faceTexture < 2; faceTexture++ ) {

			// Only activate multitexturing if we need to (only at least one enemy is using
			// the current face texture).
			boolean faceTextureEnabled = false;
			
			// The scan stops at the first match; the drawing loop below also requires isActive.
			for (int n = 0; n < enemyLength; n++ ) {
				if ( enemyObjects[n].face == faceTexture ) {
					faceTextureEnabled = true;
					break;
				}
			}
			
			if ( faceTextureEnabled ) {

				if (multitexture) {
					// Setup multitexture stage for the face textures.
					
					GL11 gl11 = (GL11) gl;
					
					// Unit 1 gets the face texture and its own client coordinate array, which must
					// be client-active when glTexCoordPointer is called below so the pointer
					// attaches to unit 1.
					gl.glActiveTexture( GL10.GL_TEXTURE1 );
					gl.glEnable( GL10.GL_TEXTURE_2D );
					gl.glBindTexture( GL10.GL_TEXTURE_2D, faceTextureIds[ faceTexture ] );

					gl11.glClientActiveTexture( GL10.GL_TEXTURE1 );
					gl11.glEnableClientState( GL11.GL_TEXTURE_COORD_ARRAY );

					// Setup texture stage #1 combiner.
					gl.glTexEnvx(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
					// The combiner multiplies the face texel by the previous stage's result, the
					// tinted body colour, so the face is laid multiplicatively over the body.
					gl.glTexEnvx(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL11.GL_MODULATE);
					gl.glTexEnvx(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_TEXTURE);
					gl.glTexEnvx(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_PREVIOUS);
					gl.glTexEnvx(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
					gl.glTexEnvx(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);

					gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, lightmapTexBuffer );

					// Make stage 0 active and client active again so it gets the first
					// texture coordinates.
					gl11.glActiveTexture( GL10.GL_TEXTURE0 );
					// Both selectors must go back to unit 0, because the glBindTexture and
					// glTexCoordPointer calls in drawEnemy must act on the body stage and not on
					// the face unit.
					gl11.glClientActiveTexture( GL10.GL_TEXTURE0 );
				}

				for ( int n = 0; n < enemyLength; n++ ) {
					Enemy enemy = enemyObjects[n];
					// Each enemy is drawn only in its own face texture's pass, so it is drawn at
					// most once per call.
					if ( enemy.face == faceTexture && enemy.isActive ) {
						drawEnemy( gl, enemy );
					}
				}
			}
		}
		
		// Turns unit 1 off and makes unit 0 both active and client-active, so this method leaves
		// single-texture state on unit 0.
		if ( multitexture ) {
			// Disable multitexturing.
			GL11 gl11 = (GL11) gl;
			gl11.glActiveTexture( GL10.GL_TEXTURE1 );
			gl.glDisable( GL10.GL_TEXTURE_2D );
			gl11.glClientActiveTexture( GL10.GL_TEXTURE1 );
			gl11.glDisableClientState( GL11.GL_TEXTURE_COORD_ARRAY );
			gl11.glActiveTexture( GL10.GL_TEXTURE0 );
			gl11.glClientActiveTexture( GL10.GL_TEXTURE0 );
		}

		// Restores white only if the tint was set above; otherwise the colour from entry is left
		// as it was.
		if ( player != null && player.slowEnemiesEnabled ) {
			gl.glColor4x(65536, 65536, 65536, 65536);
		}		
	}
	
	// Draws a meter per connected enemy, colored from green to red by remaining hp.
	public void drawHealthMeter( GL10 gl, Enemy enemyObjects[] ) {
		int enemyLength = GameUtil.getUsedLength( enemyObjects );
		
		for ( int n = 0; n < enemyLength; n++ ) {
			Enemy enemy = enemyObjects[n];
			
			if ( !enemy.connected ) {
				continue;
			}
			
			// Ratio of remaining to starting hp, where 1 means full health.
			float hpPercent = (float)enemy.hp / (float)enemy.initialHp;

			// Above half, red rises while green stays full: 0.75 gives hpMod 0.5 and colour (0.5,
			// 1, 0), and 0.5 gives yellow. Below half, red is full and green falls: 0.25 gives (1,
			// 0.5, 0).
			if ( hpPercent >= 0.5 ) {
				float hpMod = (float)((hpPercent - 0.5) * 2.0f);

				gl.glColor4x((int) ((1f - hpMod) * 65536f), 65536, 0, 65536);
			}
			else {
				float hpMod = hpPercent * 2.0f;
			
				gl.glColor4x(65536, (int) (hpMod * 65536f), 0, 65536);
			}

		    // Each meter sets its own arrays and texture, so it does not rely on the state left by
		    // draw or drawShadows.
		    gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, meterTexBuffer );
		    gl.glVertexPointer( 3, GL10.GL_FIXED, 0, meterVertBuffer );
		    gl.glBindTexture( GL10.GL_TEXTURE_2D, meterTextureId );

		    gl.glPushMatrix();
		    gl.glTranslatex( enemy.x + ENEMY_METER_X_OFFSET, enemy.y + ENEMY_METER_Y_OFFSET, 0 );

		    // Only x is scaled by the hp fraction; 0.5 halves the bar, which stays anchored at its
		    // origin corner.
		    gl.glScalex( (int)( hpPercent * 65536f ), 65536, 65536 );
		    gl.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 4 );

		    gl.glPopMatrix();
	    
		    // The colour is reset after each meter so nothing drawn later inherits the last
		    // meter's colour.
		    gl.glColor4x(65536, 65536, 65536, 65536);
		}
	}
	
	private void drawEnemy( GL10 gl, Enemy enemy ) {
		((Buffer) texBuffer).position( enemy.animationDrawableFrame * 8 );
		// glTexCoordPointer reads from the buffer's current position, so it is issued again after
		// moving to frame * 8; frame 3 starts at int 24.
		gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, texBuffer );

		// connectorType is 1-based: type 1 uses textureIds[0].
		gl.glBindTexture( GL10.GL_TEXTURE_2D, textureIds[ enemy.connectorType - 1 ] );
		
		if (!enemy.isBossEnemy && multitexture) {
			int faceFrame = enemy.animationFaceFrame;
			
			// With 4 rows and 4 columns, face frame 9 gives row 2 and column 1, for a centre of s
			// = 16384 + 8192 = 24576 and t = 32768 + 8192 = 40960.
			int row = faceFrame / FACE_ROWS;
			int col = faceFrame % FACE_COLUMNS;
			
			int s = col * FACE_TEX_WIDTH + FACE_TEX_WIDTH / 2;
			int t = row * FACE_TEX_HEIGHT + FACE_TEX_HEIGHT / 2;

			// rotation is in degrees; subtracting 135 puts the first corner on the diagonal toward
			// the cell's low s and low t at rotation 0.
			float angle = GameUtil.toRadians(enemy.rotation - 135);
			// cosA and sinA form a vector of length FACE_TEX_WIDTH / 2 = 8192; at rotation 0 both
			// are about -5792.
			int cosA = (int) ((FloatMath.cos(angle) / 2f) * FACE_TEX_WIDTH);
			int sinA = (int) ((FloatMath.sin(angle) / 2f) * FACE_TEX_WIDTH);

			// Each following corner is the previous one turned by 90 degrees, (c, s) to (-s, c),
			// so the four sampled points form a square around the cell centre that rotates as
			// enemy.rotation changes.
			tempTexCoords[0] = s + cosA;
			tempTexCoords[1] = t + sinA;
			tempTexCoords[2] = s - sinA;
			tempTexCoords[3] = t + cosA;
			tempTexCoords[4] = s - cosA;
			tempTexCoords[5] = t - sinA;
			tempTexCoords[6] = s + sinA;
			tempTexCoords[7] = t - cosA;
			
			((Buffer) lightmapTexBuffer).clear();
			// Overwrites the unit-1 coordinates in place; draw registered this buffer as unit 1's
			// array, so glDrawArrays below picks up the new values.
			lightmapTexBuffer.put(tempTexCoords);
			((Buffer) lightmapTexBuffer).position(0);
		}
		else {
			// Boss enemies and single-texture drawing skip the face stage.
			gl.glActiveTexture( GL10.GL_TEXTURE1 );
			gl.glDisable( GL10.GL_TEXTURE_2D );
			gl.glActiveTexture( GL10.GL_TEXTURE0 );
		}

		gl.glPushMatrix();

		// ENEMY_Z is z -0.5.
		gl.glTranslatex( enemy.x, enemy.y, GameConstants.ENEMY_Z );

		// ENEMY_SIZE is 48.0, so the unit quad becomes 48 units across.
		gl.glScalex( GameConstants.ENEMY_SIZE, GameConstants.ENEMY_SIZE, 65536 );

		// Shifting left by 16 turns whole degrees into 16.16 fixed point, e.g. 90 becomes 5898240.
		gl.glRotatex( enemy.rotation << 16, 0, 0, 65536 );
		
	    gl.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 4 );
	    gl.glPopMatrix();

		if (enemy.isBossEnemy || !multitexture) {
			// Re-enable the face stage
			gl.glActiveTexture( GL10.GL_TEXTURE1 );
			gl.glEnable( GL10.GL_TEXTURE_2D );
			gl.glActiveTexture( GL10.GL_TEXTURE0 );
		}
	}

	/**
	 * Draws a black silhouette at SHADOW_ALPHA for every used enemy slot, grouped by body texture
	 * so each of the four textures is bound at most once.
	 */
	public void drawShadows( GL10 gl, Enemy enemyObjects[] ) {
		gl.glFrontFace( GL10.GL_CW );

		gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, texBuffer );
		gl.glVertexPointer( 3, GL10.GL_FIXED, 0, vertBuffer );
		
		gl.glColor4x(0, 0, 0, GameConstants.SHADOW_ALPHA);		

		// Organize and minimize texture bindings by drawing by texture
		int enemyLength = GameUtil.getUsedLength( enemyObjects );
		
		for ( int antigenTexture = 0; antigenTexture < 4; antigenTexture++ ) {

			// Only bind the texture if at least one enemy is using
			// the current antigen texture.
			boolean antigenTextureEnabled = false;
			
			for (int n = 0; n < enemyLength; n++ ) {
				if ( enemyObjects[n].connectorType - 1 == antigenTexture ) {
					antigenTextureEnabled = true;
					break;
				}
			}
			
			if ( antigenTextureEnabled ) {

			    gl.glBindTexture( GL10.GL_TEXTURE_2D, textureIds[antigenTexture] );

				for ( int n = 0; n < enemyLength; n++ ) {
					Enemy enemy = enemyObjects[n];
					if ( enemy.connectorType - 1 == antigenTexture ) {
						drawShadow(gl, enemy);
					}
				}
			}
		}
		
		gl.glColor4x(65536, 65536, 65536, 65536);		
	}
	
	/**
	 * Uses the same transform as drawEnemy, but shifted by SHADOW_OFFSET on both axes and placed
	 * at SHADOW_Z, with no face stage.
	 */
	private void drawShadow(GL10 gl, Enemy enemy) {
		((Buffer) texBuffer).position( enemy.animationDrawableFrame * 8 );
		gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, texBuffer );

		gl.glPushMatrix();

		// Translate to slightly southeast of the enemy
		gl.glTranslatex( enemy.x + GameConstants.SHADOW_OFFSET, enemy.y + GameConstants.SHADOW_OFFSET, GameConstants.SHADOW_Z );

		gl.glScalex( GameConstants.ENEMY_SIZE, GameConstants.ENEMY_SIZE, 65536 );

		gl.glRotatex( enemy.rotation << 16, 0, 0, 65536 );
		
	    gl.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 4 );
	    gl.glPopMatrix();
	}

	@Override
	public void release() {
		gameResources = null;
	}
}
