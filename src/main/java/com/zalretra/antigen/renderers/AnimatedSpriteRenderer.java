/*
 * Draws one frame of a sprite sheet as a textured quad using OpenGL ES fixed-point arrays. The
 * constructor packs one unit quad and one texture rectangle per frame into two direct buffers.
 * reInit then creates and uploads the texture, draw picks a frame by its vertex offset, and
 * unloadLevel deletes the texture. draw needs reInit to have run first, because textureId stays -1
 * until then.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.xyzutils.FPMath;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class AnimatedSpriteRenderer extends BaseRenderer {
	
	private static final String TAG = "AnimatedSpriteRenderer";
	
	private IntBuffer vertBuffer;
	private IntBuffer texBuffer;
	private int textureId = -1;
	private GameResources gameResources;
	
	private int columns;
	private int rows;
	
	public String asset;
	public int frames;
	
	public AnimatedSpriteRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration gConfig, String textureAsset, int rows, int columns, int frames) {
		super(context);
		this.gameResources = gameResources;
		this.asset = textureAsset;
		this.frames = frames;
		int[] localVerts = new int[]{
				-FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, -FPMath.HALF, 0, 
				FPMath.HALF, FPMath.HALF, 0, 
				-FPMath.HALF, FPMath.HALF, 0 
				};
		int row = -1;
		int col = 0;
		
		// 65536 is 1.0 in GL_FIXED, so each cell spans 1/rows of the texture height; with 4 rows a
		// cell is 16384 high.
		int rowSize = 65536 / rows;
		int colSize = 65536 / columns;
		
		vertBuffer = createDirectIntBuffer(frames * 12);
		texBuffer = createDirectIntBuffer(frames * 8);
		
		// Frame i lands at row i / columns and column i % columns. With 4 columns, frame 5 is row
		// 1, column 1, so u and v both run from 16384 to 32768.
		for (int i = 0; i < frames; i++) {
			col++;
			if (i % columns == 0) {
				row++;
				col = 0;
			}
			vertBuffer.put(localVerts);
			texBuffer.put(new int[]{
					col * colSize, row * rowSize, 
					(col + 1) * colSize, row * rowSize, 
					(col + 1) * colSize, (row + 1) * rowSize, 
					col * colSize, (row + 1) * rowSize
			});
		}
		
		((Buffer) vertBuffer).position(0);
		((Buffer) texBuffer).position(0);
		
	}
	
	
	/**
	 * Draw the sprite at the supplied position
	 * @param gl GL object for drawing
	 * @param frame Animation frame to draw
	 * @param x x Coordinate
	 * @param y y Coordinate
	 * @param z z Coordinate
	 * @param w width
	 * @param h height
	 */
	public void draw(GL10 gl, int frame, int x, int y, int z, int w, int h) {
		// Only the fan for the requested frame is drawn, starting at vertex frame * 4, so frame
		// must be below frames. Client arrays and texturing are not enabled here.
		gl.glFrontFace(GL10.GL_CW);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuffer);
		gl.glPushMatrix();
		gl.glTranslatex(x, y, z);
		// Stretches the unit quad to w by h; the z factor 65536 is 1.0.
		gl.glScalex(w, h, 65536);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, frame * 4, 4);
		gl.glPopMatrix();
	}
	

	@Override
	public void reInit(GL10 gl, GraphicsConfiguration gConfig) {
		int[] texIds = new int[1];
		gl.glGenTextures(1, texIds, 0);
		textureId = texIds[0];
		// Uploads without mipmaps and with the resolution scaling set in gConfig.
		loadTexture(gl, context, textureId, asset, Bitmap.Config.ARGB_8888, false, gConfig, true);
	}


	@Override
	public void release() {		
		// Drops references only; the GL texture is freed by unloadLevel.
		gameResources = null;
		vertBuffer = null;
		texBuffer = null;
		asset = null;
	}


	@Override
	public void loadLevel(GL10 gl, LevelData levelData) throws Exception {
	}


	@Override
	public void unloadLevel(GL10 gl) {
		// Resetting to -1 makes a second call do nothing.
		if (textureId != -1) {
			int[] texIds = new int[]{textureId};
			gl.glDeleteTextures(1, texIds, 0);
			textureId = -1;
		}		
	}

}
