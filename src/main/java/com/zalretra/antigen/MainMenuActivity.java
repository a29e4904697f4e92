package com.zalretra.antigen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * The top-level activity for the application.
 * Allow one to start the game, view leaderboards or select/view achievements.
 */
public class MainMenuActivity extends Activity
{
	/**
	 * Static flags persist across instances of this activity for as long as the process lives, so
	 * the splash and the silent-mode toast are not repeated when the menu is recreated.
	 */
	private static final String TAG = "MainMenuActivity";
	
	private static boolean splashShown = false;
	private static boolean silentShown = false;
	
	private static final int MENU_SETTINGS = Menu.NONE+0;
	
	private static final int DIALOG_OTHER_GAMES = 0;
	
	private SharedPreferences prefs;
	
	/**
	 * Reset to false in onResume, so it only covers the pause caused by the screen just started.
	 */
	private boolean continueMusic = false;	// when starting a new screen as part of this application's UI (i.e. click Settings), set this 
											// to true and check this in onPause() to prevent music from pausing

	private boolean isDestroyed = false,
		isPaused = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        
        // onCreate sets prefs, and onStart reads it without a null check. onDestroy sets it back
        // to null.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // use the correct stream for the background music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        
        isDestroyed = false;
    }
	
	/**
	 * Display the splash screen.
	 */
	private void showSplash()
	{
		setContentView(R.layout.splash);
		
		ImageView image = (ImageView)findViewById(R.id.splash_image);
		
		// Fade-in runs from 0 to 1000 ms and fade-out from 3000 to 4000 ms, which matches the 4000
		// ms sleep in onStart before the menu replaces the splash.
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(1000);
		
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(1000);
		fadeOut.setStartOffset(3000);
		
		fadeIn.setAnimationListener(new Animation.AnimationListener()
		{

			// The splash sound starts only once the image is fully visible.
			public void onAnimationEnd(Animation animation) 
			{
				playSplashSound();
			}

			public void onAnimationRepeat(Animation animation) 
			{				
				// nothing happens here
			}

			public void onAnimationStart(Animation animation) 
			{
				// nothing happens here

			}
			
		});
						
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(fadeIn);
		set.addAnimation(fadeOut);
    			
		image.startAnimation(set);
	}
	
	/**
	 * Play the sound that is to be used with the splash screen.
	 */
	private void playSplashSound()
	{
		// Both a missing preference and a ringer that is not in normal mode keep this silent. The
		// preference defaults to on.
		if (prefs.getBoolean(getString(R.string.key_pref_sound_fx_enabled), true))
		{
			AudioManager am = (AudioManager)this.getSystemService(AUDIO_SERVICE);
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				// Each play creates its own player, and the completion or error listener releases
				// it.
				final MediaPlayer player = MediaPlayer.create(this, R.raw.battery_powered_splash);
		    	if (player != null)
		    	{
		    		player.setLooping(false);
		    		player.start();	
		    		
		    		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			    	{
			         	public void onCompletion(MediaPlayer mp)
			         	{
			         		player.release();
			         	}
		         
		         	});
		    		
		    		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
                    {

                        /* (non-Javadoc)
                         * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
                         */
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra)
                        {
                            
                            // Returning true marks the error as handled, so the completion
                            // listener is not also called and the player is released only once.
                            mp.release();
                            
                            // handling error so we don't get the system message
                            return true;
                        }
                        
                    });
		    	}
		    	else
		    	{
		    		Log.e(TAG, "player was not created successfully");
		    	}
			}
		}
	}
	
	/**
	 * Display the primary menu.
	 * @param doFadeIn true if the elements should fade in.
	 */
	private void showMenu(boolean doFadeIn)
	{
		// This runs on every onStart and rebuilds the whole layout, listeners and ad each time.
		setContentView(R.layout.main_menu);		
		Button playButton = (Button)findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(MainMenuActivity.this, PlayActivity.class);
				startLRActivity(i);
			}
		});
				
		Button leaderboardButton = (Button)findViewById(R.id.leaderboard_button);
		leaderboardButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent i = new Intent(MainMenuActivity.this, LeaderboardsActivity.class);
				startLRActivity(i);
			}
			
		});
		
		Button achievementsButton = (Button)findViewById(R.id.achievements_button);
		achievementsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent i = new Intent(MainMenuActivity.this, AchievementsActivity.class);
				startLRActivity(i);							
			}
		});
		
		Button settingsButton = (Button)findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent i = new Intent(MainMenuActivity.this, GameSettingsActivity.class);
				startLRActivity(i);
			}	
		});
		
		Button moreGamesButton = (Button)findViewById(R.id.more_games_button);
		moreGamesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				showDialog(DIALOG_OTHER_GAMES);
			}
		});
		
		Typeface font = Typeface.createFromAsset(getAssets(), "comicbd.ttf");
		playButton.setTypeface(font);
		leaderboardButton.setTypeface(font);
		moreGamesButton.setTypeface(font);		
		achievementsButton.setTypeface(font);
		settingsButton.setTypeface(font);
		
		// enable or disable the music according to the preference
		if (prefs != null && prefs.getBoolean(this.getString(R.string.key_pref_music), true))
		{
			MusicManager.setEnabled(true);			
		}
		else
		{
			MusicManager.setEnabled(false);
		}
		
		MusicManager.start(this, 0);
		
		if (doFadeIn)
		{
			View mainMenuLayout = findViewById(R.id.main_menu_layout);
			
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(1000);
			
			mainMenuLayout.startAnimation(fadeIn);
			
		}
		
		// if set to silent mode and we haven't shown the warning yet, show it now
		if (!silentShown)
		{
			AudioManager am = (AudioManager)this.getSystemService(AUDIO_SERVICE);
			if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			{
				 Toast.makeText(this, R.string.sound_disabled, Toast.LENGTH_LONG).show();
				 silentShown = true;
			}
		}
		
		AdConfigurator.configureAd(this, (FrameLayout)findViewById(R.id.ad_layout));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();				
		
		isPaused = true;
		
		if (!continueMusic)
		{
			MusicManager.pause();
		}
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		AppStatsMgr.start(this);
		
		// A missing preference counts as enabled. Marking the splash as shown here means it stays
		// skipped after the preference is switched back on, until Back resets the flag.
		if (!prefs.getBoolean(this.getString(R.string.key_pref_show_splash_screen), true)) 
		{
			// splash screen disabled. Go right to menu

			showMenu(false);
			splashShown = true;
		}
		else
		{
			if (!splashShown) // splash hasn't been shown yet during this JVM run, so show it now 
			{
				showSplash();				
				splashShown = true;
				
				// The delay runs off the UI thread so the splash animation keeps going, and the
				// menu is posted back with runOnUiThread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(4000);
						}
						catch (InterruptedException e)
						{
							// ignore, as it doesn't really matter
						}
						
						// If the user left during the splash, the menu is not shown now. The next
						// onStart shows it because splashShown is already true.
						if (!isPaused)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									showMenu(false);
								}								
							});
						}
					}					
				}).start();
			}
			else // splash was previously shown, so show the menu
			{
				showMenu(false);			
			}
		}
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();		

		isPaused = false;
		
		// This clears the flag set by startLRActivity, so a later pause not caused by our own
		// navigation pauses the music.
		continueMusic = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
		
		silentShown = false;
		
		prefs = null;
				
		isDestroyed = true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// Leaving with Back lets onPause pause the music. Clearing splashShown brings the
			// splash back the next time the menu starts.
			case KeyEvent.KEYCODE_BACK:
				// leaving the activity by hitting the back button, so turn off music
				continueMusic = false;
			
				splashShown = false;
				
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;
		
		item = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
		item.setIcon(R.drawable.ico_settings);
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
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
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	protected Dialog onCreateDialog(int id)
	{
		// Ids other than DIALOG_OTHER_GAMES yield null. showDialog caches the dialog after the
		// first creation.
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_OTHER_GAMES:
				dialog = new OtherGamesDialog(this);
				
				break;
			
		}
				
		return dialog;
	}
	
	/**
	 * Start an {@link Activity} while indicating that music should continue to play.
	 * Used when starting screens such as the {@link GameSettingsActivity} to ensure that the transition music works correctly.
	 * @param intent The {@link Intent} descripting the activity to start.
	 */
	public void startLRActivity(Intent intent)
	{
		// This must be set before startActivity, because starting the new screen triggers onPause,
		// which reads the flag.
		continueMusic = true;
		this.startActivity(intent);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		AppStatsMgr.stop(this);
	}	
}
