/*
 * Leaderboard menu screen. Three buttons open LeaderboardActivity with the this-week, this-month
 * or all-time date code. A fourth button shows an upsell dialog; answering "Yes" opens a store
 * page and records an "Upsell" event with AppStatsMgr. Music follows the same continueMusic rule
 * as LeaderboardActivity: navigating through back or startLRActivity keeps it playing, and any
 * other pause stops it. AppStatsMgr start and stop are paired with onStart and onStop, and the
 * options menu opens game settings.
 */
package com.zalretra.antigen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LeaderboardsActivity extends Activity {
	
	private static final String TAG = "LeaderboardsActivity";
	
	private static final int MENU_SETTINGS = 0;
	
	/**
	 * Id used with showDialog; onCreateDialog builds the dialog the first time it is requested.
	 */
	private static final int DIALOG_UPSELL = 0;
	
	private boolean continueMusic = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leaderboards);
        
        Button button = (Button) findViewById(R.id.this_week_button);
        // The three range listeners differ only in the date code they put in the intent.
        button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				
				intent.putExtra(LeaderboardActivity.INTENT_EXTRA_DATE_TYPE, LeaderboardActivity.DATE_TYPE_THIS_WEEK);
				
				startLRActivity(intent);
			}
        	
        });
        
        button = (Button) findViewById(R.id.this_month_button);
        button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				
				intent.putExtra(LeaderboardActivity.INTENT_EXTRA_DATE_TYPE, LeaderboardActivity.DATE_TYPE_THIS_MONTH);
				
				startLRActivity(intent);
			}
        	
        });
        
        button = (Button) findViewById(R.id.all_time_button);
        button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				
				intent.putExtra(LeaderboardActivity.INTENT_EXTRA_DATE_TYPE, LeaderboardActivity.DATE_TYPE_ALL_TIME);
				
				startLRActivity(intent);
			}
        	
        });
        
        // From here on, button refers to the upsell button, and the font setup below relies on
        // that.
        button = (Button) findViewById(R.id.upsell_button);
        button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_UPSELL);
			}
        	
        });
        
        TextView title = (TextView) findViewById(R.id.title);
        Button thisWeekButton = (Button) findViewById(R.id.this_week_button);
        Button thisMonthButton = (Button) findViewById(R.id.this_month_button);
        Button allTimeButton = (Button) findViewById(R.id.all_time_button);
        
        Typeface digital = Typeface.createFromAsset(getAssets(), "comicbd.ttf");
        thisWeekButton.setTypeface(digital);
        thisMonthButton.setTypeface(digital);
        allTimeButton.setTypeface(digital);
        title.setTypeface(digital);
        // Styles the upsell button, which button still points to.
        button.setTypeface(digital);
        
        // Puts an ad into the ad_layout frame.
        AdConfigurator.configureAd(this, (FrameLayout) findViewById(R.id.ad_layout));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Any other id returns null.
		if (id == DIALOG_UPSELL) {
			UpsellDialog ud = new UpsellDialog(this);
			ud.setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// UpsellDialog reports the choice as a "Result" string; only "Yes" does
					// anything, while any other value or null is ignored.
					String which = msg.getData().getString("Result");
					
					if ("Yes".equals(which)) {
						// Started with plain startActivity rather than startLRActivity, so
						// continueMusic stays false and music pauses when the store page opens.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.zalretra.antigenoutbreak"));
						startActivity(intent);
						
						AppStatsMgr.doEvent(LeaderboardsActivity.this, "Upsell");
					}
				}
			});
			
			dialog = ud;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Music pauses unless the user left through back or startLRActivity.
		if (!continueMusic)
        	MusicManager.pause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reset on every resume so that a later pause that is not app navigation pauses music.
		continueMusic = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LeaderboardsActivity.this);
        
        // Music counts as on when the preference has never been saved.
        boolean value = prefs.getBoolean(this.getString(R.string.key_pref_music), true);
        
        if (value)
	 	{
	 		MusicManager.enable();
	 		
	 	}
	 	else
	 	{
	 		MusicManager.disable();
	 	}
	 	
	 	MusicManager.start(this, 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown");
		
		// Back returns to an earlier screen of the app, so music keeps playing through the coming
		// onPause.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		continueMusic = true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = null;
		
		item = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		item.setIcon(R.drawable.ico_settings);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			Intent i = new Intent(this, GameSettingsActivity.class);
			startLRActivity(i);
			ret = true;
			break;
		}
		
		return ret;
	}
	
	/**
	 * Only calls super; this screen saves no state of its own.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Sets the flag before startActivity so that the onPause which follows keeps music playing.
	 */
	public void startLRActivity(Intent intent) {
		continueMusic  = true;
		startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		AppStatsMgr.start(this);
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		
		AppStatsMgr.stop(this);
	}

}
