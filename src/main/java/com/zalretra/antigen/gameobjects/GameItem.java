package com.zalretra.antigen.gameobjects;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameObject;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.World;

/**
 * 
 * Represents a powerup item like auto-spin, or gravity
 *
 */
public class GameItem extends GameObject {
	
	private static final String TAG = "GameItem";
	
	public static final int TYPE_VITAMIN = 0;
	public static final int TYPE_AUTO_SPIN = 1;
	public static final int TYPE_MOLECULE_GRAVITY = 2;
	public static final int TYPE_POWER = 3;
	public static final int TYPE_SPEED_BOOST = 4;
	public static final int TYPE_FREEZE = 5;
	
	/**
	 * Half size of an item.
	 */
	public static final int HALF_ITEM_SIZE = 20 << 16;
	/**
	 * 40 px across in 16.16.
	 */
	public static final int ITEM_SIZE = HALF_ITEM_SIZE * 2;
	
	public int type;
	public float glow;
	
	protected GameResources gameResources;
	
	private boolean fast;
	
	/**
	 * Item moves slowly.
	 */
	private static final int X_MOVEMENT_SPEED = 30 << 16;
	
	/**
	 * Item moves fast.
	 */
	private static final int FAST_X_MOVEMENT_SPEED = 120 << 16;
	
	private static final int GLOW_RATE = 1;
	
	/**
	 * Initialize an item.
	 * @param x in world coords
	 * @param y in world coords
	 * @param type of item
	 * @param fast if true, item moves toward left quickly, otherwise slowly.
	 * @param gameResources game resources
	 */
	public GameItem(int x, int y, int type, boolean fast, GameResources gameResources) {
		super();
		
		// The shared counter is pre-incremented, so each item takes a value the counter has not
		// yet handed out.
		this.id = ++GameObject.nextId;
		this.x = x;
		this.y = y;
		this.type = type;
		this.gameResources = gameResources;
		this.fast = fast;
		
		this.isActive = true;
	}

	@Override
	public void restartSound() {
		
	}
	
	@Override
	public void update(World world) {
		float tickFraction = world.tickDelta / 1000.0f;
		// The pickup radius is 1.1 × 40 px = 44 px. It is checked before moving, and a picked-up
		// item does not move this tick.
		if(distanceTo(world.thisPlayer.x, world.thisPlayer.y) < (int)(ITEM_SIZE * 1.1f)) {
			this.isActive = false;
			this.collide(world.thisPlayer, world);
		} else {
			int speed = fast ? FAST_X_MOVEMENT_SPEED : X_MOVEMENT_SPEED;
			
			// Slow items move 30 px/s and fast items 120 px/s. For example, a 16 ms tick moves a
			// slow item 31457 units, about 0.48 px.
			int targetMovementAmount = (int) (speed * tickFraction);
			x -= targetMovementAmount;
			
			// Unlike enemies, an item is dropped as soon as its x crosses leftx.
			if(x < world.leftx)
				isActive = false;
			else {
				// glow wraps once per second and stays within 0..1.
				glow += GLOW_RATE * tickFraction;
				if(glow > 1.0f)
					glow -= 1.0f;
			}
		}
	}
	
	/**
	 * Determine the correct complementary powerup for two powerups and return its type ID.
	 * 
	 * @param type type of powerup.
	 * 
	 * @return ID of the correct complementary powerup for the given powerup type.
	 */
	public static int getComplimentaryPowerupType(int type) {
		// Returns -1 for vitamin, power and unknown types, so callers must handle -1.
		int complimentaryType = -1;
		
		if(type == GameItem.TYPE_AUTO_SPIN) {
			complimentaryType = GameItem.TYPE_MOLECULE_GRAVITY;
		} else if(type == GameItem.TYPE_MOLECULE_GRAVITY) {
			complimentaryType = GameItem.TYPE_AUTO_SPIN;
		} else if(type == GameItem.TYPE_SPEED_BOOST) {
			complimentaryType = GameItem.TYPE_FREEZE;
		} else if(type == GameItem.TYPE_FREEZE) {
			complimentaryType = GameItem.TYPE_SPEED_BOOST;
		}
		
		return complimentaryType;
	}

	/**
	 * Simulate the player having picked up the item.
	 * 
	 * @param player
	 * @param world
	 */
	private void collide(Player player, World world) {
		this.isActive = false;
		player.itemPickupCount ++;
		
		gameResources.soundManager.playSound(GameConstants.SOUND_ITEM_PICKUP);
		gameResources.vibrationManager.itemPickup();
		
		// Every timed powerup gets the same 18000 duration. Vitamin updates no world counter, and
		// an unknown type only counts the pickup and plays feedback.
		if(type == TYPE_VITAMIN)
			player.onVitaminPickup(world);
		else if(type == TYPE_AUTO_SPIN) {
			player.autoSpin(GameConstants.POWER_UP_TIME);
			world.autospins ++;
		} else if(type == TYPE_SPEED_BOOST) {
			player.speedBoost(GameConstants.POWER_UP_TIME);
			world.speeds ++;
		} else if(type == TYPE_FREEZE) {
			player.freeze(GameConstants.POWER_UP_TIME);
			world.freezes++;
		} else if(type == TYPE_POWER) {
			player.power(GameConstants.POWER_UP_TIME);
			world.powers++;
		}else if(type == TYPE_MOLECULE_GRAVITY) {
			player.moleculeGravity(GameConstants.POWER_UP_TIME);
			world.gravities++;
		}
		
	}

	@Override
	public void release() {
		gameResources = null;
	}

}
