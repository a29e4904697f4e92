/*
 * Mutable holder of on-screen control layout values: viewport size, button side, virtual joystick
 * geometry and scales, and the recal edges.
 */
package com.zalretra.antigen;

public class HUDComponentConfiguration {
	public int viewportWidth;
	public int viewportHeight;

	public int buttonSide;

	public int virtualJoyEdge;
	public int virtualJoyHalfBaseSize;
	public float virtualJoyInputScale;
	public float virtualJoyDrawScale;
	public int virtualJoyScreenBaseX;
	public int virtualJoyScreenBaseY;

	public int recalLeft;
	public int recalTop;
	public int recalRight;
	public int recalBottom;
	public int allControlsOutside;
}
