/*
 * Draws the briefing screen shown before a level. It renders a background and a pulsing title,
 * then types four lines of text one character at a time with a typing sound. It also draws the
 * current level's boss sprite and a row of five level boxes with two-line labels; the current
 * level's box pulses in size and its label is tinted. loadLevel resets the typing state and builds
 * the location line from the level script, so it must run before draw for each level. draw
 * advances its timers from the step time it is given and renders everything in one pass. reInit
 * forwards to the four sub-renderers, which hold the GL resources, and release frees them.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Typeface;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.World;

import javax.microedition.khronos.opengles.GL10;

public class StoryStartScreenRenderer extends BaseRenderer
{
    private static final int LINE_ANIMATION_DELAY = 1000;
    private static final int CHAR_ANIMATION_TIME = 100;
    private static final int LEVEL_BOX_WIDTH_UNSCALED = 400;
    private static final int LEVEL_BOX_HEIGHT_UNSCALED = 80;
    private static final int LEVEL_BOX_BOTTOM_MARGIN_UNSCALED = 60;
    private static final int TEXT_MARGIN_LEFT_UNSCALED = 10;
    private static final int BOSS_SIZE_UNSCALED = 90;
    private static final int TITLE_MARGIN_TOP_UNSCALED = 10;

    /**
     * Scale factors in 16.16 fixed point as glScalex expects: 65536 is 1.0, so this label scale is
     * 0.75 (49152) and the title scale below is 1.5 (98304).
     */
    private static final int LEVEL_LABEL_SCALE = (65536 - 65536/4);
    private static final int TITLE_SCALE = 65536 + 65536/2;
    
    private static final float INNER_TOP_FACTOR = 0.24f;

    private static final int LEVEL_LABEL_MARGIN_UNSCALED = 10;
    
    private static final String TAG = "StoryStartScreenRenderer";

    private GameResources gameResources;
    private TextRenderer textRenderer;
    private SpriteRenderer bgRenderer;
    private AnimatedSpriteRenderer bossRenderer;
    private AnimatedSpriteRenderer levelBoxRenderer;
    
    /**
     * Fraction of the current second, wrapped by draw; it drives the title colour pulse and the
     * size pulse of the current level box.
     */
    private float animation;

    private static final char TITLE_CHARS[] = "ALERT: INFECTION THREAT".toCharArray();
    private static final char AREAS_INFECTED_CHARS[] = "  Areas Infected".toCharArray();
    private static final char DEPLOY_CHARS[] = "You are being deployed to:".toCharArray();
    
    private static final char TOUCH_SCREEN_TO_START[] = "Touch Screen to Start".toCharArray();
    
    /**
     * Third typed line, built per level in loadLevel as "The " + location name + "."; draw reads
     * it, so loadLevel must have run first.
     */
    private char[] locationChars;
    
    private boolean doneAnimatingChars;
    
    /**
     * Typing state: animLine is the line being typed (0 to 3, then 4 once all are complete) and
     * animChar is how many of its characters are shown.
     */
    private int animChar;
    private int animLine;
    
    /**
     * Milliseconds until the next character appears; reset to 100 after each character and to 1000
     * after a line completes.
     */
    private int nextCharTimeLeft;
    
    /**
     * Two label lines per level box, indexed as box * 2 + line; an empty entry measures zero width
     * and draws no quads, leaving a one-line label.
     */
    private static final char LEVEL_NAMES[][] =
        {
            "Pyloric".toCharArray(), "Canal".toCharArray(),
            "Porta".toCharArray(), "Hepatis".toCharArray(), 
            "Pulmonary".toCharArray(), "Epithelium".toCharArray(), 
            "Aorta".toCharArray(), "".toCharArray(), 
            "Cerebral".toCharArray(), "Cortex".toCharArray()
        };
    
    public StoryStartScreenRenderer(Context context, GameResources gameResources, GL10 gl, GraphicsConfiguration graphicsConfig, World world)
    {
        super(context);
        this.gameResources = gameResources;
        // Text uses a 1-pixel black stroke and -2 pixels of spacing between glyphs, at 22 points
        // times the 2D scale.
        textRenderer = new TextRenderer(context, gl, graphicsConfig, Typeface.createFromAsset(context.getAssets(), GameConstants.START_SCREEN_FONT), 22.0f * graphicsConfig.scale2d, 1, -2);
        bgRenderer = new SpriteRenderer(context, gameResources, gl, graphicsConfig, 
                new String[]{"other/start_screen_background_tex.png"});
        bossRenderer = new AnimatedSpriteRenderer(context, gameResources, gl, graphicsConfig, "other/start_screen_bosses_tex.png",
                2, 4, 8);
        levelBoxRenderer = new AnimatedSpriteRenderer(context, gameResources, gl, graphicsConfig, "other/start_screen_levels_tex.png",
                2, 4, 8);
        
        doneAnimatingChars = false;
    }

    
    @Override
    public void loadLevel(GL10 gl, LevelData level) throws Exception
    {
        doneAnimatingChars = false;
        animLine = 0;
        animChar = 0;
        nextCharTimeLeft = 0;
        locationChars = ("The " + level.levelScript.getLocationName() + ".").toCharArray();
    }

    
    @Override
    public void unloadLevel(GL10 gl)
    {
    }

    
    @Override
    public void reInit(GL10 gl, GraphicsConfiguration graphicsConfig)
    {
        textRenderer.reInit(gl, graphicsConfig);
        bgRenderer.reInit(gl, graphicsConfig);
        bossRenderer.reInit(gl, graphicsConfig);
        levelBoxRenderer.reInit(gl, graphicsConfig);
    }

    
    public void draw(GL10 gl, final GraphicsConfiguration config, World world, long stepTimeMillis)
    {
        // Seconds accumulate and one whole second is removed on wrap; at 16 ms steps the value
        // climbs 0.016 per frame and drops back near 0 after about 63 frames.
        animation += (stepTimeMillis / 1000f);
        
        if(animation > 1.0f) animation -= 1.0f;
        
        // Overwrites the first character of the shared static line with a digit: level 1 gives
        // '1', so the line reads "1 Areas Infected" with the second space kept.
        AREAS_INFECTED_CHARS[0] = (char)((2 - world.level) + '0');
        
        boolean doAnimChar = false;
        if(!doneAnimatingChars)
        {
            // The countdown runs only while typing; once doneAnimatingChars is set, no characters
            // or typing sounds are triggered until loadLevel resets it.
            nextCharTimeLeft -= stepTimeMillis;
            if(nextCharTimeLeft <= 0)
            {
                doAnimChar = true;
                nextCharTimeLeft = CHAR_ANIMATION_TIME;
            }
        }
        
        final float scale2d = config.scale2d;
        
        final TextRenderer textRend = this.textRenderer;
        
        final int vpw = config.viewportWidth;
        final int vph = config.viewportHeight;
        
        // Viewport sizes in 16.16 fixed point, the form the sprite renderers take for positions
        // and sizes.
        final int vpwx = vpw << 16;
        final int vphx = vph << 16;
        final int halfVpwx = vpwx / 2;

        final int level = world.level;
        
        // draw the background
        bgRenderer.draw(gl, 0, halfVpwx, vphx / 2,
                0, vpwx, vphx);
        
        final int lineHeight = textRend.lineHeight;
        
        final int innerWidth = (int)(LEVEL_BOX_WIDTH_UNSCALED * scale2d);
        final int innerLeft = (config.viewportWidth / 2) - (innerWidth / 2);
        final int titleTop = (int)(TITLE_MARGIN_TOP_UNSCALED * scale2d);
        
        textRend.startText(gl);

        final int titleLen = TITLE_CHARS.length;
        final int titleWidth = textRend.measureWidth(TITLE_CHARS, titleLen);
        
        
        final int animScale = (int)(animation * 65536f);
        // Red stays full while green and blue follow the animation fraction, so the title fades
        // from red to white once a second.
        gl.glColor4x(65536, animScale, animScale, 65536);
        
        gl.glPushMatrix();

        gl.glScalex(TITLE_SCALE, TITLE_SCALE, 65536);

        // The title is drawn under a 1.5 scale, so its position is multiplied by 2/3 to land in
        // viewport pixels: with vpw 800 and a measured width of 300, the scaled width is 450, the
        // left edge is 400 - 225 = 175, and 116 is passed, which the scale turns back into about
        // 175.
        final float _2d3 = 2.0f / 3.0f;
        
        textRend.drawTextLine(gl, (int)((((vpw / 2) - ((int)(titleWidth * TITLE_SCALE / 65536f)) / 2) * _2d3)), (int)(titleTop * _2d3), TITLE_CHARS, titleLen);

        gl.glPopMatrix();
        
        gl.glColor4x(65536, 65536, 65536, 65536);

        final int innerTop = (int)(vph * INNER_TOP_FACTOR);
        final int innerTextMarginLeft = (int)(TEXT_MARGIN_LEFT_UNSCALED * scale2d);
        final int avgBossSize = (int) (BOSS_SIZE_UNSCALED * scale2d);
        final int innerTextLeft = innerLeft + avgBossSize + innerTextMarginLeft;
        
        if(doAnimChar)
        {
            // Each revealed character plays the typing sound at a random rate between 0.90 and
            // 1.10.
            gameResources.soundManager.playSound(GameConstants.SOUND_TYPING, 0.90f + (World.RNG.nextFloat() * 0.20f));
            
            // A line finishes only when animChar passes its length, so the full line stays up for
            // one extra 100 ms tick. The advance happens before drawing, so the count passed to
            // drawTextLine never exceeds the array length. The 1000 set on finishing overrides the
            // 100 set above, giving a one-second pause before the next line.
            animChar++;
            if(animLine == 0)
            {
                if(animChar > AREAS_INFECTED_CHARS.length)
                {
                    animLine++;
                    animChar = 0;
                    nextCharTimeLeft = LINE_ANIMATION_DELAY;
                }
            }
            else if(animLine == 1)
            {
                if(animChar > DEPLOY_CHARS.length)
                {
                    animLine++;
                    animChar = 0;
                    nextCharTimeLeft = LINE_ANIMATION_DELAY;
                }
            }
            else if(animLine == 2)
            {
                if(animChar > locationChars.length)
                {
                    animLine++;
                    animChar = 0;
                    nextCharTimeLeft = LINE_ANIMATION_DELAY;
                }
            }
            else if(animLine == 3)
            {
                if(animChar > TOUCH_SCREEN_TO_START.length)
                {
                    animLine++;
                    animChar = 0;
                    nextCharTimeLeft = LINE_ANIMATION_DELAY;
                }
            }
            else 
            {
                animChar = 0;
                doneAnimatingChars = true;
            }
        }
        
        // Lines before animLine draw in full, the current line draws animChar characters, and
        // later lines are not drawn yet.
        if(animLine == 0)
        {
            textRend.drawTextLine(gl, innerTextLeft, innerTop, AREAS_INFECTED_CHARS, animChar);
        }
        else
        {
            textRend.drawTextLine(gl, innerTextLeft, innerTop, AREAS_INFECTED_CHARS, AREAS_INFECTED_CHARS.length);
        }
        
        if(animLine == 1)
        {
            textRend.drawTextLine(gl, innerTextLeft, innerTop + lineHeight, DEPLOY_CHARS, animChar);
        }
        else if(animLine > 1)
        {
            textRend.drawTextLine(gl, innerTextLeft, innerTop + lineHeight, DEPLOY_CHARS, DEPLOY_CHARS.length);
        }
        
        if(animLine == 2)
        {
            textRend.drawTextLine(gl, innerTextLeft, innerTop + (lineHeight * 2), locationChars, animChar);
        }
        else if(animLine > 2)
        {
            textRend.drawTextLine(gl, innerTextLeft, innerTop + (lineHeight * 2), locationChars, locationChars.length);
        }

        if(animLine == 3)
        {
            textRend.drawTextLine(gl, innerTextLeft, innerTop + (lineHeight * 3), TOUCH_SCREEN_TO_START, animChar);
        }
        else if(animLine > 3)
        {
            textRend.drawTextLine(gl, innerTextLeft, innerTop + (lineHeight * 3), TOUCH_SCREEN_TO_START, TOUCH_SCREEN_TO_START.length);
        }
        
        // After the text pass closes, the boss frame for level - 1 is drawn as a square
        // avgBossSize wide, left of the text column and level with its top.
        textRend.endText(gl);
        
        // draw the boss
        bossRenderer.draw(gl, level-1, 
                ((innerLeft + (avgBossSize / 2))) << 16, (innerTop + (avgBossSize / 2)) << 16,
                0, avgBossSize << 16, avgBossSize << 16);
        
        // draw the level boxes
        final int levelBoxWidth = innerWidth / 5 ;
        final int levelBoxBottom = (int)(LEVEL_BOX_BOTTOM_MARGIN_UNSCALED * config.scale2d) << 16;
        final int levelBoxHeight = (int)(LEVEL_BOX_HEIGHT_UNSCALED * config.scale2d) << 16;
        final int levelBoxHalfHeight = levelBoxHeight / 2;
        final int levelBoxY = (vph << 16) - levelBoxBottom - levelBoxHalfHeight;
        final int levelBoxWidthx = levelBoxWidth << 16;
        // Box i is centred at the viewport centre plus (i - 2) box widths, so the five boxes span
        // innerWidth with box 2 in the middle.
        final int levelBoxLeftCenter = ((vpw / 2) << 16) - (levelBoxWidthx * 2);
        int levelBoxX;
        
        final AnimatedSpriteRenderer levelBoxRend = this.levelBoxRenderer;
        
        int animPref;
        for(int i = 0; i < 5; i++)
        {
            levelBoxX = levelBoxLeftCenter + (i * levelBoxWidthx);
            if((level - 1) == i) 
            {
                // The current box shrinks by up to a quarter of a box width and back each second.
                // animPref is 0 at animation 0.5 and levelBoxWidthx / 4 at 0 or 1, and the same
                // amount comes off the height. Other boxes are drawn at a fixed 75%.
                animPref = (int)(((Math.abs(animation - 0.5f)) * 2.0f * levelBoxWidthx) * 0.25f);
                levelBoxRend.draw(gl, i, levelBoxX, levelBoxY, 0, levelBoxWidthx - animPref, levelBoxHeight - animPref);
            }
            else
            {
                levelBoxRend.draw(gl, i, levelBoxX, levelBoxY, 0, (int)(levelBoxWidthx * 0.75f), (int)(levelBoxHeight * 0.75f));
            }
        }
        
        final int levelLabelMargin = (int)(LEVEL_LABEL_MARGIN_UNSCALED * scale2d);

        textRend.startText(gl);
        
        gl.glPushMatrix();
        gl.glScalex(LEVEL_LABEL_SCALE, LEVEL_LABEL_SCALE, 65536);

        // Labels are drawn under the 0.75 scale set just above, so pixel positions are divided by
        // labelScale before drawing; this value must match LEVEL_LABEL_SCALE.
        float labelScale = 0.75f;
        
        float invLabelScale = 1.0f / labelScale;
        
        
        char lineChars[];
        int lineLen;

        
        final int textLineHeight = (int)(lineHeight * labelScale);
        
        for(int i = 0; i < 5; i++)
        {
            if((level - 1) == i) 
            {
                // The current level's label is tinted blue-white; the others are white.
                gl.glColor4x(65536/2, 65536/2, 65536, 65536);
            }
            else
            {
                gl.glColor4x(65536, 65536, 65536, 65536);
            }
            
            for(int j = 0; j < 2; j++)
            {
                lineChars = LEVEL_NAMES[(i * 2) + j];
                lineLen = lineChars.length;
                
                final int innerXPos = (int)(textRend.measureWidth(lineChars, lineLen) * labelScale);
                // Centres the label under its box in pixels: the box centre x taken out of 16.16,
                // minus half the label's scaled width.
                final int name_x = (((i * levelBoxWidthx) + levelBoxLeftCenter) / 65536) -  (innerXPos / 2);
                // Places the label half a box height plus a margin from the box centre, with the
                // second line one scaled line height further on.
                final int name_y = levelBoxY / 65536 + (levelBoxHeight / 65536) / 2 + levelLabelMargin + (textLineHeight * j);
                
                textRend.drawTextLine(gl, (int)(name_x * invLabelScale), (int)(name_y * invLabelScale), 
                                    lineChars, lineLen);
            }
        }

        gl.glColor4x(65536, 65536, 65536, 65536);
        gl.glPopMatrix();
        
        textRend.endText(gl);
        
    }

    @Override
    public void release()
    {
        // Each sub-renderer is released and then cleared, so a second call finds nulls and does
        // nothing.
        if(textRenderer != null) textRenderer.release();
        textRenderer = null;
        if(bgRenderer != null) bgRenderer.release();
        bgRenderer = null;
        if(bossRenderer != null) bossRenderer.release();
        bossRenderer = null;
        if(levelBoxRenderer != null) levelBoxRenderer.release();
        levelBoxRenderer = null;
        gameResources = null;
    }
    
}
