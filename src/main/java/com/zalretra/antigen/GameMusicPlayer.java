/*
 * Thin wrapper that forwards play, stop, pause and resume to the static MusicManager, passing
 * along the Context it was built with where MusicManager needs one.
 */
package com.zalretra.antigen;

import android.content.Context;

public class GameMusicPlayer {
    
    private Context context;
    
    public GameMusicPlayer(Context context) {
        this.context = context;
    }
    
    public void playMusic(int music, boolean force, boolean beginning) {
        MusicManager.start(context, music, force, beginning);
    }

    public void stopMusic() {
        MusicManager.stop();
    }

    public void pauseMusic() {
        MusicManager.pause();
    }

    public void resumeMusic() {
        MusicManager.resume(context);
    }
    
    /**
     * This only clears the context, so later playMusic or resumeMusic calls would pass null to
     * MusicManager.
     */
    public void release() {
        context = null;
    }
}
