/*
 * A scripted tutorial that drives the local player by swapping in a HumanInputSource whose fields
 * it sets directly. init saves the player's starting position. Each update counts nextStepTimeLeft
 * down by the world tick delta. When it reaches zero, step advances one numbered stage, which may
 * rewrite a floating text prop, move the player, or add enemies, molecules and items to the world.
 * isFinished turns true after the last stage or after release.
 */
package com.zalretra.antigen;

import android.util.Log;

import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.GameItem;
import com.zalretra.antigen.gameobjects.Molecule;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.antigen.gameobjects.Prop;

public class DemoActionSequence extends ActionSequence {
	
	private static final String TAG = "DemoActionSequence";
	
	private HumanInputSource inputSource;
	private Enemy enemy;
	private int initialPlayerX;
	private int initialPlayerY;
	private Prop prop;
	private boolean finished;
	/**
	 * Milliseconds left before the next stage. It starts at zero, so the very first update runs
	 * stage 1 at once.
	 */
	private int nextStepTimeLeft = 0;
	/**
	 * Incremented before dispatch, so the first call handles stage 1 and the counter holds the
	 * stage just run.
	 */
	private int step = 0;
	private GameResources gameResources;
	
	public DemoActionSequence(GameResources gameResources) {
		this.gameResources = gameResources;
		inputSource = new HumanInputSource();
	}
	
	@Override
	public void init(GameThread gameThread, World world) {
		world.thisPlayer.inputSource = inputSource;
		initialPlayerX = world.thisPlayer.x;
		initialPlayerY = world.thisPlayer.y;
		finished = false;
	}

	@Override
	public void update(GameThread gameThread, World world) {
		// Zero only before the first stage, because step always leaves a positive delay when it
		// returns.
		if (nextStepTimeLeft == 0) {
			step(world);
		} else {
			nextStepTimeLeft -= world.tickDelta;
			// Any overshoot past zero is dropped by the clamp, so at most one stage runs per
			// update.
			if (nextStepTimeLeft <= 0) {
				nextStepTimeLeft = 0;
				step(world);
			}
		}
	}

