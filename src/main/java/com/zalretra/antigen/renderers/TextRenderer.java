/*
 * Renders single lines of character codes 32 to 126 with OpenGL ES 1.0 from a glyph atlas texture.
 * reInit measures every glyph with the given typeface and grows the atlas until all glyphs fit. It
 * then paints them, with an optional black stroke, into a bitmap and uploads it as a texture,
 * recording each glyph's texture origin and width. drawTextLine builds one fixed-point quad per
 * character in preallocated direct buffers and draws them with an index list built once in the
 * constructor. Drawing must sit between startText and endText, which set the matrix and bind the
 * atlas, and reInit must run before measuring or drawing.
 */
package com.zalretra.antigen.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.Log;

import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.GraphicsConfiguration;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.World;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextRenderer extends BaseRenderer
{
    private static final String TAG = "TextRenderer";
    private Typeface typeface;
    private float fontSize;
    /**
     * One entry per character from FIRST_CHAR up to but not including LAST_CHAR, indexed by code -
     * FIRST_CHAR.
     */
    private TextAtlasElement atlas[];
    private int textureId;
    private int atlasWidth;
    private int atlasHeight;
    private IntBuffer vertBuf;
    /**
     * Scratch arrays for one quad (4 vertices of x, y, z; 4 texture coordinates of u, v), reused
     * for every glyph so drawing allocates nothing.
     */
    private int[] tempVertArray = new int[4 * 3];
    private IntBuffer texBuf;
    private int[] tempTexArray = new int[4 * 2];
    private ShortBuffer indexBuf;
    private int stroke;
    private int horizSpacing;
    private static final boolean SHOW_WORLD_DIFFICULTY_LEVEL = false;
    
    private static final int STARTING_ATLAS_TEX_WIDTH = 256;
    private static final int STARTING_ATLAS_TEX_HEIGHT = 256;
    
    /**
     * Most glyphs one drawTextLine call draws; the direct buffers and the index list are sized for
     * this many quads.
     */
    public static final int LONGEST_LINE = 40;
    
    private static final int FIRST_CHAR = 32;
    private static final int LAST_CHAR = 127;
    
    /**
     * Cell height in pixels, including the stroke at top and bottom, and its 16.16 form;
     * uvCharHeightx is that height as a 16.16 fraction of the atlas height.
     */
    private int lineHeightx;
    public int lineHeight;
    private int uvCharHeightx;
    
    private char tickChars[] = new char[6];
    
    /**
     * Holds the digits of the FPS counter, which drawDebugInfo clamps to at most two.
     */
    private char fpsChars[] = new char[2];
    
    public TextRenderer(Context context, GL10 gl, GraphicsConfiguration graphicsConfig, Typeface tf, float fontSize, int stroke, int horizSpacing)
    {
        super(context);
        this.typeface = tf;
        this.fontSize = fontSize;
        // The buffers hold 16.16 fixed-point values, matching the GL_FIXED pointers set in
        // drawTextLine.
        this.vertBuf = createDirectIntBuffer(LONGEST_LINE * 6 * 3);
        this.texBuf = createDirectIntBuffer(LONGEST_LINE * 6 * 2);
        this.indexBuf =createDirectShortBuffer(LONGEST_LINE * 6);
        
        this.stroke = stroke;
        this.horizSpacing = horizSpacing;
        // Indices never change, so they are built once here; the atlas and texture are left to
        // reInit.
        generateIndices();
    }
    
    
    @Override
    public void loadLevel(GL10 gl, LevelData level) throws Exception
    {
    }

    
    @Override
    public void unloadLevel(GL10 gl)
    {
    }

    private void generateIndices()
    {
        short[] tempIndexArray = new short[6];
        
        ((Buffer) indexBuf).clear();
        
        // Quad i uses vertices 4i to 4i+3 as triangles (0,1,2) and (0,2,3), the vertex order
        // drawTextLine writes; at 40 quads the largest index is 159, well within a short.
        for(int i = 0; i < LONGEST_LINE; i++)
        {
            final short index = (short)(i * 4);
            
            tempIndexArray[0] = index;
            tempIndexArray[1] = (short) (index + 1);
            tempIndexArray[2] = (short) (index + 2);
            
            tempIndexArray[3] = index;
            tempIndexArray[4] = (short) (index + 2);
            tempIndexArray[5] = (short) (index + 3);
            
            indexBuf.put(tempIndexArray);
        }
        
        ((Buffer) indexBuf).position(0);

    }
    
    @Override
    public void reInit(GL10 gl, GraphicsConfiguration graphicsConfig)
    {
        // make a paint
        final Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(this.fontSize);
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        
        // is there a stroke?
        final Paint strokePaint = new Paint();
        // Without a stroke, this paint is left unconfigured and unused, since drawing with it is
        // also guarded by stroke > 0.
        if(stroke > 0)
        {
            strokePaint.setTextSize(this.fontSize);
            strokePaint.setTypeface(typeface);
            strokePaint.setTextAlign(Paint.Align.LEFT);
            strokePaint.setColor(0xFF000000);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(stroke);
            strokePaint.setAntiAlias(true);
        }

        final Paint.FontMetrics fm = paint.getFontMetrics();
        final int font_ascender = (int)fm.ascent;
        // ascent is negative, so descent - ascent is the full glyph height, and the stroke adds to
        // top and bottom: ascent -20, descent 6, stroke 1 gives 28.
        lineHeight = (int)(fm.descent - fm.ascent) + (stroke * 2);

        lineHeightx = lineHeight << 16;

        final int AT_WIDTH = STARTING_ATLAS_TEX_WIDTH;
        final int AT_HEIGHT = STARTING_ATLAS_TEX_HEIGHT;
        
        char currChar[] = new char[1];

        atlasHeight = AT_HEIGHT;
        atlasWidth = AT_WIDTH;
        boolean doubleWidth = true;
        boolean done = false;
        
        int x = 0;
        int y = 0;
        
        int width;
        
        // calculate the needed text atlas size
        while(!done)
        {
            // Each pass lays glyphs left to right and wraps to a new row when the next would pass
            // the right edge. If a new row would pass the bottom, one side is doubled (width
            // first, then alternating) and the pass restarts. From 256x256 the sizes go 512x256,
            // 512x512, 1024x512 and so on.
            x = 0;
            y = 0;
            done = true;
            for(int i = FIRST_CHAR; i < LAST_CHAR; i++)
            {
                currChar[0] = (char)i;
                // Cell width is the measured advance truncated to whole pixels plus the stroke on
                // both sides; the drawing loop computes it the same way, so glyphs land in the
                // cells this pass reserved.
                width = (int)paint.measureText(currChar, 0, 1) + (stroke * 2);
                
                // does it fit on the line?
                if(x + width > atlasWidth)
                {
                    x = 0;
                    y += lineHeight;
                    
                    // is there room?
                    if(y + lineHeight > atlasHeight)
                    {
                        // not enough space, grow one side (alternating) and try again
                        if(doubleWidth)
                        {
                            atlasWidth *= 2;
                        }
                        else
                        {
                            atlasHeight *= 2;
                        }
                        if(doubleWidth) doubleWidth = false; else doubleWidth = true;
                        done = false;
                        break;
                    }
                }
                
                x += width;
            }
        }
        
        Log.d(TAG, "Using Text Atlas " + atlasWidth + "x" + atlasHeight);
        
        // we have the atlas size, so render the chars to it
        x = 0;
        // Restarting at the origin repeats the layout of the last sizing pass, which fits the
        // final atlas.
        y = 0;
        
        // draw the chars
        uvCharHeightx = (int)((((float)lineHeight) / atlasHeight) * 65536);
        // uvCharHeightx, set just above, is line height over atlas height in 16.16: 32 pixels in a
        // 256-high atlas gives 0.125, stored as 8192.
        final Bitmap atlasBitmap = Bitmap.createBitmap(atlasWidth, atlasHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(atlasBitmap);

        this.atlas = new TextAtlasElement[LAST_CHAR - FIRST_CHAR];
        final TextAtlasElement atlas[] = this.atlas;
        
        for(int i = FIRST_CHAR; i < LAST_CHAR; i++)
        {
            currChar[0] = (char)i;
            width = (int)paint.measureText(currChar, 0, 1) + (stroke * 2);
          
            // does it fit on the line?
            if(x + width > atlasWidth)
            {
                x = 0;
                y += lineHeight;
            }
            
            // Stores the cell's origin as 16.16 fractions of the atlas size, while width stays in
            // pixels and is converted per draw; a cell at x 128 in a 512-wide atlas gets u =
            // 16384.
            atlas[i - FIRST_CHAR] = new TextAtlasElement((int)((((float)x) / atlasWidth) * 65536),
                                    (int)((((float)y) / atlasHeight) * 65536),
                                    width);
            
            canvas.save();
            // Clipping to the cell keeps glyph overhang out of neighbouring cells. The stroke is
            // drawn first so the white fill sits on top, and the baseline at y - ascent + stroke
            // keeps the tallest glyph just inside the cell.
            canvas.clipRect(x, y, x + width, y + lineHeight);
            if(stroke > 0) canvas.drawText(currChar, 0, 1, x + stroke, y - font_ascender + stroke, strokePaint);
            canvas.drawText(currChar, 0, 1, x + stroke, y - font_ascender + stroke, paint);
            
            canvas.restore();

            
            x += width;
        }
        
        Log.d(TAG, "used text atlas to " + x + "," + y);
        
        // load the bitmap to the texture
        int[] texsToGen = new int[1];

        // A new texture name is generated on each call and replaces textureId.
        gl.glGenTextures(1, texsToGen, 0);
        textureId = (texsToGen[0]); 
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        // Set wrapping and filtering
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Nearest filtering samples single texels, so no colour blends in from neighbouring atlas
        // cells.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, atlasBitmap, 0);

        // Once uploaded, the pixels live in the texture, so the bitmap's memory is freed right
        // away.
        atlasBitmap.recycle();     
    }
    
    public void drawDebugInfo(GL10 gl, GraphicsConfiguration graphicsConfig, World world)
    {
        // draw the fps counter
        final int vpWidth = graphicsConfig.viewportWidth;
        final int vpHeight = graphicsConfig.viewportHeight;
        if(graphicsConfig.showFPS)
        {
            // The count is clamped to 0..99 so its digits fit the two-character fpsChars; the text
            // sits 30 scaled pixels in from the right and bottom edges.
            int num = world.fps;
            if(num > 99) num = 99;
            if(num < 0) num = 0;
            int size = GameUtil.getSize(num);
            GameUtil.getChars(num, size, fpsChars);
            this.drawTextLine(gl, vpWidth - (int)(graphicsConfig.scale2d * 30),
                    vpHeight - (int)(graphicsConfig.scale2d * 30), 
                    fpsChars, size);
        }
    }
    
    public void startText(GL10 gl)
    {
        // The matrix pushed here is popped in endText, so each startText needs a matching endText.
        // Loading identity stops earlier transforms from reaching the text; callers may scale
        // after this call.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        
        // set all 2d text verts to clockwise
        gl.glFrontFace(GL10.GL_CW);

    }
    
    public void endText(GL10 gl)
    {
        gl.glPopMatrix();
    }
    
    public void drawTextLine(GL10 gl, int x, int y, char[] chars, int length)
    {
        final IntBuffer vertBuf = this.vertBuf;
        final IntBuffer texBuf = this.texBuf;
        final ShortBuffer indexBuf = this.indexBuf;
        
        ((Buffer) vertBuf).clear();
        ((Buffer) texBuf).clear();
        ((Buffer) indexBuf).clear();
        
        int len = length;
        
        // Longer lines are cut to 40 characters, the number of quads the buffers and indices hold.
        if(len > LONGEST_LINE) len = LONGEST_LINE;
        
        final TextAtlasElement atlas[] = this.atlas;

        int xx;
        int charWidthx;
        int uvCharWidthX;
        
        // Positions are converted to 16.16 fixed point; xx is the pen position and advances per
        // glyph.
        xx = x << 16;
        final int yyx = y << 16;
        final int lineHeightx = this.lineHeightx;
        final int uvCharHeightx = this.uvCharHeightx;
        
        final int[] vertArrayTemp = tempVertArray;
        final int[] texArrayTemp = tempTexArray;
        
        // lets assume the z value doesn't change here.
        vertArrayTemp[2] = 0;
        vertArrayTemp[5] = 0;
        vertArrayTemp[8] = 0;
        vertArrayTemp[11] = 0;
        
        TextAtlasElement currAtlasE;
        int quads = 0;
        
        for(int i = 0; i < len; i++)
        {
            // Characters outside 32..126 are skipped without moving the pen or adding a quad.
            if(chars[i] >= FIRST_CHAR && chars[i] < LAST_CHAR) 
            {
                currAtlasE = atlas[chars[i] - FIRST_CHAR];
                
                // This holds the glyph's pixel width in 16.16. The vertices are
                // written top-left, top-right, then the two corners lineHeight further along y
                // (right, then left); the index pattern relies on this order.
                charWidthx = currAtlasE.width << 16;
                // Glyph width as a 16.16 fraction of the atlas width: 14 pixels in a 512-wide
                // atlas gives 1792.
                uvCharWidthX = (int)((((float)currAtlasE.width) / atlasWidth) * 65536);
                final int u = currAtlasE.u;
                final int v = currAtlasE.v;
                
                // v1
                vertArrayTemp[0] = xx;
                vertArrayTemp[1] = yyx;
                
                // v2
                vertArrayTemp[3] = xx + charWidthx;
                vertArrayTemp[4] = yyx;
                
                // v3
                vertArrayTemp[6] = xx + charWidthx;
                vertArrayTemp[7] = yyx + lineHeightx;
                
                // v4
                vertArrayTemp[9] = xx;
                vertArrayTemp[10] = yyx + lineHeightx;
                
                
                // tex v1
                texArrayTemp[0] = u;
                texArrayTemp[1] = v;
                
                // tex v2
                texArrayTemp[2] = u + uvCharWidthX;
                texArrayTemp[3] = v;
                
                // tex v3
                texArrayTemp[4] = u + uvCharWidthX;
                texArrayTemp[5] = v + uvCharHeightx;
                
                // tex v4
                texArrayTemp[6] = u;
                texArrayTemp[7] = v + uvCharHeightx;
                
                vertBuf.put(vertArrayTemp, 0, 4 * 3);
                texBuf.put(texArrayTemp, 0, 4 * 2);
                
                // The pen advances by glyph width plus horizSpacing, which may be negative: a
                // 10-pixel glyph with spacing -2 moves the next glyph 8 pixels along.
                xx += charWidthx + (horizSpacing << 16);
                quads++;
            }
        }
        
        ((Buffer) vertBuf).position(0);
        ((Buffer) texBuf).position(0);
        
        // Both buffers were rewound after the puts so GL reads from the first quad.
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuf);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertBuf);
        
        // Only the quads written above are drawn.
        gl.glDrawElements(GL10.GL_TRIANGLES, quads * 6, GL10.GL_UNSIGNED_SHORT, indexBuf);
    }
    
    public int measureWidth(char chars[], int length)
    {
        // Sums cell width plus spacing for each character, including after the last, so with
        // spacing -2 three 10-pixel glyphs measure 24 unscaled pixels.
        int width = 0;
        final TextAtlasElement atlas[] = this.atlas;
        
        for(int i = 0; i < length; i++)
        {
            width += atlas[chars[i] - FIRST_CHAR].width + horizSpacing;
        }
        return width;
    }
    
    @Override
    public void release()
    {
        // Clears the references held for drawing so they can be collected.
        typeface = null;
        atlas = null;
        vertBuf = null;
        texBuf = null;
    }
    
    /**
     * Atlas cell for one glyph: u and v are its top-left corner as 16.16 fractions of the atlas
     * size, and width is the cell width in pixels including the stroke.
     */
    private class TextAtlasElement
    {
        public int u;
        public int v;
        public int width;
        
        public TextAtlasElement(int u, int v, int width)
        {
            super();
            this.u = u;
            this.v = v;
            this.width = width;
        }
        
    }
}
