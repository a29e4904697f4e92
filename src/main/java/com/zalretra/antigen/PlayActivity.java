/*
 * Shows the play menu, where each of two buttons opens its own difficulty dialog. The dialog's
 * Handler turns the result string into a mode and a difficulty, logs a stats event and launches
 * GameActivity with those values as extras. Background music is shared through MusicManager:
 * onResume restarts it from the music preference, and onPause pauses it unless continueMusic was
 * set by a path that moves to another screen of the app. Stats tracking is opened in onStart and
 * closed in onStop.
 */
package com.zalretra.antigen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The primary screen for selecting whether to start a Story or Survivor game.
 * Allows the user to pick a difficulty level.
 */
public class PlayActivity extends Activity
{
    /**
     * Menu.NONE is 0, so the settings item id is 0, and onOptionsItemSelected matches on it.
     */
    private static final int MENU_SETTINGS = Menu.NONE + 0;

    /**
     * These ids are passed to showDialog. The activity creates each dialog once through
     * onCreateDialog and reuses it on later showDialog calls with the same id.
     */
    private static final int DIALOG_STORY_DIFFICULTY = 0;
    private static final int DIALOG_SURVIVOR_DIFFICULTY = 1;

    /**
     * Reset to false in every onResume, so it only affects the next onPause.
     */
    private boolean continueMusic = false; // when starting a new screen as part
                                           // of this application's UI (i.e.
                                           // click Settings), set this to true
                                           // and check this in onPause() to
                                           // prevent music from pausing

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.play_menu);

        Button storyButton = (Button) findViewById(R.id.story_mode_button);
        Button survivorButton = (Button) findViewById(R.id.survivor_mode_button);

        // Story and Survivor use different dialog ids, so each mode keeps its own dialog instance
        // and handler.
        storyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(DIALOG_STORY_DIFFICULTY);
            }
        });

        survivorButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                showDialog(DIALOG_SURVIVOR_DIFFICULTY);
            }

        });

        TextView title = (TextView) findViewById(R.id.title);
        TextView storyModeDesc = (TextView) findViewById(R.id.story_mode_desc);
        TextView survivorModeDesc = (TextView) findViewById(R.id.survivor_mode_desc);
        TextView hint = (TextView) findViewById(R.id.hint);
        Typeface font = Typeface.createFromAsset(getAssets(), "comicbd.ttf");
        title.setTypeface(font);
        storyModeDesc.setTypeface(font);
        survivorModeDesc.setTypeface(font);
        hint.setTypeface(font);
        storyButton.setTypeface(font);
        survivorButton.setTypeface(font);

        AdConfigurator.configureAd(this, (FrameLayout)findViewById(R.id.ad_layout));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    protected Dialog onCreateDialog(int id)
    {
        // Stays null for any id other than the two dialog constants.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_STORY_DIFFICULTY:
                DifficultyDialog diffDialog = new DifficultyDialog(this);
                // The no-argument Handler binds to the looper of the thread running
                // onCreateDialog, which is the UI thread, so handleMessage and startGame run
                // there.
                diffDialog.setHandler(new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // The key "Result" must match the key the difficulty dialog writes. A
                        // missing key gives null, which matches no branch and starts nothing.
                        String result = msg.getData().getString("Result");

                        // Result names map to difficulty extras, and only "Normal" is renamed. For
                        // example, "Normal" leads to startGame("Story", "Medium"). Any other
                        // string falls through every branch and nothing starts.
                        if ("Easy".equals(result))
                        {
                            // The stats event records only the mode, not the difficulty.
                            AppStatsMgr.doEvent(PlayActivity.this, "Story");
                            
                            startGame("Story", "Easy");
                        }
                        else if ("Normal".equals(result))
                        {
                            AppStatsMgr.doEvent(PlayActivity.this, "Story");

                            startGame("Story", "Medium");
                        }
                        else if ("Hard".equals(result))
                        {
                            AppStatsMgr.doEvent(PlayActivity.this, "Story");
                            
                            startGame("Story", "Hard");
                        }
                        else if ("Extreme".equals(result))
                        {
                            AppStatsMgr.doEvent(PlayActivity.this, "Story");

                            startGame("Story", "Extreme");
                        }
                    }

                });

                dialog = diffDialog;

                break;

            case DIALOG_SURVIVOR_DIFFICULTY:
                // Reuses the local declared in the story case, because the whole switch body
                // shares one scope.
                diffDialog = new DifficultyDialog(this);
                diffDialog.setHandler(new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        String result = msg.getData().getString("Result");

                        // Same mapping as the story handler, with "Survivor" as the mode.
                        if ("Easy".equals(result))
                        {
                            AppStatsMgr.doEvent(PlayActivity.this, "Survivor");

                            startGame("Survivor", "Easy");
                        }
                        else if ("Normal".equals(result))
                        {
                            AppStatsMgr.doEvent(PlayActivity.this, "Survivor");

                            startGame("Survivor", "Medium");
                        }
                        else if ("Hard".equals(result))
                        {
                            AppStatsMgr.doEvent(PlayActivity.this, "Survivor");
                            
                            startGame("Survivor", "Hard");
                        }
                        else if ("Extreme".equals(result))
                        {
                            AppStatsMgr.doEvent(PlayActivity.this, "Survivor");

                            startGame("Survivor", "Extreme");
                        }
                    }

                });

                dialog = diffDialog;

                break;
        }

        return dialog;
    }

    /**
     * Passes the mode and difficulty as the "Mode" and "Difficulty" string extras, using the
     * strings chosen in the handlers, for example "Survivor" and "Hard".
     */
    private void startGame(String gameMode, String diffLevel)
    {
        Intent i = new Intent(PlayActivity.this, GameActivity.class);
        i.putExtra("Mode", gameMode);
        i.putExtra("Difficulty", diffLevel);

        // mark that the music should pause
        MusicManager.pause();

        // Music is paused before the launch instead of being left to onPause.
        startActivity(i);
    }

    protected void onPause()
    {
        super.onPause();

        // True only after a back press or startLRActivity since the last onResume; in that case
        // the music keeps playing into the next screen.
        if (!continueMusic)
        {
            MusicManager.pause();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    protected void onResume()
    {
        super.onResume();

        // Clearing the flag here means it covers only one departure, and each new exit must set it
        // again.
        continueMusic = false;

        // The music preference is read on every resume, so a change made while this screen was
        // hidden takes effect on return.
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        MusicManager.setEnabled(app_preferences.getBoolean(
                this.getString(R.string.key_pref_music), true));

        // set the music pausing to true so the transition music keeps playing
        MusicManager.start(this, 0, true);

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Only the flag changes here; super.onKeyDown still handles the back key as usual.
            case KeyEvent.KEYCODE_BACK:
                // going back to the main menu by hitting the back button, so
                // keep the music playing
                continueMusic = true;

                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        // Adds a single item with id MENU_SETTINGS; returning true lets the menu be shown.
        item = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        item.setIcon(R.drawable.ico_settings);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns false for any id other than MENU_SETTINGS, so other handling can still take
        // place.
        boolean processed = false;

        switch (item.getItemId())
        {
            case MENU_SETTINGS:
                processed = true;

                Intent i = new Intent(this, GameSettingsActivity.class);
                startLRActivity(i);

                break;
        }

        return processed;
    }

    /**
     * Start an {@link Activity} while indicating that music should continue to
     * play. Used when starting the {@link GameSettingsActivity} to ensure that
     * the transition music works correctly.
     * 
     * @param intent
     *            The {@link Intent} descripting the activity to start.
     */
    public void startLRActivity(Intent intent)
    {
        // The flag is set before startActivity because onPause, which reads it, runs after the
        // launch begins.
        continueMusic = true;
        this.startActivity(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Paired with AppStatsMgr.stop in onStop, so tracking covers the time this screen is
        // visible.
        AppStatsMgr.start(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        AppStatsMgr.stop(this);
    }
}
