/*
 * Draws a loading screen: a centered image with a progress frame on top and a fill bar whose width
 * follows the loaded fraction. The constructor sizes every quad from scale2d once. reInit must run
 * before draw to create the three textures, and setProgressSteps must receive a positive count
 * before the bar appears. draw sets its own y-down orthographic projection and restores only that
 * projection afterward, while cleanup deletes the textures.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LoadingRenderer extends BaseRenderer {

	private static final String TAG = "LoadingRenderer";
	private int texId;
	private IntBuffer vertexBuffer;
	private ByteBuffer indexBuffer;
	private IntBuffer texBuffer;
	private int scaledWidth;
	private int scaledHeight;
	/**
	 * Sizes and offsets in unscaled pixels, multiplied by scale2d; the bar offsets are relative to
	 * the loading image's top-left corner.
	 */
	private static final int WIDTH_UNSCALED = 384;
	private static final int HEIGHT_UNSCALED = 256;	

	private static final int PROGRESS_WIDTH_UNSCALED = 170;
	private static final int PROGRESS_HEIGHT_UNSCALED = 25;
	private static final int PROGRESS_X_UNSCALED = 16;
	private static final int PROGRESS_Y_UNSCALED = 100;
	private int progressSteps;
	private IntBuffer progressVertexBuffer;
	private IntBuffer progressTexBuffer;
	private int barTexId;
	private int frameTexId;
	private IntBuffer progressFrameVertBuffer;
	private IntBuffer progressFrameTexBuffer;
	private static final int[] PROGRESS_COLOR = { 254*256, 64*256, 64*256, FIXED_ONE };
	
	public LoadingRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration gConfig) {
		super(context);
		
		// For example, scale2d 1.25 gives a 480x320 image.
		scaledWidth = (int) (gConfig.scale2d * (float) WIDTH_UNSCALED);
		scaledHeight = (int) (gConfig.scale2d * (float) HEIGHT_UNSCALED);
		
		int scaledProgressWidth = (int) (gConfig.scale2d * (float) PROGRESS_WIDTH_UNSCALED);
		int scaledProgressHeight = (int) (gConfig.scale2d * (float) PROGRESS_HEIGHT_UNSCALED);
		
		//loading texture main quad
		
		int[] verts = {
				0, scaledHeight<<16, 0,
				0, 0, 0,
				scaledWidth<<16, 0, 0,
				scaledWidth<<16, scaledHeight<<16, 0,
			};
		
		// Vertices run bottom-left, top-left, top-right, bottom-right. Under the y-down projection
		// in draw, texture t 0 lands on the top edge, so the first bitmap row is shown at the top.
		vertexBuffer = createDirectIntBuffer(verts);
		
		// Two triangles, 0-1-2 and 0-2-3, cover the quad for glDrawElements with byte indices.
		byte[] idxVerts = {
				0, 1, 2,
				0, 2, 3
		};
		
		indexBuffer = createDirectByteBuffer(idxVerts);
		
		int[] texVerts = {
				0, FIXED_ONE,
				0, 0,
				FIXED_ONE, 0,
				FIXED_ONE, FIXED_ONE
		};
		
		texBuffer = createDirectIntBuffer(texVerts);
		
		//progress bar frame texture main quad
		
		int[] progressFrameVertices = {
				0, scaledProgressHeight<<16, 0,
				0, 0, 0,
				scaledProgressWidth<<16, 0, 0,
				scaledProgressWidth<<16, scaledProgressHeight<<16, 0
		};
		
		progressFrameVertBuffer = createDirectIntBuffer(progressFrameVertices);
		
		int[] progressFrameTexCoords = {
				0, FIXED_ONE,
				0, 0,
				FIXED_ONE, 0,
				FIXED_ONE, FIXED_ONE
		};
		
		progressFrameTexBuffer = createDirectIntBuffer(progressFrameTexCoords);
		
		//progress bar texture quad
		
		int[] progressVertices = {
				0, scaledProgressHeight<<16, 0,
				0, 0, 0,
				scaledProgressWidth<<16, 0, 0,
				scaledProgressWidth<<16, scaledProgressHeight<<16, 0
		};
		
		// Kept separate from the frame quad because draw rewrites its right-edge x and s values on
		// each call.
		progressVertexBuffer = createDirectIntBuffer(progressVertices);
		
		int[] progressTexCoords = {
				0, FIXED_ONE,
				0, 0,
				FIXED_ONE, 0,
				FIXED_ONE, FIXED_ONE
		};
		
		progressTexBuffer = createDirectIntBuffer(progressTexCoords);
	}

	public void setProgressSteps(int progressSteps) {
		this.progressSteps = progressSteps;
	}
	
	public void draw(GL10 gl, GraphicsConfiguration gConfig, int progress) {
		int width = gConfig.viewportWidth;
		int height = gConfig.viewportHeight;

		// draw loading screen centered
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Bottom is height and top is 0, so y grows downward like screen pixels.
		gl.glOrthox(0, width << 16, height << 16, 0, 0, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Centers the image; for example, an 800x480 viewport with a 480x320 image translates by
		// (160, 80).
		gl.glTranslatex((width / 2 - scaledWidth / 2) << 16, (height / 2 - scaledHeight / 2) << 16, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		gl.glFrontFace(GL10.GL_CW);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		
		//draw progress frame texture overtop
		int barX = (int) (gConfig.scale2d * (float) PROGRESS_X_UNSCALED);
		// Applied on top of the centering translation, so the bar sits at a fixed place on the
		// image; at scale2d 1.25 that is (20, 125).
		int barY = (int) (gConfig.scale2d * (float) PROGRESS_Y_UNSCALED);
		
		gl.glPushMatrix();
		gl.glTranslatex(barX << 16, barY << 16, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, frameTexId);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, progressFrameTexBuffer);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, progressFrameVertBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		gl.glPopMatrix();
		
		//draw progress bar
		
		if (progressSteps > 0) {
			// A progressSteps of 0 or less skips the bar, which also avoids dividing by zero; for
			// example, progress 3 of 12 gives 0.25.
			float progressPercent = (float)progress / (float)progressSteps;
			
			int progressPercentFixed = (int) (progressPercent * (float) FIXED_ONE);
			
			// Indices 4 and 6 are the s coordinates of the two right-edge vertices, so only the
			// left part of the fill texture is sampled and the fill is cropped rather than
			// squeezed.
			progressTexBuffer.put(4, progressPercentFixed);
			progressTexBuffer.put(6, progressPercentFixed);
			
			int progWidth = (int) (gConfig.scale2d * (float) PROGRESS_WIDTH_UNSCALED);
			int progressWidthFixed = (int) ((float) progWidth * progressPercent * (float) FIXED_ONE);
			
			// Indices 6 and 9 are the x values of the right-edge vertices. At scale2d 1.25 the bar
			// is (int) 212.5 = 212 pixels wide, and 0.25 of it is 53 pixels, or 53 * 65536 in
			// fixed point.
			progressVertexBuffer.put(6, progressWidthFixed);
			progressVertexBuffer.put(9, progressWidthFixed);
					
			gl.glPushMatrix();
			gl.glTranslatex(barX << 16, barY << 16, 0);
			
			//bar color
			gl.glColor4x(65280, 20480, 0, 49152);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, barTexId);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, progressVertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, progressTexBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
			
			// Restores white so later draws are not tinted.
			gl.glColor4x(FIXED_ONE, FIXED_ONE, FIXED_ONE, FIXED_ONE);
			
			gl.glPopMatrix();
		}
		
		// Only the projection is popped; the modelview still holds the loading screen's
		// translation.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
	}
	
	/**
	 * Deletes the three names that reInit created.
	 */
	public void cleanup(GL10 gl) {
		int[] textures = new int[3];
		textures[0] = texId;
		textures[1] = frameTexId;
		textures[2] = barTexId;
		gl.glDeleteTextures(3, textures, 0);
	}

	@Override
	public void loadLevel(GL10 gl, LevelData levelData) throws Exception {
		// no op
	}

	@Override
	public void unloadLevel(GL10 gl) {
		// no op
	}

	@Override
	public void reInit(GL10 gl, GraphicsConfiguration gConfig) {
		// The loading image uses clamping and nearest filtering and is uploaded directly here; the
		// frame and fill go through the inherited loadTexture.
		int[] textures = new int[3];
		gl.glGenTextures(3, textures, 0);
		texId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		Bitmap bitmap = loadBitmap(context, "loading/loading_tex.jpg", Bitmap.Config.RGB_565);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);		
		checkErrors(gl);
		bitmap.recycle();
		
		frameTexId = textures[1];
		
		loadTexture(gl, frameTexId, "loading/progress_bar_tex.png", Bitmap.Config.ARGB_8888, false, gConfig);

		barTexId = textures[2];
		
		loadTexture(gl, barTexId, "loading/progress_bar_fill_tex.png", Bitmap.Config.ARGB_8888, false, gConfig);
	}
	
	@Override
	public void release() {
		vertexBuffer = null;
		indexBuffer = null;
		texBuffer = null;
		progressVertexBuffer = null;
	}
}
