/*
 * Mutable holder of graphics options, viewport size and scale factors. GameView fills textureRes,
 * textureFilter and showFPS from preferences; the other fields keep Java defaults until assigned.
 */
package com.zalretra.antigen;

/**
 * Shared information about graphics settings and viewports.
 */
public class GraphicsConfiguration {
	public int textureRes;
	public int textureFilter;
	public boolean shadows;
	public boolean fx;
	public boolean smallScreenMode;
	public boolean supportsHWmipmapgen;
	public boolean parallaxScrolling;
	public int viewportWidth;
	public int viewportHeight;
	public boolean supportsVBOs;
	public float gameToViewportScaleX;
	public float gameToViewportScaleY;
	public boolean showFPS;
	public float scale2d;
}
