/*
 * Draws the in-game heads-up display with OpenGL ES fixed-point calls. It shows a health bar, a
 * circular score-session timer, score and bonus text, the movement controls for world.moveSystem,
 * a centred fading message box and floating prop labels. The constructor builds the vertex and
 * texture-coordinate buffers once from the viewport size and scale2d, then copies the control
 * geometry into world.hudComponentConfig. reInit must then run to create and load the textures
 * those buffers are drawn with. Each frame, draw reads the world and player state, edits the
 * health bar's right edge and the text char arrays in place, and resets the GL colour to opaque
 * white after each tinted part.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.FloatMath;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.HUDComponentConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.PlayerInputSource;
import com.zalretra.antigen.World;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.antigen.gameobjects.Prop;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class HUDRenderer extends BaseRenderer  {
	private static final char[] SEVERE_INFECTION_ZONE_CHARS = "Severe Infection Zone".toCharArray();
	private static final char[] POWER_UP_CHARS = "Power Up!".toCharArray();
	private static final char[] DEMO_MODE_CHARS = "Demo - Touch Screen to Play".toCharArray();

	private static final int MAGIC_TEXT_LEFT_BUMP = 3;		// Magic number kludge, text always displays a little to the left
	
	/**
	 * Constants written as 0x...0000 are 16.16 fixed-point pixel values before scale2d. TOP_MARGIN
	 * is 5, VITALITY_METER_LEFT 90, the meter width 140, its height 32 and TOP_LEFT_MARGIN 10, so
	 * at scale 1 the meter spans x 100 to 240 and y 5 to 37.
	 */
	private static final int TOP_MARGIN = 0x50000;
	private static final int TOP_CENTER_LEFT_NUDGE_UNSCALED = 0x140000;
	private static final int TOP_RIGHT_MARGIN_UNSCALED = 0xa0000;
	private static final int VITALITY_METER_LEFT = 0x5a0000;
	private static final int VITALITY_METER_WIDTH = 0x8c0000;
	private static final int VITALITY_METER_HEIGHT = 0x200000;
	private static final int TOP_ICON_LETTER_SPACING = 0x30000;
	private static final int TOP_LEFT_MARGIN = 0xa0000;
	private static final int SCORE_SESSION_TIMER_SPACE_UNSCALED = 0x50000;
	private static final int SCORE_SESSION_TIMER_RADIUS_UNSCALED = 0x100000;
	/**
	 * Number of wedges in the timer circle; 360 / 30 gives 12 degrees between rim vertices.
	 */
	private static final int SCORE_SESSION_TIMER_STEPS = 30;
	
	/**
	 * Recalibrate button sizes are plain pixels, not fixed point; initControls scales them and
	 * UIControl shifts them into 16.16.
	 */
	private static final int RECALIBRATE_BUTTON_LEFT_UNSCALED = 30;
	private static final int RECALIBRATE_BUTTON_BOTTOM_UNSCALED = 20;
	private static final int RECALIBRATE_BUTTON_WIDTH_UNSCALED = 150;
	private static final int RECALIBRATE_BUTTON_HEIGHT_UNSCALED = 40;
	
	private static final int TEXT_PADDING = 0x140000;
	/**
	 * Added to textAnim per unit of world.tickDelta while the message box fades in or out.
	 */
	private static final int TEXT_FADE_SPEED = 128;
	
	private static final String TAG = "HUDRenderer";

	/**
	 * Indices into controls; each names one quad built in initControls.
	 */
	private static final int CONTROL_JOYSTICK_BASE = 0;
	private static final int CONTROL_JOYSTICK_TOP = 1;
	private static final int CONTROL_ROTATE_BUTTON_CW = 2;
	private static final int CONTROL_ROTATE_BUTTON_CCW = 3;
	private static final int CONTROL_RECALIBRATE = 4;
	
	private SpriteRenderer topSpriteRenderer;

	
	/**
	 * Screen pixel centre of the joystick base, set in initControls and used both to place the
	 * knob and to fill hudComponentConfig.
	 */
	private int joyCenterX, joyCenterY;

	private int vitalityFrameTextureId;

	private int vitalityInnerTextureId;

	private IntBuffer vitalityFrameVerts, vitalityFrameTex;
	private IntBuffer vitalityInnerTex, vitalityInnerVerts;
	private IntBuffer scoreSessionTimerVerts, scoreSessionTimerTex;

	private UIControl[] controls;

	private ByteBuffer quadIndex;

	/**
	 * CPU copy of the inner meter quad; drawVitalityMeter edits its right-side x values and copies
	 * it into vitalityInnerVerts each frame.
	 */
	private int[] vitalityInnerCurrentVerts;

	private int scoreSessionTexId;
	
	private int rotButtonsSize;
	private int recalLeft;
	private int recalBottom;
	private int recalTop;
	private int recalRight;
	
	private char[] intChars = new char[9];				// For converting ints to strings (chars).
	/**
	 * Holds "Score: " in slots 0 to 6 and up to nine digits from slot 7, which fills all 16 chars.
	 */
	private char[] scoreChars = new char[16];
	private char[] healthChars = new char[7];
	/**
	 * Holds the session text as digits, or as multiplier, 'x' and base; three plus one plus six
	 * chars fills all ten.
	 */
	private char[] scoreSessionChars = new char[10];
	private char[] scoreAddChars = new char[7];

	private int topCenterLeftNudge;
	private int topRightMargin;
	private int topIconSize;
	private int halfTopIconSize;
	
	private boolean showText = false;
	private int textAnim = 0;
	private String text = "";
	/**
	 * Message layout buffers written by processText. Each of up to 30 lines keeps its chars, char
	 * count and measured pixel width, while textHeight and textWidestLine size the background box.
	 */
	private char[] rawTextChars = new char[256];
	private char[][] textBoxChars = new char[30][40];		// 30 lines, up to 40 chars wide
	private int textLines = 0;
	private int textHeight = 0;
	private int textWidestLine = 0;
	private int[] textCharCount = new int[30];
	private int[] textLineWidth = new int[30];
	
	private int joyBaseTextureId = -1;
	private int joyTopTextureId = -1;

	private int rotButtonsTextureId = -1;
	private int recalButtonTextureId = -1;
	
	private TextRenderer textRenderer;
	private SpriteRenderer textBoxBgRenderer;
	
	private GameResources gameResources;

	/**
	 * Order matters here. initControls sets joyCenterX/Y, rotButtonsSize and the recal edges that
	 * configureUIControls then copies, and textRenderer must exist before setText can measure
	 * lines.
	 */
	public HUDRenderer(Context context, GameResources gameResources,
			GL10 gl, GraphicsConfiguration gConfig, World world) {
		super(context);
		
		this.gameResources = gameResources;
		
		// Top icon size is a tenth of the viewport height, shifted into 16.16 fixed point; for
		// example, height 320 gives 32 << 16.
		topIconSize = (((gConfig.viewportHeight / 10) << 16));
		halfTopIconSize = topIconSize / 2;
		topRightMargin  = (int) (TOP_RIGHT_MARGIN_UNSCALED * gConfig.scale2d);
		topCenterLeftNudge = (int) (TOP_CENTER_LEFT_NUDGE_UNSCALED * gConfig.scale2d);
		
		initControls(gl, gConfig);
		initVitalityMeter(gl, gConfig);
		initScoreSessionTimer(gl, gConfig);
		
		configureUIControls(world, gConfig);
		
		Typeface hudFont = Typeface.createFromAsset(context.getAssets(), GameConstants.GAME_FONT);

		textRenderer = new TextRenderer(context,gl, gConfig, hudFont, 18.0f * gConfig.scale2d, 5, -8);
		
		textBoxBgRenderer = new SpriteRenderer(context, gameResources, gl, gConfig, new String[] {"hud/text_bg_tex.png"});
		
		// The "Score: " prefix is written once; drawTopStuff writes digits only from index 7 on.
		scoreChars[0] = 'S';
		scoreChars[1] = 'c';
		scoreChars[2] = 'o';
		scoreChars[3] = 'r';
		scoreChars[4] = 'e';
		scoreChars[5] = ':';
		scoreChars[6] = ' ';
	}

	/**
	 * Publishes control geometry into world.hudComponentConfig, the same object
	 * drawVirtualJoystick reads virtualJoyDrawScale from. The input and draw scales are
	 * reciprocals around a 50-unit half base: a half base of 40 pixels gives an input scale of
	 * 1.25 and a draw scale of 0.8.
	 */
	public void configureUIControls(World world, GraphicsConfiguration gConfig) {
		float scale = gConfig.scale2d;
		HUDComponentConfiguration hcc = world.hudComponentConfig;
		hcc.viewportWidth = gConfig.viewportWidth;
		hcc.viewportHeight = gConfig.viewportHeight;
		hcc.virtualJoyScreenBaseX = joyCenterX;
		hcc.virtualJoyScreenBaseY = joyCenterY;
		hcc.virtualJoyHalfBaseSize = (int) (GameConstants.VIRTUAL_JOYSTICK_HALF_BASE_SIZE_UNSCALED * scale);
		hcc.virtualJoyEdge = (int) (GameConstants.VIRTUAL_JOYSTICK_OUTSIDE_UNSCALED * scale);
		hcc.virtualJoyInputScale = (50.0f / hcc.virtualJoyHalfBaseSize);
		hcc.virtualJoyDrawScale = hcc.virtualJoyHalfBaseSize
				/ 50.0f;
		// buttonSide is twice rotButtonsSize, which is itself already twice the scaled radius.
		hcc.buttonSide = rotButtonsSize * 2;
		hcc.recalLeft = recalLeft;
		hcc.recalTop = recalTop;
		hcc.recalRight = recalRight;
		hcc.recalBottom = recalBottom;
	}

	/**
	 * Builds the health bar's frame quad and inner quad with identical corners; drawVitalityMeter
	 * narrows the inner copy each frame.
	 */
	private void initVitalityMeter(GL10 gl, GraphicsConfiguration gConfig) {
		healthChars[0] = 'H';
		healthChars[1] = 'e';
		healthChars[2] = 'a';
		healthChars[3] = 'l';
		healthChars[4] = 't';
		healthChars[5] = 'h';
		healthChars[6] = ':';

		int top = (int) (TOP_MARGIN * gConfig.scale2d);

		int right = (int) ((VITALITY_METER_LEFT + TOP_LEFT_MARGIN + VITALITY_METER_WIDTH) * gConfig.scale2d);
		int bottom = (int) ((TOP_MARGIN + VITALITY_METER_HEIGHT) * gConfig.scale2d);
		int left = (int) ((VITALITY_METER_LEFT + TOP_LEFT_MARGIN) * gConfig.scale2d);

		// Corners go top-left, top-right, bottom-right, bottom-left as x, y, z triples, so the x
		// values sit at indices 0, 3, 6 and 9.
		int[] frameVerts = { left, top, 0, right, top, 0, right, bottom, 0,
				left, bottom, 0 };
		vitalityFrameVerts = createDirectIntBuffer(frameVerts);

		int[] innerVerts = { left, top, 0, right, top, 0, right, bottom, 0,
				left, bottom, 0 };
		vitalityInnerVerts = createDirectIntBuffer(innerVerts);

		vitalityInnerCurrentVerts = new int[12];
		System.arraycopy(innerVerts, 0, vitalityInnerCurrentVerts, 0, 12);

		// Both quads map the full texture, from 0 to ONE on each axis.
		int r = GameUtil.ONE;
		int[] tex = new int[] { 0, 0, r, 0, r, r, 0, r };
		vitalityFrameTex = createDirectIntBuffer(tex);
		vitalityInnerTex = createDirectIntBuffer(tex);

		// Shared four-index list for drawing either quad as a triangle fan.
		byte[] indices = new byte[] { 0, 1, 2, 3 };
		quadIndex = createDirectByteBuffer(indices);
	}

	/**
	 * Builds a triangle fan for the timer: one centre vertex, then 31 rim vertices from 0 to 360
	 * degrees, so STEPS + 2 = 32 slots. At scale 1 the centre is at x 261 (90+10+140+5+16) and y
	 * 21, with radius 16.
	 */
	private void initScoreSessionTimer(GL10 gl, GraphicsConfiguration gConfig) {
		float scale2d = gConfig.scale2d;
		
		int centerX = (int) ((VITALITY_METER_LEFT + TOP_LEFT_MARGIN + VITALITY_METER_WIDTH + SCORE_SESSION_TIMER_SPACE_UNSCALED + SCORE_SESSION_TIMER_RADIUS_UNSCALED) * scale2d);
		int centerY = (int) ((TOP_MARGIN + SCORE_SESSION_TIMER_RADIUS_UNSCALED) * scale2d);

		scoreSessionTimerVerts = createDirectIntBuffer((SCORE_SESSION_TIMER_STEPS + 2) * 3);
		scoreSessionTimerTex = createDirectIntBuffer((SCORE_SESSION_TIMER_STEPS + 2) * 2);

		IntBuffer verts = scoreSessionTimerVerts;
		IntBuffer tex = scoreSessionTimerTex;
		
		verts.put(centerX).put(centerY).put(0);
		// 0x8000 is half of the 16.16 unit, the centre of the texture, and matches the centre
		// vertex.
		tex.put(0x8000).put(0x8000);
		
		// The loop runs to STEPS inclusive, so the last rim vertex repeats the first and closes
		// the circle.
		for (int i = 0; i <= SCORE_SESSION_TIMER_STEPS; ++i) {
			float rads = GameUtil.toRadians(i * (360 / SCORE_SESSION_TIMER_STEPS));
			float dy = FloatMath.sin(rads);
			float dx = FloatMath.cos(rads);

			int vx = (int) (centerX + SCORE_SESSION_TIMER_RADIUS_UNSCALED * dx * scale2d);
			int vy = (int) (centerY + SCORE_SESSION_TIMER_RADIUS_UNSCALED * dy * scale2d);
			
			// Texture coordinates follow the same unit circle mapped into 0..0x10000, so the fan
			// samples the disc inscribed in the texture.
			int tx = (int) (32768.0f + 32768.0f * dx);
			int ty = (int) (32768.0f + 32768.0f * dy);

			verts.put(vx).put(vy).put(0);
			tex.put(tx).put(ty);
		}
		
		// Rewinds both buffers so GL reads from the first vertex.
		verts.position(0);
		tex.position(0);
	}
	
	/**
	 * Lays the text out again only when it has changed. An empty string hides the box, but
	 * processText returns early for it. The previous lines therefore stay in the buffers, and draw
	 * can still fade them out.
	 */
	public void setText(String text) {
		if (!this.text.equals(text)) {
			processText(text);
			this.text = text;
			showText = true;
			if ("".equals(text)) {
				this.text = text;
				showText = false;
			}
		}
	}
	
	private void processText(String rawText) {
		if (rawText == null || "".equals(rawText)) {
			return;
		}

		int srcLen = rawText.length();		// Don't add 1 for null terminator since the for loop will be <=
		rawText.getChars(0, srcLen, rawTextChars, 0);
		
		int line = 1;
		int col = 0;
		int maxLine = 0;
		
		char[] rtc = rawTextChars;
		int[] tcc = textCharCount;
		TextRenderer tr = textRenderer;
		char[][] tbc = textBoxChars;
		int[] tlw = textLineWidth;
		
		char ch;
		
		// The loop runs one past the last char so the final line is always closed; at i == srcLen
		// the char read is never stored.
		for (int i = 0; i <= srcLen; ++i) {
			ch = rtc[i];

			if (ch == '\n' || i == srcLen || col == 40) {		// Force a newline if the line is 40 columns wide
				tcc[line - 1] = col;
				int lw = tr.measureWidth(tbc[line - 1], col);
				tlw[line - 1] = lw;
				if (lw > maxLine) {
					maxLine = lw;
				}
				// The end-of-string close does not advance line, so textLines counts only lines
				// that were actually started.
				if ( i < srcLen) {
					++line;
					col = 0;
					// A forced wrap keeps its character as the first of the new line.
					if (ch != '\n') {
						tbc[line - 1][col++] = ch;
					}
				}
			}
			else {
				tbc[line - 1][col++] = ch;
			}
		}
		
		textLines = line;
		
		textHeight = textLines * tr.lineHeight;
		textWidestLine = maxLine;
	}

	/**
	 * Builds the five control quads in screen pixels. The joystick base sits marginX from the left
	 * with its lower edge at height - marginY. The knob and both rotate buttons are built at the
	 * origin and moved with glTranslatex when drawn.
	 */
	private void initControls(GL10 gl, GraphicsConfiguration gConfig) {
		controls = new UIControl[5];

		int width = gConfig.viewportWidth;
		int height = gConfig.viewportHeight;

		float scale2d = gConfig.scale2d;

		int marginX = (int) (GameConstants.VIRTUAL_JOYSTICK_X_OFFSET_UNSCALED * scale2d);
		int marginY = (int) (GameConstants.VIRTUAL_JOYSTICK_Y_OFFSET_UNSCALED * scale2d);
		int buttonSize = (int) (GameConstants.VIRTUAL_JOYSTICK_BASE_SIZE_UNSCALED * scale2d);
		int buttonInnerSize = (int) (GameConstants.VIRTUAL_JOYSTICK_TOP_SIZE_UNSCALED * scale2d);

		controls[CONTROL_JOYSTICK_BASE] = new UIControl(0, 0, 1, 1, marginX,
				height - marginY - buttonSize, marginX + buttonSize, height
						- marginY);

		controls[CONTROL_JOYSTICK_TOP] = new UIControl(0, 0, 1, 1, 0, 0,
				buttonInnerSize, buttonInnerSize);

		// Centre of the base; for example, margin 10, base 100 and height 320 give (60, 260).
		joyCenterX = marginX + buttonSize / 2;
		joyCenterY = height - marginY - buttonSize / 2;

		// Diameter of one rotate button.
		rotButtonsSize = (int) (GameConstants.ROTATE_BUTTONS_RADIUS_UNSCALED * scale2d) * 2;

		// CW uses the top half of the rotate texture (v 0 to 0.5) and CCW the bottom half, so one
		// image holds both buttons.
		controls[CONTROL_ROTATE_BUTTON_CW] = new UIControl(0, 0, 1, 0.5f, 0, 0,
				rotButtonsSize, rotButtonsSize);
		controls[CONTROL_ROTATE_BUTTON_CCW] = new UIControl(0, 0.5f, 1, 1, 0, 0,
				rotButtonsSize, rotButtonsSize);

		// Recalibrate rectangle; at scale 1 and height 320 it spans x 30 to 180 and y 260 to 300.
		int recalHeight = (int) (RECALIBRATE_BUTTON_HEIGHT_UNSCALED * scale2d);
		int recalWidth = (int) (RECALIBRATE_BUTTON_WIDTH_UNSCALED * scale2d);
		recalLeft = (int) (RECALIBRATE_BUTTON_LEFT_UNSCALED * scale2d);
		recalBottom = height - (int) (RECALIBRATE_BUTTON_BOTTOM_UNSCALED * scale2d);
		recalTop = recalBottom - recalHeight;
		recalRight = recalLeft + recalWidth;

		controls[CONTROL_RECALIBRATE] = new UIControl(0, 0, 1, 1, recalLeft, recalTop, recalRight, recalBottom);
	}


	/**
	 * Draws the HUD inside a pushed identity modelview: the top bar, the movement controls for the
	 * current move system, then the message box. Props are drawn after the pop, under whatever
	 * matrix was current before.
	 */
	public void draw(GL10 gl, GraphicsConfiguration gConfig, World world) {
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatex(0, 0, 0);
		
		drawTopStuff(gl, gConfig, world);

		Player player = world.thisPlayer;
		if (player != null) {
			PlayerInputSource pis = player.inputSource;
	
			// Both joystick modes show the right-side rotate buttons only with multitouch. Tilt
			// shows the recalibrate button plus the right-side buttons, and trackball puts the
			// buttons on the left.
			if (world.moveSystem == GameConstants.PREF_MOVE_VIRTUAL_JOYSTICK) {
				drawVirtualJoystick(gl, pis, world, gConfig);
				if (world.multitouch) {
					drawRotateButtons(gl, pis, world, gConfig, true);
				}
			}
			else if (world.moveSystem == GameConstants.PREF_MOVE_ANYWHERE_JOYSTICK) {
				if (world.multitouch) {
					drawRotateButtons(gl, pis, world, gConfig, true);
				}
			}
			else if (world.moveSystem == GameConstants.PREF_MOVE_TILT) {
				if (pis.isRecalButtonTouched()) {
					// Blue tint at three-quarter alpha (0xc000) while the recalibrate button is
					// held.
					gl.glColor4x(GameUtil.ZERO, GameUtil.ZERO, GameUtil.ONE, 0xc000);
				}
				gl.glBindTexture(GL10.GL_TEXTURE_2D, recalButtonTextureId);
				controls[CONTROL_RECALIBRATE].draw(gl);
				
				if (pis.isRecalButtonTouched()) {
					gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, GameUtil.ONE);
				}
				
				drawRotateButtons(gl, pis, world, gConfig, true );
			}
			else if (world.moveSystem == GameConstants.PREF_MOVE_TRACKBALL) {
				drawRotateButtons(gl, pis, world, gConfig, false);	
			}
		}
		
		// textAnim moves toward ONE while text is shown and toward 0 once it is hidden, clamped at
		// both ends; it is then used directly as the fixed-point alpha.
		if (showText) {
			if (textAnim < GameUtil.ONE) {
				textAnim += world.tickDelta * TEXT_FADE_SPEED;
				if (textAnim > GameUtil.ONE) {
					textAnim = GameUtil.ONE;
				}
			}
		}
		else if (textAnim > 0) {
			textAnim -= world.tickDelta * TEXT_FADE_SPEED;
			if (textAnim < 0) {
				textAnim = 0;
			}
		}

		if (textAnim > 0) {
			if (textAnim < GameUtil.ONE) {
				gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, textAnim);
			}
			
			char[][] tbc = textBoxChars;
			int[] tlw = textLineWidth;
			int[] tcc = textCharCount;
			TextRenderer tr = textRenderer;
			
			// Starting y centres the block of lines on screen; for example, height 320 and
			// textHeight 60 give 130.
			int startY = ( gConfig.viewportHeight / 2 ) - (textHeight / 2);
			
			// Lines are stacked two pixels tighter than the renderer's lineHeight.
			int lh = tr.lineHeight - 2;
			
			int padding = (int)(TEXT_PADDING * gConfig.scale2d);

			// The background is centred on the viewport and sized to the widest line and the total
			// height, plus padding on both sides, all in 16.16. The padding is 20 pixels at scale
			// 1.
			textBoxBgRenderer.draw(gl, 0, ( gConfig.viewportWidth << 16 ) / 2, (( gConfig.viewportHeight << 16 ) / 2), 0, (textWidestLine << 16) + (padding * 2), (textHeight << 16) + (padding * 2));
			
			tr.startText(gl);
			int y = startY;
			int centerX = gConfig.viewportWidth / 2;
			
			for (int i = 0, s = textLines; i < s; ++i) {
				// Each line is centred on its own measured width, then shifted left by
				// MAGIC_TEXT_LEFT_BUMP.
				tr.drawTextLine(gl, centerX - tlw[i]/ 2 - MAGIC_TEXT_LEFT_BUMP, y, tbc[i], tcc[i]);
				y += lh;
			}
			
			tr.endText(gl);
			if (textAnim < GameUtil.ONE) {
				gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, GameUtil.ONE);
			}
		}
		
		gl.glPopMatrix();
		
		drawProps(gl, gConfig, world);
	}
	
	/**
	 * Draws the joystick base, then the knob. The knob is offset from joyCenterX/Y along
	 * world.virtualJoyDir by virtualJoyDistance times virtualJoyDrawScale.
	 */
	private void drawVirtualJoystick(GL10 gl, PlayerInputSource pis, World world, GraphicsConfiguration gConfig) {
		// Draw "joystick"
		boolean isTouched = false;
		if (pis.isJoystickTouched()) {
			isTouched = true;
		}

		// A touch tints the base blue: fully opaque in demo mode, quarter alpha (ONE >> 2)
		// otherwise.
		if (isTouched) {
			if (world.isDemoMode) {
				gl.glColor4x(GameUtil.ZERO, GameUtil.ZERO, GameUtil.ONE, GameUtil.ONE);
			}
			else {
				gl.glColor4x(GameUtil.ZERO, GameUtil.ZERO, GameUtil.ONE, GameUtil.ONE >> 2);
			}
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, joyBaseTextureId);
		controls[CONTROL_JOYSTICK_BASE].draw(gl);

		float joyDirRads = GameUtil.toRadians(world.virtualJoyDir);
		int thisVirtualJoyPixelDist = world.virtualJoyDistance;

		float inputScale = world.hudComponentConfig.virtualJoyDrawScale;
		int joyTopHalfSize = (int) (GameConstants.VIRTUAL_JOYSTICK_HALF_TOP_SIZE_UNSCALED * gConfig.scale2d);

		int joyLocationX = (int) (FloatMath.cos(joyDirRads)
				* thisVirtualJoyPixelDist * inputScale);
		int joyLocationY = (int) (FloatMath.sin(joyDirRads)
				* thisVirtualJoyPixelDist * inputScale);

		gl.glPushMatrix();

		// Subtracting the knob's half size centres its origin-built quad on the computed point; z
		// 655 is about 0.01 in 16.16.
		gl.glTranslatex((joyCenterX + joyLocationX - joyTopHalfSize)
				* GameUtil.ONE, (joyCenterY + joyLocationY - joyTopHalfSize)
				* GameUtil.ONE, 655);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, joyTopTextureId);
		// The colour is reset before the knob, so only the base takes the touch tint.
		if (isTouched) {
			gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, GameUtil.ONE);
		}
		controls[CONTROL_JOYSTICK_TOP].draw(gl);
		gl.glPopMatrix();	
	}
	
	/**
	 * Draws the CW button centred at a quarter of the height and the CCW button at three quarters,
	 * both rotButtonsSize square. They are inset by the side offset from the right edge, or from
	 * the left edge when right is false.
	 */
	private void drawRotateButtons(GL10 gl, PlayerInputSource pis, World world, GraphicsConfiguration gConfig, boolean right) {
		int padding = 0;
		
		padding = (int) (GameConstants.ROTATE_BUTTONS_SIDE_OFFSET_UNSCALED * gConfig.scale2d);

		int paddingFixed = padding << 16;
		
		if (pis.isRotCwButtonTouched()) {
			gl.glColor4x(GameUtil.ZERO, GameUtil.ZERO, GameUtil.ONE, 0xc000);
		}
		else {
			gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, 0xc000);
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, rotButtonsTextureId);
		
		gl.glPushMatrix();
		if (right) {
			gl.glTranslatex((gConfig.viewportWidth << 16) - (rotButtonsSize << 16) - paddingFixed, ((gConfig.viewportHeight / 4) - (rotButtonsSize / 2)) << 16, 0);
		}
		else {
			gl.glTranslatex(paddingFixed, ((gConfig.viewportHeight / 4) - (rotButtonsSize / 2)) << 16, 0);
		}
		controls[CONTROL_ROTATE_BUTTON_CW].draw(gl);
		gl.glPopMatrix();
		
		// CCW turns blue only while it is pressed; the other branches draw it white at 0xc000.
		if (pis.isRotCwButtonTouched() && !pis.isRotCcwButtonTouched()) {
			gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, 0xc000);
		}
		else if (pis.isRotCcwButtonTouched()) {
			gl.glColor4x(GameUtil.ZERO, GameUtil.ZERO, GameUtil.ONE, 0xc000);
		}
		else {
			gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, 0xc000);
		}
		
		gl.glPushMatrix();
		if (right) {
			gl.glTranslatex((gConfig.viewportWidth << 16) - (rotButtonsSize << 16) - paddingFixed, ((gConfig.viewportHeight / 2 ) + ( gConfig.viewportHeight / 4) - (rotButtonsSize / 2)) << 16, 0);
		}
		else {
			gl.glTranslatex(paddingFixed, ((gConfig.viewportHeight / 2 ) + ( gConfig.viewportHeight / 4) - (rotButtonsSize / 2)) << 16, 0);
		}
		controls[CONTROL_ROTATE_BUTTON_CCW].draw(gl);
		gl.glPopMatrix();
		
		// Leaves the GL colour opaque white for later draws.
		gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, GameUtil.ONE);
	}

	/**
	 * Draws each used prop's text, centred horizontally on its game position converted to viewport
	 * pixels, in one text batch.
	 */
	private void drawProps(GL10 gl, GraphicsConfiguration gConfig,
			World world) {
		Prop[] props = world.props;
		int l = GameUtil.getUsedLength(props);
		if (l > 0) {

			float gameToViewportX = gConfig.gameToViewportScaleX;
			float gameToViewportY = gConfig.gameToViewportScaleY;

			TextRenderer tr = textRenderer;
			tr.startText(gl);
			for (int i = 0; i < l; ++i) {
				Prop prop = props[i];

				if (prop.isAnimated) {
					// The pulse scale is 1 at animation 0.5 and 1.125 at 0 or 1. Positions are
					// divided by it because glScalex scales them too, which keeps the label
					// centred on the prop.
					float scale = 1 + Math.abs(prop.animation - 0.5f) * 0.25f;
					float invScale = 1.0f / scale;
					int gScale = (int) (scale * 0x10000);
					gl.glPushMatrix();
					gl.glScalex(gScale, gScale, 0x10000);
					int x = (int) ((((float) (prop.x >> 16) * gameToViewportX) - (scale * tr.measureWidth(prop.text,
			                prop.text.length)) / 2) * invScale);
					int y = (int) (((float) (prop.y >> 16) * gameToViewportY) * invScale);
					tr.drawTextLine(gl, x, y, prop.text, prop.text.length);
					gl.glPopMatrix();
				} else {
					int x = (int) (((float) (prop.x >> 16) * gameToViewportX) - tr.measureWidth(prop.text, prop.text.length) / 2);
					int y = (int) ((float) (prop.y >> 16) * gameToViewportY);
					tr.drawTextLine(gl, x, y, prop.text, prop.text.length);
				}
			}
			tr.endText(gl);
		}
	}

	/**
	 * Draws the health bar and timer every time. With a player, it also builds and draws, in one
	 * text batch, the health label, score, session text, moving bonus, level message, demo banner
	 * and debug info.
	 */
	private void drawTopStuff(GL10 gl, GraphicsConfiguration gConfig, World world) {

		int width = gConfig.viewportWidth;
		int height = gConfig.viewportHeight;
		
		Player player = world.thisPlayer;
				
		drawVitalityMeter(gl,gConfig,player);
		drawScoreSessionTimer(gl, gConfig, player);
		int scoreSessionLength = 0;
		int scoreAddLength = 0;
		int scoreLength = 7;
		
		if (player != null) {
			int theScore = player.score;
			// Negative scores are shown as 0.
			if (theScore < 0) {
				theScore = 0;
			}
			char[] intChars = this.intChars; 
			char[] scoreChars = this.scoreChars;
			
			scoreLength = GameUtil.getSize(theScore);
			if (scoreLength > 9) {		// Chop off to keep the entire score on screen
				scoreLength = 9;
				// Scores over nine digits show as nine '9's, filling indices 7 to 15.
				for (int i = 7; i < 16; ++i) {
					scoreChars[i] = '9';
				}
			}
			else {
				GameUtil.getChars(theScore, scoreLength, intChars);
				System.arraycopy(intChars, 0, scoreChars, 7, scoreLength);
			}
			
			// Adds the 7-char "Score: " prefix to the length.
			scoreLength += 7;
			
			boolean showScoreSession = player.scoreSessionTimeLeft > 0;
			boolean showScoreAdd = player.showScoreAddTimeLeft > 0;
			
			if (showScoreSession) {
				char[] scoreSessionChars = this.scoreSessionChars;
				int scoreStreak = player.multiplier;
				int scoreBase = player.baseScore;
				
				// With a multiplier above 1 the text is multiplier, 'x', base; multiplier 3 and
				// base 250 give "3x250" with length 3 + (1 + 1) = 5. Multipliers over three digits
				// show "???" and bases over six digits show six '?'.
				if (scoreStreak > 1) {
					int len = GameUtil.getSize(scoreStreak);
					if (len > 3) {
						len = 3;
						scoreSessionChars[0] = '?';
						scoreSessionChars[1] = '?';
						scoreSessionChars[2] = '?';
					}
					else {
						GameUtil.getChars(scoreStreak, len, scoreSessionChars);
					}
					
					scoreSessionChars[len] = 'x';
					
					scoreSessionLength = GameUtil.getSize(scoreBase);
					if (scoreSessionLength > 6) {
						scoreSessionLength = 6;
						scoreSessionChars[len + 1] = '?';
						scoreSessionChars[len + 2] = '?';
						scoreSessionChars[len + 3] = '?';
						scoreSessionChars[len + 4] = '?';
						scoreSessionChars[len + 5] = '?';
						scoreSessionChars[len + 6] = '?';
					}
					else {
						GameUtil.getChars(scoreBase, scoreSessionLength, intChars);
						System.arraycopy(intChars, 0, scoreSessionChars, len + 1, scoreSessionLength);
					}
					scoreSessionLength += (len + 1);
				}
				else {
					scoreSessionLength = GameUtil.getSize(scoreBase);
					GameUtil.getChars(scoreBase, scoreSessionLength, scoreSessionChars);
				}
			}
			
			if (showScoreAdd) {
				char[] scoreAddChars = this.scoreAddChars;
				int scoreAdd = player.scoreToAdd;
				scoreAddLength = GameUtil.getSize(scoreAdd);
				// Bonuses over seven digits show as seven '?', which fills the whole array.
				if (scoreAddLength > 7) {
					scoreAddLength = 7;
					scoreAddChars[0] = '?';
					scoreAddChars[1] = '?';
					scoreAddChars[2] = '?';
					scoreAddChars[3] = '?';
					scoreAddChars[4] = '?';
					scoreAddChars[5] = '?';
					scoreAddChars[6] = '?';
				}
				else {
					GameUtil.getChars(scoreAdd, scoreAddLength, scoreAddChars);
				}
			}
			
			TextRenderer tr = textRenderer;
			float scale2d = gConfig.scale2d;
			float gameToViewportX = gConfig.gameToViewportScaleX;
			float gameToViewportY = gConfig.gameToViewportScaleY;

			tr.startText(gl);
			
			tr.drawTextLine(gl, 10, 5, healthChars, 7);
	
			// Right-aligns the score by reserving 12 pixels per char at scale2d. For example,
			// width 480, scale 1 and "Score: 1234" (11 chars) give x = 480 - 10 + 3 - 132 = 341.
			int scoreXBump = (int) (scoreLength * 12 * scale2d) << 16;
			int scoreX = ((width << 16)
							- topRightMargin 
							+ (TOP_ICON_LETTER_SPACING) - scoreXBump) >> 16;
			int scoreY = 5;
			tr.drawTextLine(gl, scoreX, scoreY, scoreChars, scoreLength);
			
			if (showScoreSession) {
				int x = (int) ((player.scoreSessionX >> 16) * gameToViewportX);
				int y = (int) ((player.scoreSessionY >> 16) * gameToViewportY);
				tr.drawTextLine(gl, x, y, this.scoreSessionChars, scoreSessionLength);
			}

			if (showScoreAdd) {
				int startX = (int) ((player.scoreAddStartX >> 16) * gameToViewportX);
				int startY = (int) ((player.scoreAddStartY >> 16) * gameToViewportY);

				// The bonus slides linearly from its start point to the score position as
				// showScoreMoveAmount goes from 0 to 1; for example, start x 100 and score x 341
				// give 220 at 0.5.
				int x = (int) ((scoreX - startX) * player.showScoreMoveAmount
						+ startX);
				int y = (int) ((scoreY - startY) * player.showScoreMoveAmount
						+ startY);

				tr.drawTextLine(gl, x, y, this.scoreAddChars, scoreAddLength);
			}
			
			if (world.showLevelMsg) {
				char[] chars = null;
				if (world.levelMessageType == GameConstants.LEVEL_MESSAGE_TYPE_CRITICAL_ZONE) {
					chars = SEVERE_INFECTION_ZONE_CHARS;
				}
				else if (world.levelMessageType == GameConstants.LEVEL_MESSAGE_TYPE_POWER_UP) {
					chars = POWER_UP_CHARS;
				}
				
				int l = chars.length;
				int w = tr.measureWidth(chars, l);
				// The message rises from mid-screen at levelUpAnimation 0 to the top edge at 1.
				int y = (int) ((height / 2) - (height / 2) * world.levelUpAnimation);
				tr.drawTextLine(gl, (width / 2) - (w / 2), y, chars, l);
			}
			
			if (world.isDemoMode) {
				char[] demoModeChars = DEMO_MODE_CHARS;
				int l = demoModeChars.length;
				int demoWidth = tr.measureWidth(demoModeChars, l);
				int demoY = height / 5;
				// The demo banner is drawn half transparent (0x8000), a fifth of the way down the
				// screen.
				gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, 0x8000);
				tr.drawTextLine(gl, (width / 2) - (demoWidth / 2), demoY, demoModeChars, l);
				gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, GameUtil.ONE);
			}
			
			tr.drawDebugInfo(gl, gConfig, world);
			
			tr.endText(gl);
		}
	}

	/**
	 * Draws the frame quad, then the inner quad tinted by health and cut to the health fraction.
	 */
	private void drawVitalityMeter(GL10 gl, GraphicsConfiguration gConfig, Player player) {
		// Draw frame
		gl.glFrontFace(GL10.GL_CW);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, vitalityFrameTextureId);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, vitalityFrameTex);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vitalityFrameVerts);
		gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_BYTE,
				quadIndex);

		// Draw inside of frame, as a meter

		float percentFilled = 0.25f;
		// Without a player the bar shows a quarter full.
		if (player != null) {
			percentFilled = (float) player.hp / player.maxHp;
		}

		// Colour runs from green through yellow to red. At 1.0 it is pure green, at 0.75 red is
		// 0.5, at 0.5 it is yellow, at 0.25 green is 0.5, and at 0 it is red. Alpha rises from
		// 0xc000 at full health to ONE when empty.
		if (percentFilled >= 0.5) {
			float colorScale = (float) ((percentFilled - 0.5) * 2.0);
			gl.glColor4x((int) ((1.0f - colorScale) * GameUtil.ONE),
					GameUtil.ONE, GameUtil.ZERO, 0xc000 + (int) (0x4000 * (1.0f - percentFilled)));
		} else {
			float colorScale = (percentFilled * 2);
			gl.glColor4x(GameUtil.ONE, (int) (colorScale * GameUtil.ONE),
					GameUtil.ZERO, 0xc000 + (int) (0x4000 * (1.0f - percentFilled)));
		}

		int[] cVerts = vitalityInnerCurrentVerts;
		// Only the width term is multiplied by percentFilled, so the left edge stays at 100
		// pixels; at scale 1, half health ends at 170.
		int width = (int) (gConfig.scale2d * (VITALITY_METER_LEFT + TOP_LEFT_MARGIN + VITALITY_METER_WIDTH
				* percentFilled));
		// Indices 3 and 6 are the x values of the top-right and bottom-right corners.
		cVerts[3] = width;
		cVerts[6] = width;

		IntBuffer verts = vitalityInnerVerts;
		// clear, put, then position 0 rewrites the direct buffer that GL reads.
		verts.clear();
		verts.put(cVerts);
		verts.position(0);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, vitalityInnerTextureId);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, vitalityInnerTex);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, verts);
		gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_BYTE,
				quadIndex);

		gl.glColor4x(GameUtil.ONE, GameUtil.ONE, GameUtil.ONE, GameUtil.ONE);
	}

	/**
	 * Draws part of the timer fan, with the vertex count shrinking with the time left out of 3000.
	 * At 1500 it draws 2 + 15 = 17 vertices, a half circle.
	 */
	private void drawScoreSessionTimer(GL10 gl, GraphicsConfiguration gConfig, Player player) {
		if (player != null && player.isActive && player.scoreSessionTimeLeft > 0) {
			float scoreTimerPercent = (player.scoreSessionTimeLeft / 3000.0f);
			
			gl.glFrontFace(GL10.GL_CW);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, scoreSessionTexId);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, scoreSessionTimerTex);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, scoreSessionTimerVerts);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 2 + (int)(SCORE_SESSION_TIMER_STEPS * scoreTimerPercent));
		}
	}
	/**
	 * Reinitialises both subrenderers, creates seven texture names in one glGenTextures call,
	 * assigns them in a fixed order and loads each HUD image into its own name.
	 */
	@Override
	public void reInit(GL10 gl, GraphicsConfiguration gConfig) {
		textRenderer.reInit(gl, gConfig);
		textBoxBgRenderer.reInit(gl, gConfig);
		
		int[] genTex = new int[7];
		gl.glGenTextures(7, genTex, 0);
		joyBaseTextureId = genTex[0];
		joyTopTextureId = genTex[1];
		vitalityFrameTextureId = genTex[2];
		vitalityInnerTextureId = genTex[3];
		scoreSessionTexId = genTex[4];
		rotButtonsTextureId = genTex[5];
		recalButtonTextureId = genTex[6];
		loadTexture(gl, joyBaseTextureId, "hud/virtual_joy_base_tex.png",
				Bitmap.Config.ARGB_8888, false, gConfig);
		
		loadTexture(gl, joyTopTextureId, "hud/virtual_joy_button_tex.png",
				Bitmap.Config.ARGB_8888, false, gConfig);
		
		loadTexture(gl, vitalityFrameTextureId, "hud/hud_vitality_frame_tex.png",
				Bitmap.Config.ARGB_8888, false, gConfig);
		
		loadTexture(gl, vitalityInnerTextureId, "hud/hud_vitality_inside_tex.png",
				Bitmap.Config.ARGB_8888, false, gConfig);
		
		loadTexture(gl, scoreSessionTexId, "hud/hud_clock_tex.png",
				Bitmap.Config.ARGB_8888, false, gConfig);
		
		loadTexture(gl, rotButtonsTextureId, "hud/hud_rotate_buttons_tex.png",
				Bitmap.Config.ARGB_8888, false, gConfig);
		
		loadTexture(gl, recalButtonTextureId, "hud/recalibrate_tex.png",
				Bitmap.Config.ARGB_8888, false, gConfig);
	}

	/**
	 * Releases the two subrenderers and drops the text, resource and renderer references.
	 */
	@Override
	public void release() {
		if (textBoxBgRenderer != null) {
			textBoxBgRenderer.release();
		}
		textBoxBgRenderer = null;
		text = null;
		gameResources = null;
		if (textRenderer != null) {
			textRenderer.release();
		}
		textRenderer = null;
	}

	/**
	 * The HUD keeps no level-specific data, so both level hooks are empty.
	 */
	@Override
	public void loadLevel(GL10 gl, LevelData level)
			throws Exception {
	}

	@Override
	public void unloadLevel(GL10 gl) {
		
	}
	
	/**
	 * Textured quad drawn as a four-vertex triangle fan. UVs are given in 0..1 and corners in
	 * screen pixels, and both are stored as 16.16 fixed point.
	 */
	public class UIControl {
		public IntBuffer verts;
		public IntBuffer uvs;
		
		public UIControl(float normalizedU1, float normalizedV1, float normalizedU2, float normalizedV2, int screenX1, int screenY1, int screenX2, int screenY2) {
			int unPabloU1 = (int)(normalizedU1 * GameUtil.ONE);
			int unPabloV1 = (int)(normalizedV1 * GameUtil.ONE);
			int unPabloU2 = (int)(normalizedU2 * GameUtil.ONE);
			int unPabloV2 = (int)(normalizedV2 * GameUtil.ONE);
			
			// Shifting by 16 turns pixels into fixed point; for example, 30 becomes 0x1e0000.
			int unPabloScreenX1 = screenX1 << 16;
			int unPabloScreenY1 = screenY1 << 16;
			int unPabloScreenX2 = screenX2 << 16;
			int unPabloScreenY2 = screenY2 << 16;
		

			
			// Corners run top-left, top-right, bottom-right, bottom-left in both buffers, so each
			// UV matches its vertex.
			uvs = createDirectIntBuffer(new int[] {
					unPabloU1, unPabloV1,
					unPabloU2, unPabloV1,
					unPabloU2, unPabloV2,
					unPabloU1, unPabloV2
			});
			
			verts = createDirectIntBuffer(new int[] {
					unPabloScreenX1, unPabloScreenY1, 0,
					unPabloScreenX2, unPabloScreenY1, 0,
					unPabloScreenX2, unPabloScreenY2, 0,
					unPabloScreenX1, unPabloScreenY2, 0
			});
			
			
		}
		
		/**
		 * Points GL at this control's buffers; the caller binds the texture and sets the colour
		 * and transform first.
		 */
		public void draw(GL10 gl) {
			
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, verts);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, uvs);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		}
		
		public void release() {
			uvs = null;
			verts = null;
		}
	}
	
	/**
	 * UIControl that keeps its original left and right edges so update can shorten it to a fill
	 * fraction.
	 */
	public class MeterUIControl extends UIControl {
		public float origU1, origU2;
		public int origScreenX1, origScreenX2;
		
		public MeterUIControl(float normalizedU1, float normalizedV1, float normalizedU2, float normalizedV2, int screenX1, int screenY1, int screenX2, int screenY2) {
			super(normalizedU1, normalizedV1, normalizedU2, normalizedV2, screenX1, screenY1, screenX2, screenY2);
			origU1 = normalizedU1;
			origU2 = normalizedU2;
			origScreenX1 = screenX1;
			origScreenX2 = screenX2;
		}
		
		/**
		 * Interpolates the right u and x between the original edges, then multiplies them by ONE
		 * into fixed point; x from 100 to 240 at 0.5 gives 170. Slots 2 and 4 are the u values of
		 * the right corners, and slots 3 and 6 their x values.
		 */
		public void update(float normalizedPercentFilled) {
			int newU2 = (int)(GameUtil.ONE * (origU1 + ((origU2 - origU1) * normalizedPercentFilled)));
			int newX2 = (int)(GameUtil.ONE * (origScreenX1 + ((origScreenX2 - origScreenX1) * normalizedPercentFilled)));
		
			IntBuffer u = uvs;
			IntBuffer v = verts;
			
			u.put(2, newU2);
			u.put(4, newU2);
			v.put(3, newX2);
			v.put(6, newX2);
		}
	}
}