	private void step(World world) {
		step ++;
		Player player = world.thisPlayer;
		
		// Positions and speeds are fixed point values (16 fractional bits)
		if (step == 1) {
			// 3932160 is 60 << 16, which places the prop 60 units above the player.
			prop = new Prop(player.x, player.y - 3932160, "Welcome to Antigen.".toCharArray(), gameResources);
			Log.d(TAG, "Prop is at " + (prop.x >> 16) + "," + (prop.y >> 16));
			prop.isAnimated = false;
			prop.expires = false;
			
			GameUtil.addToArray(world.props, prop);
		} else if (step == 2) {
			prop.text = "You control this blue Antibody.".toCharArray();
		} else if (step == 3) {
			prop.text = "Use the joystick to move around.".toCharArray();
			nextStepTimeLeft = 1000;
		} else if (step == 4) {
			// Holds the joystick at direction 0 for 2000 ms, then at 180 for 2000 ms. Stage 6
			// releases it and snaps the player back to the saved start.
			inputSource.isJoystickTouched = true;
			inputSource.controlDir = 0;
			inputSource.controlVelocity = 2;
			nextStepTimeLeft = 2000;
		} else if (step == 5) {
			inputSource.controlDir = 180;
			inputSource.controlVelocity = 2;
			nextStepTimeLeft = 2000;
		} else if (step == 6) {
			inputSource.controlDir = 0;
			inputSource.controlVelocity = 0;
			player.x = initialPlayerX;
			player.y = initialPlayerY;
			
			inputSource.isJoystickTouched = false;
			
			prop.text = "Rotate using the scrollball or buttons".toCharArray();
			nextStepTimeLeft = 1000;
		} else if (step == 7) {
			// Increments a press counter rather than setting a flag; stage 8 does the same on the
			// right counter.
			inputSource.leftPressed ++;
			nextStepTimeLeft = 2000;
		} else if (step == 8) {
			inputSource.rightPressed++;
			nextStepTimeLeft = 2000;
		} else if (step == 9) {
			prop.text = "This is an Antigen.".toCharArray();
			
			// Division binds tighter than the shift, so hp 240 gives 48 << 16. This enemy starts
			// 60 units left of the start position.
			enemy = new Enemy(player.hp / 5 << 16, 
					initialPlayerX - 3932160, 
					initialPlayerY, 1, 0, 
					1966080, 
					0, gameResources);
			prop.x = enemy.x;
			prop.y = enemy.y - 3932160;
			
			nextStepTimeLeft = 2000;
			GameUtil.addToArray(world.enemies, enemy);
		}  else if (step == 10) {
			prop.text = "Antigens are bad.".toCharArray();
			prop.x = initialPlayerX;
			prop.y = initialPlayerY - 3932160;
			nextStepTimeLeft = 2000;
		} else if (step == 11) {
			prop.text = "If the antigen reaches the far left side...".toCharArray();
			nextStepTimeLeft = 2000;
		} else if (step == 12) {
			prop.text = "You will get hurt.".toCharArray();
			nextStepTimeLeft = 4000;
		} else if (step == 13) {
			prop.text = "To kill an antigen...".toCharArray();
			
			// 9830400 is 150 << 16, so this enemy starts 150 units to the right of the start.
			enemy = new Enemy(player.hp / 5 << 16, 
					initialPlayerX + 9830400, 
					initialPlayerY, 1, 0, 
					1310720, 
					90, gameResources);
			
			
			nextStepTimeLeft = 3000;
			GameUtil.addToArray(world.enemies, enemy);
		} else if (step == 14) {
			prop.text = "Rotate to match its connector.".toCharArray();
			inputSource.rightPressed++;
			
			nextStepTimeLeft = 2000;
		} else if (step == 15) {
			prop.text = "Antigens leave shiny molecules behind.".toCharArray();
			Molecule m = world.getMoleculeFromPool();
			// The two molecules sit 150 and 100 units right of the start (6553600 is 100 << 16).
			m.init(initialPlayerX + 9830400, initialPlayerY,
					initialPlayerX + 9830400, initialPlayerY,
					gameResources);
			world.molecules.addToArray(m);
			
			m = world.getMoleculeFromPool();
			m.init(initialPlayerX + 6553600, initialPlayerY,
					initialPlayerX + 6553600, initialPlayerY,
					gameResources);
			world.molecules.addToArray(m);
			
			nextStepTimeLeft = 2000;
		} else if (step == 16) {
			prop.text = "Molecules multiply your score.".toCharArray();
			nextStepTimeLeft = 2000;
		} else if (step == 17) {
			prop.text = "Keep the clock running to combo.".toCharArray();
			nextStepTimeLeft = 3000;
		} else if (step == 18) {
			world.thisPlayer.x = initialPlayerX;
			world.thisPlayer.y = initialPlayerY;
			
			prop.text = "Power-ups give temporary boosts.".toCharArray();
			GameUtil.addToArray(world.items, new GameItem(initialPlayerX + 6553600, initialPlayerY, 1, false, gameResources));
			nextStepTimeLeft = 5000;
		} else if (step == 19) {
			prop.text = "Vitamins restore your health.".toCharArray();
			// 5242880 is 80 << 16, so the vitamin item lands 80 units right of the start, just
			// short of the power-up at 100.
			GameUtil.addToArray(world.items, new GameItem(initialPlayerX + 5242880, initialPlayerY, 0, false, gameResources));
			nextStepTimeLeft = 4000;
		} else if (step == 20) {
			prop.text = "If your health runs out,".toCharArray();
			nextStepTimeLeft = 2000;
		} else if (step == 22) {
			prop.text = "The game is over.".toCharArray();
			nextStepTimeLeft = 2000;
		} else if (step == 23) {
			prop.text = "Ready to play?".toCharArray();
			nextStepTimeLeft = 4000;
		} else if (step == 24) {
			// Deactivates the prop so it stops showing, then drops the reference before marking
			// the script finished.
			prop.isActive = false;
			prop = null;
			finished = true;
		}
		
		// Stages that set no delay wait a default 3000 ms. These are stages 1, 2 and 21, which has
		// no branch and so only pauses.
		if (nextStepTimeLeft == 0) {
			nextStepTimeLeft = 3000;
		}
		
	}

	@Override
	public void release() {
		// Clears the references and marks the script finished, so isFinished reports true even
		// when the script is stopped early.
		inputSource = null;
		enemy = null;
		prop = null;
		gameResources = null;
		finished = true;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}
}
