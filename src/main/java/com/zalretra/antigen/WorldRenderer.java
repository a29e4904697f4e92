/*
 * Drives all OpenGL ES 1.x drawing for the game on the GLSurfaceView render thread, handing each
 * layer to specialised renderers that it creates, loads and releases. Each onDrawFrame call takes
 * the world lock. While the world needs loading, it draws a progress screen and advances one load
 * step per frame through updateLoadState and load. Once every step has run, it draws the level and
 * then either the story screen or the shadowed game objects and HUD. onSurfaceChanged resets the
 * viewport and scale factors and clears world.isRendererReady, which makes the next frames rerun
 * the load steps; release frees the renderers and drops the world.
 */
package com.zalretra.antigen;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.GameItem;
import com.zalretra.antigen.gameobjects.Molecule;
import com.zalretra.antigen.gameobjects.Particle;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.antigen.level.Level1LevelScript;
import com.zalretra.antigen.level.SurvivorLevelScript;
import com.zalretra.antigen.renderers.BossRenderer;
import com.zalretra.antigen.renderers.EnemyRenderer;
import com.zalretra.antigen.renderers.HUDRenderer;
import com.zalretra.antigen.renderers.ItemRenderer;
import com.zalretra.antigen.renderers.LevelRenderer;
import com.zalretra.antigen.renderers.LoadingRenderer;
import com.zalretra.antigen.renderers.MoleculeRenderer;
import com.zalretra.antigen.renderers.ParticleRenderer;
import com.zalretra.antigen.renderers.PlayerRenderer;
import com.zalretra.antigen.renderers.StoryStartScreenRenderer;
import com.zalretra.xyzutils.GLHelper;

