/*
 * Tabbed settings screen. onCreate registers a listener on the default shared preferences and
 * builds four tabs, each showing GameSettingsTabActivity with a "Tab" extra that names its
 * section. On any preference change, the listener brings MusicManager in line with the music
 * setting, and it reloads the volume only when the volume key changed. Across the lifecycle,
 * onPause pauses music unless the back key was pressed, onResume restarts music if it is enabled,
 * onStart and onStop report to AppStatsMgr, and onDestroy unregisters the listener.
 */
package com.zalretra.antigen;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

public class GameSettingsActivity extends TabActivity {
    
    private static final int MENU_CLOSE = 0;
    
    private static final String TAB_SPEC_GENERAL = "General";
    private static final String TAB_SPEC_CONTROLS = "Controls";
    private static final String TAB_SPEC_GRAPHICS = "Graphics";
    private static final String TAB_SPEC_SOUND = "Sound";
    
    private static final String TAG = "GameSettingsActivity";
    
    private SharedPreferences.OnSharedPreferenceChangeListener callback;
    
    private boolean continueMusic = false;
    private int hackCount = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        // The listener is kept in a field because SharedPreferences holds its listeners only
        // weakly; a listener kept only in a local variable could be garbage-collected and silently
        // stop firing.
        this.callback = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // This runs for every changed key, so editing any setting re-applies the music
                // enable and start, or the disable and release; the music setting counts as on
                // when it is unset.
                boolean musicOn = prefs.getBoolean(getString(R.string.key_pref_music), true);
                
                if (musicOn) {
                    MusicManager.enable();
                    
                    // This uses the same start call as onResume.
                    MusicManager.start(GameSettingsActivity.this, -1);
                } else {
                    MusicManager.disable();
                    
                    MusicManager.release();
                }
                
                if (key.equals(getString(R.string.key_pref_music_volume))) {
                    MusicManager.updateVolumeFromPrefs(GameSettingsActivity.this);
                }
            }
        };
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this.callback);
        
        populateTabs();
    }
    
    private void populateTabs() {
        TabHost host = getTabHost();
        // Clearing first keeps a repeated call from adding the four tabs twice.
        host.clearAllTabs();
        
        // Set up the tabs.
        Intent intent = new Intent(this, GameSettingsTabActivity.class).putExtra("Tab", TAB_SPEC_GENERAL);
        // The tab tag and the "Tab" extra use the same string, which tells the shared tab activity
        // which section to show.
        host.addTab(host.newTabSpec(TAB_SPEC_GENERAL).setIndicator(this.getString(R.string.general)).setContent(intent));
        
        intent = new Intent(this, GameSettingsTabActivity.class).putExtra("Tab", TAB_SPEC_CONTROLS);
        host.addTab(host.newTabSpec(TAB_SPEC_CONTROLS).setIndicator(this.getString(R.string.controls)).setContent(intent));
        
        intent = new Intent(this, GameSettingsTabActivity.class).putExtra("Tab", TAB_SPEC_GRAPHICS);
        host.addTab(host.newTabSpec(TAB_SPEC_GRAPHICS).setIndicator(this.getString(R.string.graphics)).setContent(intent));
        
        intent = new Intent(this, GameSettingsTabActivity.class).putExtra("Tab", TAB_SPEC_SOUND);
        host.addTab(host.newTabSpec(TAB_SPEC_SOUND).setIndicator(this.getString(R.string.sound)).setContent(intent));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unregister the prefs listener.
        if (this.callback != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Unregistering needs the same instance that onCreate registered, which is why the
            // field is used here.
            prefs.unregisterOnSharedPreferenceChangeListener(this.callback);
        }
        
        this.callback = null;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem quitItem = menu.add(Menu.NONE, GameSettingsActivity.MENU_CLOSE, Menu.NONE, R.string.close);
        quitItem.setIcon(R.drawable.ico_close);
        
        // Returning true makes the menu shown.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case GameSettingsActivity.MENU_CLOSE:
                finish();
                handled = true;
                break;
        }
        
        // Returning false for an unknown item lets the platform apply its default handling.
        return handled;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keep the music playing when leaving with the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The flag is set before super handles the key, so the onPause that follows when the
            // activity closes sees it and leaves the music playing.
            this.continueMusic = true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Leaving any other way, such as the screen turning off or another app coming forward,
        // pauses the music.
        if (!this.continueMusic) {
            MusicManager.pause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The flag is reset on each resume, so a flag left from an earlier back press can't skip a
        // later pause.
        this.continueMusic = false;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean musicEnabled = prefs.getBoolean(getString(R.string.key_pref_music), true);
        
        if (musicEnabled) {
            MusicManager.start(this, -1);
        }
        
        this.hackCount = 0;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // This is paired with AppStatsMgr.stop in onStop.
        AppStatsMgr.start(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        AppStatsMgr.stop(this);
    }
}
