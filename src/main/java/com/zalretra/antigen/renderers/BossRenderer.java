/*
 * Draws the level's boss and its shadow through an AnimatedSpriteRenderer that is built for each
 * level from the level script's boss texture, as a 4 by 4 sheet of 16 frames. loadLevel must run
 * before reInit or draw, since both use that renderer. unloadLevel deletes its texture and drops
 * it.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.gameobjects.Boss;
import com.zalretra.antigen.gameobjects.Player;

import javax.microedition.khronos.opengles.GL10;

public class BossRenderer extends BaseRenderer {
	
	private static final String TAG = "BossRenderer";

	private AnimatedSpriteRenderer bossRenderer;
	private GameResources gameResources;
	private GraphicsConfiguration gConfig;
	
	public BossRenderer(Context context, GameResources gameResources, GL10 gl,
			GraphicsConfiguration gConfig) throws Exception {
		super(context);

		this.gameResources = gameResources;
		this.gConfig = gConfig;
	}

	@Override
	public void reInit(GL10 gl, GraphicsConfiguration gConfig) {
		bossRenderer.reInit(gl, gConfig);
	}
	
	@Override
	public void loadLevel(GL10 gl, LevelData levelData) throws Exception {
		bossRenderer = new AnimatedSpriteRenderer(context, gameResources, gl, gConfig, levelData.levelScript.getBossTextureAsset(), 4, 4, 16);
	}

	@Override
	public void unloadLevel(GL10 gl) {
		if(bossRenderer != null) {
			bossRenderer.unloadLevel(gl);
			bossRenderer.release();
			bossRenderer = null;
		}
	}
	
	public void draw(GL10 gl, Boss boss, Player player, long delta) {
		if(boss.isAlive) {
			// 60 << 16 is 60.0 in 16.16 fixed point, used as the quad's width and height.
			bossRenderer.draw(gl, boss.animationDrawableFrame, boss.x, boss.y, 0, 60 << 16, 60 << 16);
		}
	}
	
	public void drawShadows(GL10 gl, Boss boss) {
		if(boss.isAlive) {
			// With MODULATE texturing this colour turns the sprite black at SHADOW_ALPHA. The
			// colour is reset to opaque white afterwards so later draws are not tinted.
			gl.glColor4x(0, 0, 0, GameConstants.SHADOW_ALPHA);
			bossRenderer.draw(gl, boss.animationDrawableFrame, boss.x + GameConstants.SHADOW_OFFSET, boss.y + GameConstants.SHADOW_OFFSET, 0, 60 << 16, 60 << 16);
			gl.glColor4x(65536, 65536, 65536, 65536);
		}
	}

	@Override
	public void release() {
		// The sprite renderer is freed by unloadLevel, not here.
		gameResources = null;
	}

}
