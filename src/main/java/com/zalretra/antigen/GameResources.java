package com.zalretra.antigen;

import android.content.Context;

/**
 * GameResources holds the sound, vibration and music resources along with the
 * world and level data, and releases them when the game is done.
 */
public class GameResources {

    // Loaded once we get loadResources.
    public SoundManager soundManager;
    public VibrationManager vibrationManager;
    public GameMusicPlayer musicPlayer;
    
    // The game world and the current level data.
    public World world;
    public LevelData levelData;
    
    public GameResources() {
        // The world exists from construction on, while the managers stay null until loadResources.
        world = new World();
    }
    
    public void loadResources(Context c) {
        c.getResources();
        soundManager = new SoundManager(c);
        vibrationManager = new VibrationManager(c);
        musicPlayer = new GameMusicPlayer(c);
    }
    
    /**
     * Each field is null-checked and then cleared, so this does nothing harmful before
     * loadResources or on a second call. Afterwards world is null too.
     */
    public void release() {
        if (soundManager != null)  {
            soundManager.release();
        }
        
        soundManager = null;
        
        if (levelData != null) {
            levelData.release();
        }
        
        levelData = null;
        
        if (vibrationManager != null) {
            vibrationManager.release();
        }
        
        vibrationManager = null;
        
        if (musicPlayer != null) {
            musicPlayer.release();
        }
        
        musicPlayer = null;
        
        if (world != null) {
            world.release();
        }
        
        world = null;
    }
}
