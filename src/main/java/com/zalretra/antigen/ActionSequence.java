package com.zalretra.antigen;

/**
 * A scripted sequence that GameThread runs in place of normal play, such as the demo.
 * GameThread calls init once, then update every tick until isFinished returns true, then release.
 */
public abstract class ActionSequence {

	public abstract void init(GameThread gameThread, World world);

	public abstract void update(GameThread gameThread, World world);

	public abstract void release();

	public abstract boolean isFinished();
}