import java.math.BigDecimal;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class WorldRenderer implements GLSurfaceView.Renderer 
{
    private static final String TAG = "WorldRenderer";
    
    /**
     * Height of the fixed coordinate space in which game objects are drawn; projectReferenceScale
     * maps GameConstants.GAME_WIDTH by this height onto the whole viewport, so a 480-pixel-high
     * viewport gets scale2d 480 / 320 = 1.5.
     */
    public static final int REFERENCE_HEIGHT = 320; 

    /**
     * Fixed-point unit, 1 << 16 = 65536; onSurfaceChanged multiplies the world bounds by it, so
     * world.rightx and world.bottomx hold the reference width and height times 65536.
     */
    public static final int ONE = (0x1 << 16);
    
    /**
     * Highest step index handled by load: steps 0 to 8 each set up one renderer, so the loading
     * screen is given PROGRESS_STEPS + 1 = 9 steps, and the call with step 9 reports completion.
     */
    public static final int PROGRESS_STEPS = 8;
    
    private Context 			context;
    private GameResources 		gameResources;
    private World				world;

    private GraphicsConfiguration graphicsConfig;
    
    public float viewAspectRatio;
       
    /**
     * Millisecond timestamps of the current and previous ready frame; their difference goes to the
     * renderers as renderFrameDelta. Only ready frames update them, so the first delta after a
     * reload spans the whole loading time.
     */
    private long curRenderFrame;    
    private long lastRenderFrame;
    private long renderFrameDelta;

    private LevelRenderer 		levelRenderer;
    private PlayerRenderer 		playerRenderer;
    private ItemRenderer 		itemRenderer;
    private EnemyRenderer 		enemyRenderer;
    private HUDRenderer 		hudRenderer;
    private LoadingRenderer 	loadingRenderer;
    private StoryStartScreenRenderer storyRenderer;
    private ParticleRenderer 	particleRenderer;
    private MoleculeRenderer 	moleculeRenderer;
    private BossRenderer 		bossRenderer;
    
    /**
     * FPS sampling state for checkFPS: the timestamp of the previous ready frame in ms, plus the
     * count and summed milliseconds of intervals collected toward the current batch of ten.
     */
    private long lastFrameDraw = 0;
    private int frameSamplesCollected = 0;
    private int frameSampleTime = 0;
    
    /**
     * isLoading stays true across the frames of a load sequence, so updateLoadState resets the
     * loading screen and loadingStep only at the start of a sequence; loadingStep is the step that
     * load runs next.
     */
    private boolean isLoading;
    private int loadingStep;
    
    public WorldRenderer(Context context, GameResources gameResources, GraphicsConfiguration graphicsConfig)
    {
        this.context = context;
        this.gameResources = gameResources;
        this.world = gameResources.world;
        
        // Starting with the flag false means no game frame is drawn until updateLoadState has run
        // the full load sequence.
        world.isRendererReady = false;
        
        isLoading = false;
        loadingStep = 0;
        
        this.graphicsConfig = graphicsConfig;
    }
    
    /**
     * Clears the screen and draws the progress screen in pixel coordinates. glFinish then blocks
     * until those commands complete, so the screen is finished before the caller runs the load
     * step that follows in the same frame.
     */
    private void drawLoading(GL10 gl, int step)
    {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        projectActualPixels(gl);
        loadingRenderer.draw(gl, graphicsConfig, step);

        // Flush the renderer
        gl.glFinish();
    }    
    
    public void onDrawFrame(GL10 gl) 
    {
        // A local copy is used so that release, which nulls the field, cannot change the reference
        // this frame works with.
        World world = this.world;
        if(world == null)
        {
            Log.d(TAG, "World is null");
            return;
        }

        /*
         * We get a lock on the world so that we can be assured
         * that the state of the world remains unchanged during
         * the entire period when we are drawing.
         */
        world.getLock();
        
        // The finally block sets updateNeeded and releases the lock on every path, including
        // loading frames and frames that throw.
        try
        {
            // Initialize the renderers, as necessary
            boolean isReady = updateLoadState(gl, world);
            
            // False while loading, and also when the world is neither loading nor loaded; then
            // nothing is cleared or drawn apart from any progress screen drawn inside
            // updateLoadState.
            if(isReady) {

                lastRenderFrame = curRenderFrame;
                curRenderFrame = System.nanoTime() / 1000000L;
                // lastRenderFrame is 0 only before the first ready frame, so the delta keeps its
                // initial 0 there instead of a difference taken from 0.
                if(lastRenderFrame > 0)
                {
                    renderFrameDelta = curRenderFrame - lastRenderFrame;
                }

                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();


                Player player = world.thisPlayer;
                
                // The level is drawn in actual pixel coordinates behind every other layer; depth
                // testing is disabled in onSurfaceCreated, so layers overlap in the order they are
                // drawn.
                projectActualPixels(gl);
                levelRenderer.draw(gl, world, renderFrameDelta);

                // Pending game start: show the story screen
                if (world.gameState == GameConstants.STATE_STORY) {

                    // In the story state only the level and the story screen are drawn; objects,
                    // damage area and HUD are skipped.
                    storyRenderer.draw(gl, graphicsConfig, world, renderFrameDelta);
                } else {

                    // Game objects use the reference space, GAME_WIDTH by REFERENCE_HEIGHT,
                    // stretched to the viewport whatever its aspect ratio.
                    projectReferenceScale(gl);

                    player = world.thisPlayer;

                    Enemy [] enemies = world.enemies;

                    ManagedArray<Molecule>	molecules = world.molecules;

                    GameItem [] items = world.items;
                    ManagedArray<Particle>	particles = world.particles;

                    // All shadows are drawn before any object, so every sprite covers them, not
                    // only its own; determineGPUCapabilities turns this pass off for the software
                    // renderer.
                    if(graphicsConfig.shadows)
                    {
                        if(molecules != null) { moleculeRenderer.drawShadows(gl, molecules); }
                        if(items != null) { itemRenderer.drawShadows(gl, items); }
                        if(player != null) { playerRenderer.drawShadow(gl, player); }
                        if(enemies != null) { enemyRenderer.drawShadows(gl, enemies); }
                        if (world.boss != null) { bossRenderer.drawShadows(gl, world.boss); }
                    }

                    // Particles come before enemies, boss, molecules, items and player, so they
                    // appear behind all of them.
                    if(graphicsConfig.fx)
                    {
                        if( particles != null) { particleRenderer.draw(gl, particles); }
                    }

                    if(enemies != null) { enemyRenderer.draw(gl, enemies, player, renderFrameDelta); }
                    if (world.boss != null) { bossRenderer.draw(gl, world.boss, player, renderFrameDelta); }
                    if(molecules != null) { moleculeRenderer.draw(gl, molecules); }
                    if(items != null) { itemRenderer.draw(gl, items); }
                    if(player != null) { playerRenderer.draw(gl, player, renderFrameDelta); }
                    // Health meters are drawn after all objects so that no sprite covers them.
                    if(enemies != null) { enemyRenderer.drawHealthMeter(gl, enemies); }
                    // Switches back to pixel coordinates for the damage area and the HUD overlay.
                    projectActualPixels(gl);

                    levelRenderer.drawDamageArea(gl, world);

                    // The HUD text is set again each frame: the localized pause string while
                    // paused, otherwise world.text.
                    HUDRenderer hudRenderer = this.hudRenderer;
                    if(hudRenderer != null)
                    {
                        if(world.isPaused) {
                            hudRenderer.setText(context.getString(R.string.mode_pause));
                        } else {
                            hudRenderer.setText(world.text);
                        }
                        hudRenderer.draw(gl, graphicsConfig, world);
                    }

                }
                
                // Sampled only on ready frames; the interval that spans a load still counts at its
                // full length.
                checkFPS(world);
            }
        } finally {
            // Set on every frame, whether drawn or not, before the lock is released.
            world.updateNeeded = true;
            world.releaseLock();
        }
	}
    
    /**
     * Maps one unit to one viewport pixel with the origin at the top-left and y growing downward,
     * since gluOrtho2D gets bottom = viewportHeight and top = 0. Leaves GL_MODELVIEW current so
     * that renderer transforms do not touch the projection.
     */
    private void projectActualPixels(GL10 gl) {
        // Set up the view projection matrix.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluOrtho2D(gl, 0, graphicsConfig.viewportWidth, graphicsConfig.viewportHeight, 0);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /**
     * Same top-left, y-down layout as projectActualPixels, but over the fixed GAME_WIDTH by
     * REFERENCE_HEIGHT space; on a 480-pixel-high viewport one reference unit covers 1.5 pixels
     * vertically.
     */
    private void projectReferenceScale(GL10 gl) {
        // Set up the view projection matrix.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        
        GLU.gluOrtho2D(gl, 0, GameConstants.GAME_WIDTH, REFERENCE_HEIGHT, 0);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }
    
    /**
     * Decides each frame whether the world can be drawn, and otherwise advances loading by one
     * step. It returns true only in the branch where world.isRendererReady is already set, and
     * never on the frame that finishes loading, so the first game frame is the one after it.
     */
    private boolean updateLoadState(GL10 gl, World world)
    {
        boolean isReady = false;
        
        // Pending level start
        if(world.gameState == GameConstants.STATE_LOADING && !world.levelLoaded && !isLoading)
        {
            // The previous level's data is released before a new LevelData replaces it.
            if(gameResources.levelData != null)
            {
                gameResources.levelData.release();
            }
            
            gameResources.levelData = new LevelData();

            if(world.level == 1)
            {                    	
                gameResources.levelData.levelScript = new Level1LevelScript(gameResources);
            } else if(world.level == GameConstants.SURVIVOR_MODE_LEVEL)
            {
                gameResources.levelData.levelScript = new SurvivorLevelScript(gameResources);
            }
            else
            {
                // Levels other than 1 and SURVIVOR_MODE_LEVEL have no script; the exception leaves
                // onDrawFrame after its finally block releases the lock.
                throw new RuntimeException("Invalid level=" + world.level);
            }
            
            // Forces the load sequence below to start this frame, so the renderers pick up the new
            // level data.
            world.isRendererReady = false;
        }
        
        // A load runs only while the world is in the loading state or already loaded; otherwise
        // nothing is drawn until one of those holds.
        if(!world.isRendererReady)
        {
            // If the caller was not initializing this world,
            // try to kickstart the initialization process
            if(world.gameState == GameConstants.STATE_LOADING || world.levelLoaded)
            {
                // On the first frame of a sequence: create the loading renderer once, reset it for
                // the current surface, and restart at step 0. After a surface change this replays
                // all steps with world.levelLoaded already true, so load only reinitialises the
                // renderers and leaves their level data alone.
                if(!isLoading)
                {
                    if(loadingRenderer == null)
                    {
                        loadingRenderer = new LoadingRenderer(context, gameResources, gl, graphicsConfig);
                        loadingRenderer.setProgressSteps(PROGRESS_STEPS + 1);
                    }

                    loadingRenderer.reInit(gl, graphicsConfig);
                    loadingStep = 0;
    
                    Log.i(TAG, "Initializing/Loading Renderers...");
                }
    
                drawLoading(gl, loadingStep);
    
                // One step per frame keeps each frame short and lets the progress screen update
                // between steps; a step that throws is logged inside load and still counted, so
                // the sequence moves on.
                boolean hasMore = load(gl, loadingStep);
                
                // Step 9 returns false, and only then are levelLoaded and isRendererReady set; so
                // load sees a new level on every step of that level's sequence.
                if(!hasMore)
                {
                    isLoading = false;
                    world.isRendererReady = true;
                    world.levelLoaded = true;
                }
                else
                {
                    isLoading = true;
                }
                
                loadingStep++;
            }
        }
        else
        {
            isReady = world.gameState == GameConstants.STATE_LOADING || world.isRendererReady;
        }
        
        return isReady;
    }
    
    /**
     * Averages ten frame intervals at a time: if ten intervals sum to 500 ms, world.fps becomes
     * 10000 / 500 = 20. The first call only records a timestamp.
     */
    private void checkFPS(World world)
    {
        long curframe = System.nanoTime()/1000000L;
        
        if(lastFrameDraw != 0)
        {
            int msTimeDelta = (int)(curframe - lastFrameDraw);
            
            frameSampleTime += msTimeDelta;
            frameSamplesCollected++;
            
            if(frameSamplesCollected == 10)
            {
                world.fps = 10000/frameSampleTime;
                frameSampleTime = 0;
                frameSamplesCollected = 0;
            }
        }
        lastFrameDraw = curframe;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        
        Log.d(TAG, "OpenGL Surface Changed to (" + width + "x" + height + ")");

        // Clearing the flag makes the next frames rerun the load steps, so every renderer is
        // reinitialised for the new surface size.
        world.isRendererReady = false;
        
        // World bounds stay in the reference space whatever the screen size; the leftx to bottomx
        // bounds are in 65536ths of a reference unit.
        world.width = GameConstants.GAME_WIDTH;
        world.height = REFERENCE_HEIGHT;
        world.leftx = 0;
        world.rightx = GameConstants.GAME_WIDTH * ONE;
        world.topx = 0;
        world.bottomx = REFERENCE_HEIGHT * ONE;
        
    	graphicsConfig.viewportWidth = width;
    	graphicsConfig.viewportHeight = height;
    	// Scale factors from reference units to pixels: an 800x480 viewport gives scale2d and
    	// gameToViewportScaleY of 480 / 320 = 1.5, and gameToViewportScaleX of 800 / GAME_WIDTH.
    	graphicsConfig.scale2d = (float)height / REFERENCE_HEIGHT;
    	graphicsConfig.gameToViewportScaleX = (float)width / GameConstants.GAME_WIDTH;
    	graphicsConfig.gameToViewportScaleY = (float)height / (float)REFERENCE_HEIGHT;
    	
        // Small-screen mode needs both dimensions below the reference size; a screen that is short
        // in only one of them stays false.
        if(height < REFERENCE_HEIGHT && width < GameConstants.GAME_WIDTH) {
        	graphicsConfig.smallScreenMode = true;
        } else {
        	graphicsConfig.smallScreenMode = false;
        }
        
        // Default pixel projection, the same one projectActualPixels sets; drawLoading and
        // onDrawFrame set their own projection again before drawing.
        gl.glViewport(0, 0, width, height);
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluOrtho2D(gl, 0, width, height, 0);
    }	

    /**
     * Runs only the given step. Steps 0 to 8 each create one renderer on first use, swap its level
     * data when the level is new, and always reinitialise it for the current GL surface and
     * config. Returns true while steps remain and false for any step past 8.
     */
    private boolean load(GL10 gl, int step)
    {
        boolean hasMore = true;
        
        try
        {
            // Stays true for every step of a new level's sequence, because updateLoadState sets
            // levelLoaded only after the last step.
            boolean isNewLevel = !world.levelLoaded; 
            
            if(step == 0)
            {
                if(levelRenderer == null)
                {
                    levelRenderer = new LevelRenderer(context, gameResources, gl, graphicsConfig);
                }
    
                if(isNewLevel)
                {
                    // unloadLevel precedes loadLevel so that each renderer drops the previous
                    // level before it takes the levelData built in updateLoadState.
                    levelRenderer.unloadLevel(gl);
                    levelRenderer.loadLevel(gl, gameResources.levelData);
                }
                
                levelRenderer.reInit(gl, graphicsConfig);
            }
            else if(step == 1)
            {
                if(playerRenderer == null)
                {
                    playerRenderer = new PlayerRenderer(context, gameResources, gl, graphicsConfig);
                }
    
                if(isNewLevel)
                {
                    playerRenderer.unloadLevel(gl);
                    playerRenderer.loadLevel(gl, gameResources.levelData);
                }
                
                playerRenderer.reInit(gl, graphicsConfig);
            }
            else if(step == 2)
            {
                if(itemRenderer == null)
                {
                    itemRenderer = new ItemRenderer(context, gameResources, gl, graphicsConfig);
                }
    
                if(isNewLevel)
                {
                    itemRenderer.unloadLevel(gl);
                    itemRenderer.loadLevel(gl, gameResources.levelData);
                }
                
                itemRenderer.reInit(gl, graphicsConfig);
            }
            else if(step == 3)
            {
                if(enemyRenderer == null)
                {
                    enemyRenderer = new EnemyRenderer(context, gameResources, gl, graphicsConfig);
                }
    
                if(isNewLevel)
                {
                    enemyRenderer.unloadLevel(gl);
                    enemyRenderer.loadLevel(gl, gameResources.levelData);
                }
                
                enemyRenderer.reInit(gl, graphicsConfig);
            }
            else if(step == 4)
            {
                if(hudRenderer == null)
                {
                    hudRenderer = new HUDRenderer(context, gameResources, gl, graphicsConfig, world);
                }
                
                if(isNewLevel)
                {
                    hudRenderer.unloadLevel(gl);
                    hudRenderer.loadLevel(gl, gameResources.levelData);
                }
                
                hudRenderer.reInit(gl, graphicsConfig);
            }
            else if(step == 5)
            {
                if(particleRenderer == null)
                {
                    particleRenderer = new ParticleRenderer(context, gameResources, gl, graphicsConfig);
                }
    
                if(isNewLevel)
                {
                    particleRenderer.unloadLevel(gl);
                    particleRenderer.loadLevel(gl, gameResources.levelData);
                }
                
                particleRenderer.reInit(gl, graphicsConfig);
            }
            else if(step == 6)
            {
                if(moleculeRenderer == null)
                {
                    moleculeRenderer = new MoleculeRenderer(context, gameResources, gl, graphicsConfig);
                }
    
                if(isNewLevel)
                {
                    moleculeRenderer.unloadLevel(gl);
                    moleculeRenderer.loadLevel(gl, gameResources.levelData);
                }
                
                moleculeRenderer.reInit(gl, graphicsConfig);
            }
            else if(step == 7)
            {
                if(storyRenderer == null)
                {
                    storyRenderer = new StoryStartScreenRenderer(context, gameResources, gl, graphicsConfig, world);
                }
    
                if(isNewLevel)
                {
                    storyRenderer.unloadLevel(gl);
                    storyRenderer.loadLevel(gl, gameResources.levelData);
                }
                
                storyRenderer.reInit(gl, graphicsConfig);
            }
            else if(step == 8)
            {
                if (bossRenderer == null) {
                    bossRenderer = new BossRenderer(context, gameResources, gl, graphicsConfig);
                }

                if (isNewLevel) {
                    bossRenderer.unloadLevel(gl);
                    bossRenderer.loadLevel(gl, gameResources.levelData);
                }

                bossRenderer.reInit(gl, graphicsConfig);
            }
            else
            {
                // Done loading, return to just drawing.
                hasMore = false;
            }
        }
        catch(Throwable t)
        {
            // Throwables are caught and hasMore stays true, so the caller moves past the failed
            // step. release nulls context and gameResources, so if either is null the failure is
            // logged as information rather than as an error.
            if(context != null && gameResources != null)
            {
                Log.e(TAG, t.getMessage(), t);
            }
            else
            {
                Log.i(TAG, "context or resources cleared while loading.");
            }
        }
        
        return hasMore;
    }
    
    /**
     * Reads the shared world flag. Only the final load step sets it true in this class; the
     * constructor, onSurfaceChanged, a new level and release clear it.
     */
    public boolean isReady()
    {
        return world.isRendererReady; 
    }

    /**
     * Sets GL state that every frame relies on: alpha blending, no depth test so draw order
     * decides overlap, face culling, 2D textures, and vertex and texcoord client arrays. It then
     * fills graphicsConfig from the GPU and logs the EGL config's buffer sizes.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
        Log.d(TAG, "OpenGL Surface Created");

        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        
        float [] color = { 0.0f, 0.0f, 0.0f, 0.0f }; // Black
        gl.glClearColor(color[0], color[1], color[2], color[3]);
        
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
        gl.glEnable(GL10.GL_TEXTURE_2D);        // Enable Texture Mapping

        gl.glEnable(GL10.GL_BLEND);

        gl.glShadeModel(GL10.GL_FLAT);

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);        

        // set our vertex pointer to the most inclusive thing we will render
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);   
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        determineGPUCapabilities(gl);
        
        Log.i(TAG, "Texture Quality = " + graphicsConfig.textureRes);
        
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetCurrentDisplay();
        
        // A one-element array reused for every attribute query; each log line reads it right after
        // its own query.
        int [] value = new int [1];
        
        egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value);
        
        Log.i(TAG, String.format("EGL_DEPTH_SIZE  = %d", value[0]));

        egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE , value);

        Log.i(TAG, String.format("EGL_BUFFER_SIZE  = %d", value[0]));
        
        egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value);

        Log.i(TAG, String.format("EGL_RED_SIZE  = %d", value[0]));

        egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value);

        Log.i(TAG, String.format("EGL_BLUE_SIZE  = %d", value[0]));

        egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE , value);

        Log.i(TAG, String.format("EGL_GREEN_SIZE  = %d", value[0]));

        egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value);

        Log.i(TAG, String.format("EGL_ALPHA_SIZE  = %d", value[0]));
        
    }
    
    /**
     * Parses the GL version string and extensions into graphicsConfig flags. VBOs and hardware
     * mipmap generation are enabled for GL 1.1 or later, or when the matching extension is
     * reported; these two flags are only ever set true here. Parallax, shadows and effects are
     * turned on, then turned off again for the PixelFlinger software renderer, which also gets
     * textureFilter 0, logged as nearest-neighbour filtering.
     */
    public void determineGPUCapabilities(GL10 gl)
    {
        String vendor = gl.glGetString(GL10.GL_VENDOR);
        String renderer = gl.glGetString(GL10.GL_RENDERER);
        String version = gl.glGetString(GL10.GL_VERSION);
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        BigDecimal glVersion = new BigDecimal("1.0");
        BigDecimal glESVersion = new BigDecimal("1.0");
        BigDecimal compareVersion = new BigDecimal("1.1");
        String profile = "CM";
        
        // A string such as "OpenGL ES-CM 1.1" yields profile "CM" and glVersion 1.1. Any vendor
        // text after the number is skipped.
        if(version.startsWith("OpenGL ES-"))
        {
            String remainingVString = version.substring("OpenGL ES-".length());
            
            int spaceIdx = remainingVString.indexOf(" ");
            
            profile = remainingVString.substring(0, spaceIdx);
            remainingVString = remainingVString.substring(spaceIdx + 1);
            spaceIdx = remainingVString.indexOf(" ");
            glVersion = new BigDecimal(spaceIdx < 0 ? remainingVString : remainingVString.substring(0, spaceIdx));
        }        
        else
        {
            // The defaults set above, profile CM and version 1.0, are kept; at 1.0 the two feature
            // checks below depend only on the extensions.
            Log.w(TAG, "Unable to parse version string - assuming OpenGL ES-CM 1.0");
        }
        
        // Query gl vendor
        // Query gl version
        // Query features        
        Log.i(TAG, "Determining OpenGL Capabilities");
        Log.i(TAG, "OpenGL Vendor [" + vendor + "]");
        Log.i(TAG, "OpenGL Renderer [" + renderer + "]");
        Log.i(TAG, "OpenGL Version [" + version + "] [" + profile + "] [" + glVersion + "]");
        Log.i(TAG, "GL Extensions [" + extensions + "]");
        
        // BigDecimal comparison by value: 1.0 is below 1.1 and needs the extension, while 1.1
        // passes directly.
        if(glVersion.compareTo(compareVersion) >= 0 || GLHelper.checkExtension(gl, "vertex_buffer_object"))
        {
            Log.i(TAG, "VBOs Supported");
            graphicsConfig.supportsVBOs = true;
        }

        if(glVersion.compareTo(compareVersion) >= 0 || GLHelper.checkExtension(gl, "generate_mipmap"))
        {
            Log.i(TAG, "HW Mipmap generation supported");
            graphicsConfig.supportsHWmipmapgen = true;
        }
        
        // Passed the minimum requirements to provide the fully rich experience
        graphicsConfig.parallaxScrolling = true;
        graphicsConfig.shadows = true;
        graphicsConfig.fx = true;
        
        // Test for known devices that are below the minimum specs
        if(renderer.contains("PixelFlinger"))
        {
            Log.w(TAG, "Software Renderer (Pixel Flinger) is below the minimum requirements.");
            Log.d(TAG, "Disabling Parallax scrolling");
            graphicsConfig.parallaxScrolling = false;
            Log.d(TAG, "Disabling Shadows");
            graphicsConfig.shadows = false;
            Log.d(TAG, "Disabling Special FX");
            graphicsConfig.fx = false;
            Log.d(TAG, "Forcing nearest neighbor filtering");
            graphicsConfig.textureFilter = 0;
        }

        Log.i(TAG, "Finished determining OpenGL capabilities.");
    }
    
    /**
     * Marks the world not ready first, then drops the context, world and resources so that a later
     * onDrawFrame returns at once. It releases and nulls each renderer that was created, so
     * calling release a second time skips every step.
     */
    public void release()
    {
        // Mark as not ready, in case renderThread is occasionally looking at it.
        if(world != null)
        {
            world.isRendererReady = false;
        }
        
        context = null;
        world = null;
        gameResources = null;
        
        if(levelRenderer != null) { levelRenderer.release(); }
        levelRenderer = null;
        
        if(playerRenderer != null) { playerRenderer.release(); }
        playerRenderer = null;
        
        if(enemyRenderer != null) { enemyRenderer.release(); }
        enemyRenderer = null;
        
        if(itemRenderer != null) { itemRenderer.release(); }
        itemRenderer = null;
        
        if(hudRenderer != null) { hudRenderer.release(); }
        hudRenderer = null;
        
        if(loadingRenderer != null) { loadingRenderer.release(); }
        loadingRenderer = null;
        
        if(storyRenderer != null) { storyRenderer.release(); }
        storyRenderer = null;
        
        if (bossRenderer != null) { bossRenderer.release(); }
        bossRenderer = null;
        
        if(particleRenderer != null) { particleRenderer.release(); }
        particleRenderer = null;
        
        if(moleculeRenderer != null) { moleculeRenderer.release(); }
        moleculeRenderer = null;
    }    

}
