/*
 * Draws collectible items as sprites through a SpriteRenderer holding seven textures, one per item
 * type plus a shared glow sprite at index 6. drawShadows draws black offset copies of the items,
 * and draw can lay a pulsing additive glow under each item before drawing the items themselves.
 * reInit forwards to the sprite renderer to recreate its textures.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.gameobjects.GameItem;

import javax.microedition.khronos.opengles.GL10;

public class ItemRenderer extends BaseRenderer {

	private static final String TAG = "ItemRenderer";
	
	private SpriteRenderer spriteRenderer;

    /**
     * Position of the shine texture in the asset array below; item types use the earlier indices.
     */
    private static final int GLOW_INDEX = 6;

    /**
     * Read once from the graphics configuration in the constructor; reInit does not refresh it.
     */
    private boolean fx;

	public ItemRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration graphicsConfiguration) throws Exception {
		super(context);
		
		// Array order is the sprite index: gameItem.type selects the texture, e.g. type 0 selects
		// the vitamin image.
		String[] _itemTextureAssets = new String[] {
				"items/item_vitamin_tex.png",
				"items/item_autospin_tex.png",
				"items/item_gravity_tex.png",
				"items/item_power_tex.png",
				"items/item_speed_tex.png",
				"items/item_freeze_tex.png",
				"items/item_shine_tex.png"
		};
		
		spriteRenderer = new SpriteRenderer(context, gameResources, gl, graphicsConfiguration, _itemTextureAssets);
		
		fx = graphicsConfiguration.fx;
	}

	@Override
	public void loadLevel( GL10 gl, LevelData levelData ) throws Exception {
	}

	@Override
	public void unloadLevel( GL10 gl ) {
	}

	@Override
	public void reInit( GL10 gl, GraphicsConfiguration graphicsConfiguration ) {
		spriteRenderer.reInit(gl, graphicsConfiguration);
	}

	public void drawShadows( GL10 gl, GameItem gameItems[] ) {
		int itemCount = GameUtil.getUsedLength( gameItems );

		// With nothing to draw, the shadow colour is never set and needs no reset.
		if ( itemCount <= 0 ) {
			return;
		}

		SpriteRenderer _spriteRenderer = spriteRenderer;

		gl.glColor4x(0, 0, 0, GameConstants.SHADOW_ALPHA);		
		
		for ( int n = 0; n < itemCount; n++ ) {
			GameItem gameItem = gameItems[n];
			
			// Sizes are in 16.16 fixed point, so 40 * 65536 is 40 units; shadows use ITEM_Z like
			// the items.
			_spriteRenderer.draw(gl, gameItem.type, gameItem.x + GameConstants.SHADOW_OFFSET, gameItem.y + GameConstants.SHADOW_OFFSET, GameConstants.ITEM_Z, 
					40 * 65536, 40 * 65536);
		}
	
		gl.glColor4x(65536, 65536, 65536, 65536);
	}

	public void draw ( GL10 gl, GameItem gameItems[] ) {
		int itemCount = GameUtil.getUsedLength( gameItems );

		if ( itemCount <= 0 ) {
			return;
		}

		SpriteRenderer _spriteRenderer = spriteRenderer;

		// Draw the glow sprites with additive blending.
		if (fx) {
			// Additive blending makes the glow brighten whatever lies behind it instead of
			// covering it.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			
			int drawSize = 50 * 65536;

			for ( int n = 0; n < itemCount; n++ ) {
				GameItem gameItem = gameItems[n];
				// A glow value of 0 or 1 gives full alpha and 0.5 gives none; 0.25 gives 0.5, so
				// the halo pulses.
				float glow = 2 * Math.abs( gameItem.glow - 0.5f );
				
				gl.glColor4x(65536, 65536, 65536, (int)(65536f * glow));
				
				_spriteRenderer.draw(gl, GLOW_INDEX, gameItem.x, gameItem.y, GameConstants.ITEM_Z, drawSize, drawSize);
			}
			
			gl.glColor4x(65536, 65536, 65536, 65536);
			// Restores standard alpha blending and white before the solid item pass.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		// Drawn after the glow so each item sits on top of its halo; the 50-unit glow behind a
		// 40-unit item leaves a visible rim.
		for ( int n = 0; n < itemCount; n++ ) {
			GameItem gameItem = gameItems[n];

			_spriteRenderer.draw(gl, gameItem.type, gameItem.x, gameItem.y, GameConstants.ITEM_Z, 
					40 * 65536, 40 * 65536);
		}
	}

	@Override
	public void release() {
		// The null check lets release run more than once.
		if ( spriteRenderer != null ) {
			spriteRenderer.release();
		}
		
		spriteRenderer = null;
	}
}
