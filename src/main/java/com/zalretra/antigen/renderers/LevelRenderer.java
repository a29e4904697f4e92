/*
 * Draws the scrolling level backdrop as a full-viewport textured quad, plus a narrow strip along
 * the left edge from a separate texture. The constructor builds the fixed-point geometry once.
 * loadLevel only records the two asset names, and reInit must follow it to create the GL textures:
 * two separate layers when parallax scrolling is on, or one pre-composed bitmap when it is off.
 * Each frame, draw advances the pulse, hurt and scroll animations and may tint everything by a
 * fade value, which drawDamageArea then reuses, so drawDamageArea belongs after draw. unloadLevel
 * frees the textures and release drops the buffer references.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.World;
import com.zalretra.antigen.gameobjects.Player;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LevelRenderer extends BaseRenderer {

	@SuppressWarnings("unused")
	private static final String TAG = "LevelRenderer";
	
	private static final boolean PULSE_ENABLED = true;
	private static final float PULSE_INTENSITY = 0.01f; //a debugging convenience (change this to 0.1 or so to see it plainly)
	
	/**
	 * -1 marks a texture name that is not yet created or is already deleted; unloadLevel checks
	 * for it before deleting.
	 */
	private int backTextureId = -1;
	private int frontTextureId = -1;
	private IntBuffer verts;
	private IntBuffer frontTex;
	/**
	 * Kept as plain arrays so scroll can shift the S coordinates each frame and copy them back
	 * into the matching direct buffer; backTexCoords works the same way.
	 */
	private int[] frontTexCoords;
	private int[] backTexCoords;
	private IntBuffer backTex;
	private ShortBuffer indices;
	private IntBuffer damageAreaTex;
	private int damageAreaTextureId = -1;
	private IntBuffer damageAreaVerts;
	private GameResources gameResources;
	private GraphicsConfiguration gConfig;

	public LevelRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration gConfig) throws Exception {
		super(context);
		
		this.gameResources = gameResources;
		this.gConfig = gConfig;
		initGeometry(gConfig);
	}
	
	private void initGeometry(GraphicsConfiguration gConfig) {
		
		// Corners in 16.16 fixed point (pixel << 16), in the order the index buffer walks them as
		// a triangle fan; for example, a 480-pixel-wide viewport gives x = 480 << 16 = 31457280.
		int[] mainVerts = {
				0, 0, 0,
                gConfig.viewportWidth<<16, 0, 0,
                gConfig.viewportWidth<<16, gConfig.viewportHeight<<16, 0,
                0, gConfig.viewportHeight<<16, 0
		};
		verts = createDirectIntBuffer(mainVerts);
	
		frontTexCoords = new int[] { 0, 0,
				FIXED_ONE, 0,
				FIXED_ONE, FIXED_ONE,
				0, FIXED_ONE};

		backTexCoords = new int[] { 0, 0,
				FIXED_ONE, 0,
				FIXED_ONE, FIXED_ONE,
				0, FIXED_ONE};

		frontTex = createDirectIntBuffer(frontTexCoords);
		backTex = createDirectIntBuffer(backTexCoords);
		
		// These four indices draw each quad as a GL_TRIANGLE_FAN, and the damage strip shares
		// them.
		short indexBuf[] = { 0, 1, 2, 3 };
		
		indices = createDirectShortBuffer(indexBuf);

		int[] damageAreaTexCoords = { 0, 0,
				FIXED_ONE, 0,
				FIXED_ONE, FIXED_ONE,
				0, FIXED_ONE };
		
		damageAreaTex = createDirectIntBuffer(damageAreaTexCoords);

		// A strip 16 scaled pixels wide and the full viewport tall at the left edge; with scale2d
		// 1.5 its width is 24 pixels.
		int[] damageAreaVertCoords = {
				0, 0, 0,
                (int) (FIXED_ONE * 16.0f * gConfig.scale2d), 0, 0,
                (int) (FIXED_ONE * 16.0f * gConfig.scale2d), gConfig.viewportHeight<<16, 0,
                0, gConfig.viewportHeight<<16, 0
		};
		
		damageAreaVerts = createDirectIntBuffer(damageAreaVertCoords);
	}
	
	@Override
	public void loadLevel(GL10 gl, LevelData levelData) throws Exception {
		// Only remembers the asset names; no GL work happens until reInit, which must run after
		// this call.
		backTexAsset = levelData.levelScript.getLevelBackTextureAsset();
		frontTexAsset = levelData.levelScript.getLevelFrontTextureAsset();
	}

	@Override
	public void reInit(GL10 gl, GraphicsConfiguration gConfig) {
		
		this.gConfig = gConfig;
		
		// Three names: the back layer, the front (or pre-composed) layer, and the damage strip.
		int[] textures = new int[3];
		gl.glGenTextures(3, textures, 0);
		backTextureId = textures[0];
		frontTextureId = textures[1];

		boolean smallMode = gConfig.smallScreenMode;

		// With parallax, the opaque back layer and the alpha-carrying front layer are uploaded
		// separately so they can scroll at different speeds; otherwise both are merged into
		// frontTextureId and backTextureId receives no image.
		if (gConfig.parallaxScrolling) {
		
			loadTexture(gl, context, backTextureId, backTexAsset, Bitmap.Config.RGB_565, gConfig, smallMode);
			loadTexture(gl, context, frontTextureId, frontTexAsset, Bitmap.Config.ARGB_8888, gConfig, smallMode);
		}
		else {
			loadBlendedTexture(gl, context, frontTextureId, backTexAsset, frontTexAsset, gConfig, smallMode);
		}
		
		damageAreaTextureId = textures[2];
		loadTexture(gl, context, damageAreaTextureId, "hud/damage_area_tex.png", Bitmap.Config.ARGB_8888, gConfig, smallMode);		
	}

	@Override
	public void unloadLevel(GL10 gl) {
		int[] textureIds = new int[1];
		// Each name is reset to -1 after deletion, so a second call does not delete it again.
		if (backTextureId != -1) {
			textureIds[0] = backTextureId;
			gl.glDeleteTextures(1, textureIds, 0);
			backTextureId = -1;
		}
		
		if (frontTextureId != -1) {
			textureIds[0] = frontTextureId;
			gl.glDeleteTextures(1, textureIds, 0);
			frontTextureId = -1;
		}
		
		if (damageAreaTextureId != -1) {
			textureIds[0] = damageAreaTextureId;
			gl.glDeleteTextures(1, textureIds, 0);
			damageAreaTextureId = -1;
		}
	}

	/**
	 * Fade value in fixed point, set by draw and reused by drawDamageArea while colorChanged is
	 * true.
	 */
	private int colorAnim = 0;
	private boolean colorChanged = false;
	/**
	 * Phase of the slow pulse, wrapped back below 1 after each cycle; hurtAnimation plays the same
	 * role for the faster damage throb.
	 */
	private float pulseAnimation = 0;
	private float hurtAnimation = 0;
	
	public void draw(GL10 gl, World world, long elapsed) {
		
		Player player = world.thisPlayer;

		// A partly faded world tints the backdrop by bgOpacity; for example, bgOpacity 0.5 gives
		// colorAnim = 0.5 * FIXED_ONE on all four channels.
		if (world.bgOpacity < 1.0f) {
			colorAnim = (int) (world.bgOpacity * (float) FIXED_ONE);
			gl.glColor4x(colorAnim, colorAnim, colorAnim, colorAnim);
			colorChanged = true;
		}
		else {
			// With no active player the backdrop is not drawn at all, and colorChanged keeps its
			// value from the previous frame.
			if (player == null || !player.isActive)
				return;
			
			if (!player.isAlive && player.isActive) {
				// A dying player darkens the backdrop as deathAnimation grows; the tint is zero
				// when deathAnimation is 1.
				colorAnim = (int) ((1.0f - player.deathAnimation) * (float) FIXED_ONE); 
				gl.glColor4x(colorAnim, colorAnim, colorAnim, colorAnim);
				colorChanged = true;
			}
			else
				colorChanged = false;
		}

		//the pulse animation speeds up when the player is damaged
		float pulseSpeedMultiplier = (player != null ? 1.25f - ((float) player.hp / player.maxHp) : 0.0f);

		// animate and draw
		if (PULSE_ENABLED ) {
			// At full health the multiplier is 0.25 and at zero health it is 1.25, so with elapsed
			// 16 the phase advances by 0.004 or 0.02. With no player the multiplier is 0 and the
			// pulse freezes.
			if (!world.isPaused) {
				pulseAnimation += ((float) elapsed * pulseSpeedMultiplier) / 1000.0f;

				// Subtracting 1 wraps the phase instead of resetting it, which keeps the overshoot
				// and avoids a visible hitch.
				if (pulseAnimation > 1.0)
					pulseAnimation -= 1.0;
			}
		}

		// 1 - |phase - 0.5| * 2 is a triangle wave that is 0 at phase 0 and 1 and peaks at 1 at
		// phase 0.5, so this scale swings between 1.0 and 1.01.
		float extraScaleFront = PULSE_ENABLED ? (PULSE_INTENSITY * (1.0f - Math
				.abs(pulseAnimation - 0.5f) * 2.0f))
				+ 1.0f
				: 1.0f;
		// Uses twice the intensity, so this scale swings between 1.0 and 1.02.
		float extraScaleBack =PULSE_ENABLED ? (PULSE_INTENSITY * 2 * (1.0f - Math
				.abs(pulseAnimation - 0.5f) * 2.0f))
				+ 1.0f
				: 1.0f;

		if (player != null && player.showDamage) {
			if (!world.isPaused) {
				// The throb phase advances at 10 times the rate of a pulse whose multiplier is 1.
				hurtAnimation += (10 * (float) elapsed) / 1000.0f;
			
				if (hurtAnimation > 1.0)
					hurtAnimation -= 1.0;
			}

			// Adds showDamageIntensity times the same triangle wave to each scale, doubled for the
			// second scale.
			extraScaleFront += player.showDamageIntensity
					* (1.0f - Math.abs(hurtAnimation - 0.5f) * 2.0f);
			extraScaleBack += player.showDamageIntensity * 2
					* (1.0f - Math.abs(hurtAnimation - 0.5f) * 2.0f);
		}
		else
			hurtAnimation = 0.0f;
		
		if (gConfig.parallaxScrolling) {
			
			// The back layer is drawn opaque, so blending is off for it; it is turned back on for
			// the front layer, whose alpha lets the back show through.
			gl.glDisable(GL10.GL_BLEND);
			
			// The back scrolls by elapsed and the front by 2 * elapsed, so the front layer moves
			// twice as fast; that difference is the parallax.
			if (!world.isPaused)
				scroll(backTexCoords, backTex, elapsed);
			
			// draw level background texture
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// Scaling about the origin grows the quad right and down, so shifting back by half the
			// growth keeps it roughly centered. For example, width 480 at scale 1.01 gives (int)
			// 4.8 = 4 pixels, shifted left by 2. The cast truncates before the conversion to fixed
			// point, so the offset is always whole pixels.
			int translateY = (int) ((float) gConfig.viewportHeight * (extraScaleFront - 1.0f)) * 65536;
			int translateX = (int) ((float) gConfig.viewportWidth * (extraScaleFront - 1.0f)) * 65536;
			gl.glTranslatex(-translateX / 2, -translateY / 2, GameConstants.BACKGROUND_Z);
			// A z scale of 0 flattens the quad onto the translated BACKGROUND_Z depth.
			gl.glScalex((int) (extraScaleFront * 65536.0f),
					(int) (extraScaleFront * 65536.0f), 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, backTextureId);
			gl.glFrontFace(GL10.GL_CW);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, backTex);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, verts);
			gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_SHORT,
					indices);
			gl.glPopMatrix();
			
			// draw level foreground texture
			if (!world.isPaused)
				scroll(frontTexCoords, frontTex, 2 * elapsed);

			gl.glPushMatrix();
			gl.glLoadIdentity();
			translateY = (int) ((float) gConfig.viewportHeight * (extraScaleBack - 1.0f)) * 65536;
			translateX = (int) ((float) gConfig.viewportWidth * (extraScaleBack - 1.0f)) * 65536;
			gl.glTranslatex(-translateX / 2, -translateY / 2, GameConstants.BACKGROUND_Z);
			gl.glScalex((int) (extraScaleBack * 65536.0f),
					(int) (extraScaleBack * 65536.0f), 0);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, frontTextureId);
			// The vertex pointer set for the back layer is still bound and is reused here.
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, frontTex);
			gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_SHORT,
					indices);
			gl.glPopMatrix();
		}
		else {
			// Background texture and foreground texture are already blended (pre-composed)
			gl.glDisable(GL10.GL_BLEND);
			
			// The merged texture scrolls at 1.5 times elapsed, between the speeds of the two
			// parallax layers.
			if (!world.isPaused)
				scroll(frontTexCoords, frontTex, (long) (1.5f * elapsed));
			
			gl.glPushMatrix();
			gl.glLoadIdentity();
			int translateY = (int) ((float) gConfig.viewportHeight * (extraScaleBack - 1.0f)) * 65536;
			int translateX = (int) ((float) gConfig.viewportWidth * (extraScaleBack - 1.0f)) * 65536;
			gl.glTranslatex(-translateX / 2, -translateY / 2, GameConstants.BACKGROUND_Z);
			gl.glScalex((int) (extraScaleBack * 65536.0f),
					(int) (extraScaleBack * 65536.0f), 0);
			gl.glFrontFace(GL10.GL_CW);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, verts);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, frontTextureId);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, frontTex);
			gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_SHORT,
					indices);
			gl.glPopMatrix();
			// Blending is turned back on afterward, matching the state the parallax branch leaves.
			gl.glEnable(GL10.GL_BLEND);
		}

		// Restores white so later draws are not tinted by the fade.
		if (colorChanged)
			gl.glColor4x(FIXED_ONE, FIXED_ONE, FIXED_ONE, FIXED_ONE);
	}

	/**
	 * Must follow draw in the same frame: it reuses colorAnim and colorChanged as draw left them,
	 * so the strip fades along with the backdrop.
	 */
	public void drawDamageArea(GL10 gl, World world) {
		
		if (colorChanged)
			gl.glColor4x(colorAnim, colorAnim, colorAnim, colorAnim);
		
		gl.glFrontFace(GL10.GL_CW);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, damageAreaTextureId);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, damageAreaVerts);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, damageAreaTex);
		gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_SHORT,
				indices);
		
		if (colorChanged)
			gl.glColor4x(FIXED_ONE, FIXED_ONE, FIXED_ONE, FIXED_ONE);
	}
	
	/**
	 * Shifts the S coordinate of all four vertices by elapsed fixed-point units, where 65536 is
	 * one full texture width, then copies the array into the direct buffer that GL reads.
	 */
	private void scroll(int[] texCoords, IntBuffer textureBuffer, long elapsed) {
		texCoords[0] += elapsed;
		texCoords[2] += elapsed;
		texCoords[4] += elapsed;
		texCoords[6] += elapsed;

		// Left-edge coordinates wrap past 65536 and right-edge ones past 131072, each pulled back
		// by one texture width. This keeps the values bounded, and the GL_REPEAT wrapping set in
		// loadTexture makes the jump invisible.
		if (texCoords[0] > 65536)
			texCoords[0] -= 65536;

		if (texCoords[2] > 131072)
			texCoords[2] -= 65536;

		if (texCoords[4] > 131072)
			texCoords[4] -= 65536;

		if (texCoords[6] > 65536)
			texCoords[6] -= 65536;

		// Rewinding to position 0 after put is needed because GL reads the buffer from its current
		// position.
		textureBuffer.clear();
		textureBuffer.put(texCoords);
		textureBuffer.position(0);
	}
	
	/**
	 * Uploads one asset into texId with repeat wrapping, which the scrolling relies on. With
	 * scaleDownHalf both dimensions are halved, for example 512x256 to 256x128, and the full-size
	 * bitmap is recycled at once.
	 */
	private static void loadTexture(GL10 gl, Context context, int texId, String asset, Bitmap.Config config, GraphicsConfiguration gConfig, boolean scaleDownHalf) {
		
		int filterConfig = gConfig.textureFilter;

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		// GL_REPLACE takes the fragment color from the texture instead of modulating it by the
		// current color.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, (float) GL10.GL_REPLACE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		// filter setting 0 selects nearest filtering
		if (filterConfig == 0)
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		else
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		Bitmap bitmap;
		if (scaleDownHalf) {
			Bitmap temp = loadBitmap(context, asset, config);			
			bitmap = Bitmap.createScaledBitmap(temp, temp.getWidth()/2, temp.getHeight()/2, true);
			temp.recycle();
		}
		else
			bitmap = loadBitmap(context, asset, config);
				
		if (filterConfig == 0)
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		else
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		
		// The bitmap is recycled once texImage2D has copied its pixels into GL.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);		
		checkErrors(gl);
		bitmap.recycle();
	}
	
	/**
	 * Composites the front asset over the back asset on the CPU, so one texture can stand in for
	 * both layers when parallax is off; it uses the same wrapping and filter rules as loadTexture.
	 */
	private static void loadBlendedTexture(GL10 gl, Context context, int texId, String backAsset, String frontAsset, GraphicsConfiguration gConfig, boolean scaleDownHalf) {
		
		int filterConfig = gConfig.textureFilter;
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, (float) GL10.GL_REPLACE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		// filter setting 0 selects nearest filtering
		if (filterConfig == 0)
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		else
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		Bitmap bitmap;
		if (scaleDownHalf) {
			Bitmap temp1 = loadBitmap(context, backAsset, Bitmap.Config.RGB_565);
			// Small-screen mode scales both assets to a fixed 256x128 whatever their source size,
			// so the front lines up with the back when drawn at (0, 0).
			Bitmap temp2 = Bitmap.createScaledBitmap(temp1, 256, 128, true);
			// copy with isMutable true gives a bitmap that a Canvas can draw into.
			bitmap = temp2.copy(Bitmap.Config.RGB_565, true);
			temp2.recycle();
			temp1.recycle();
			temp1 = loadBitmap(context, frontAsset, Bitmap.Config.ARGB_8888);
			temp2 = Bitmap.createScaledBitmap(temp1, 256, 128, true);
			temp1.recycle();
			Canvas canvas = new Canvas(bitmap);
			// A null Paint draws with default settings, so the front's alpha channel blends it
			// over the opaque back.
			canvas.drawBitmap(temp2, 0, 0, null);
			temp2.recycle();
		}
		else {
			Bitmap back = loadBitmap(context, backAsset, Bitmap.Config.RGB_565);
			Bitmap front = loadBitmap(context, frontAsset, Bitmap.Config.ARGB_8888);
	
			// At full size the front is drawn at (0, 0) unscaled, so it covers the back exactly
			// only when both assets share the same dimensions.
			bitmap = back.copy(Bitmap.Config.RGB_565, true);
			back.recycle();
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(front, 0, 0, null);
			front.recycle();
		}
				
		if (filterConfig == 0)
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		else
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);		
		checkErrors(gl);
		bitmap.recycle();
	}
	
	/**
	 * Asset paths recorded by loadLevel and read by reInit.
	 */
	private String backTexAsset;
	private String frontTexAsset;

	@Override
	public void release() {
		gameResources = null;
		gConfig = null;
		verts = null;
		frontTex = null;
		frontTexCoords = null;
		backTex = null;
		backTexCoords = null;
		indices = null;
		damageAreaTex = null;
		damageAreaVerts = null;
	}

}
