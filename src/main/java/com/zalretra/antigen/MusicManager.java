package com.zalretra.antigen;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Plays the background music, one song at a time, looping. A MediaPlayer is created for each
 * song on first use and kept until release(). Song ids: 0 menu, 1 level 1, 6 survivor mode,
 * 8 story start; -1 means the current song (the one last started, also after a pause).
 */
public class MusicManager {
    private static final String TAG = "MusicManager";
    
    private static final MediaPlayer[] players = new MediaPlayer[9];
    private static int currentMusic = -1;
    private static boolean enabled = true;
    // Read from the preferences when the first player is created; below 0 until then.
    private static float volume = -1f;
    
    public static void start(Context context, int music) {
        start(context, music, false);
    }
    
    public static void start(Context context, int music, boolean force) {
        start(context, music, force, false);
    }
    
    /**
     * Starts the given song, pausing any other.
     * @param music the song id, or -1 for the current song.
     * @param force replace the music that is playing; without it, playing music is kept.
     * @param fromBeginning play from the start; otherwise a song resumes where it was paused.
     */
    public static synchronized void start(Context context, int music, boolean force, boolean fromBeginning) {
        if (!enabled || (!force && isPlaying())) {
            return;
        }
        if (music == -1) {
            music = currentMusic;
            if (music == -1) {
                return;
            }
        }
        
        MediaPlayer player = players[music];
        // The current song keeps playing, e.g. the menu song across the menu screens.
        if (music == currentMusic && player != null && player.isPlaying() && !fromBeginning) {
            return;
        }
        
        pauseAll();
        currentMusic = music;
        
        if (player == null) {
            player = MediaPlayer.create(context.getApplicationContext(), getSongResource(music));
            if (player == null) {
                Log.e(TAG, "player for music " + music + " was not created successfully");
                return;
            }
            if (volume < 0) {
                volume = readVolume(context);
            }
            player.setLooping(true);
            player.setVolume(volume, volume);
            players[music] = player;
        }
        
        if (fromBeginning) {
            player.seekTo(0);
        }
        player.start();
    }
    
    /**
     * Pauses the music. resume() continues the current song.
     */
    public static synchronized void pause() {
        pauseAll();
    }
    
    public static void resume(Context context) {
        start(context, -1, true);
    }
    
    /**
     * Stops and rewinds the music and forgets the current song, so a later resume() plays nothing.
     */
    public static synchronized void stop() {
        pauseAll();
        if (currentMusic != -1 && players[currentMusic] != null) {
            players[currentMusic].seekTo(0);
        }
        currentMusic = -1;
    }
    
    /**
     * Releases all players. The current song is remembered and recreated by the next start.
     */
    public static synchronized void release() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].release();
                players[i] = null;
            }
        }
    }
    
    public static synchronized boolean isPlaying() {
        for (MediaPlayer player : players) {
            if (player != null && player.isPlaying()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Allows start to play music. Does not start anything by itself.
     */
    public static void enable() {
        enabled = true;
    }
    
    /**
     * Makes start do nothing. Music already playing is not stopped.
     */
    public static void disable() {
        enabled = false;
    }
    
    public static void setEnabled(boolean on) {
        enabled = on;
    }
    
    public static synchronized void updateVolumeFromPrefs(Context context) {
        volume = readVolume(context);
        for (MediaPlayer player : players) {
            if (player != null) {
                player.setVolume(volume, volume);
            }
        }
    }
    
    private static float readVolume(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Float.parseFloat(prefs.getString(context.getString(R.string.key_pref_music_volume),
                context.getString(R.string.default_volume_value)));
    }
    
    private static void pauseAll() {
        for (MediaPlayer player : players) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }
    }
    
    private static int getSongResource(int music) {
        switch (music) {
        case 1:
            return R.raw.level_1_song;
        case 6:
            return R.raw.survivor_mode_song;
        case 8:
            return R.raw.story_start_song;
        default:
            return R.raw.menu_song;
        }
    }
}
