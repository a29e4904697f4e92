/*
 * Shows a leaderboard for one date range in two tabs, Survivor and Story. onCreate builds
 * placeholder tabs and sets the title from the date-type extra. Each onStart shows a progress
 * dialog and fetches story scores, then survivor scores from inside the story callback. Only when
 * both fetches succeed does populateTabs rebuild the tabs, each as a LeaderboardScoreListActivity
 * that carries one score list. The continueMusic flag is set by the back key or by startLRActivity
 * and lets music keep playing through onPause; onResume clears it and restarts music according to
 * the music preference.
 */
package com.zalretra.antigen;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zalretra.antigen.leaderboard.OnlineGateway;
import com.zalretra.antigen.leaderboard.StoryScore;
import com.zalretra.antigen.leaderboard.SurvivorScore;

import java.util.ArrayList;

public class LeaderboardActivity extends TabActivity {
	
	private static final String TAG = "LeaderboardActivity";
	
	/**
	 * Date-range codes read from INTENT_EXTRA_DATE_TYPE; onCreate maps each to a title and onStart
	 * passes it to both gateway fetches.
	 */
	public static final int DATE_TYPE_THIS_WEEK = 0;
	public static final int DATE_TYPE_THIS_MONTH = 1;
	public static final int DATE_TYPE_ALL_TIME = 2;
	
	private static final String TAB_SPEC_SURVIVOR = "Survivor";
	private static final String TAB_SPEC_STORY = "Story";
	
	public static final String INTENT_EXTRA_DATE_TYPE = "DateType";
	
	private static final int MENU_SETTINGS = 0;
	
	/**
	 * Set by the onStart fetch callbacks; populateTabs hands each list to its own tab.
	 */
	private ArrayList<StoryScore> storyScores;
	private ArrayList<SurvivorScore> survivorScores;
	
	/**
	 * The open progress dialog, or null; showProgress and endProgress keep at most one open.
	 */
	private ProgressDialog pd;
	private int dateType;
	
	/**
	 * When true, onPause leaves music playing because the user is moving to another screen of the
	 * app.
	 */
	private boolean continueMusic = false;
	
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leaderboard);
        
        TextView title = (TextView) findViewById(R.id.title);
        
        Typeface digital = Typeface.createFromAsset(getAssets(), "comicbd.ttf");
		title.setTypeface(digital);
        
        TabHost tl = getTabHost();
        TabSpec spec = tl.newTabSpec(TAB_SPEC_SURVIVOR);
        spec.setIndicator(TAB_SPEC_SURVIVOR);
        // Placeholder content so the tab host has both tabs before any scores arrive; populateTabs
        // replaces them.
        spec.setContent(R.id.tabfiller);
        tl.addTab(spec);
        spec = tl.newTabSpec(TAB_SPEC_STORY);
        spec.setIndicator(TAB_SPEC_STORY);
        spec.setContent(R.id.tabfiller);
        tl.addTab(spec);
        
        // A missing extra falls back to all time; a value outside 0..2 leaves the title as the
        // layout set it.
        dateType = getIntent().getIntExtra(INTENT_EXTRA_DATE_TYPE, DATE_TYPE_ALL_TIME);
        
        if (dateType == DATE_TYPE_ALL_TIME)
        	title.setText(getText(R.string.all_time));
        else if (dateType == DATE_TYPE_THIS_MONTH)
        	title.setText(getText(R.string.this_month));
        else if (dateType == DATE_TYPE_THIS_WEEK)
        	title.setText(getText(R.string.this_week));
    }
    
    /**
     * Each tab's intent carries only one of the two lists, so each embedded list activity shows
     * just the list it finds.
     */
    private void populateTabs() {
        TabHost tl = getTabHost();
        
        // Removing the placeholder or earlier tabs first stops the Survivor and Story tabs from
        // appearing twice.
        tl.clearAllTabs(); 
        
        Intent intent = new Intent(this, LeaderboardScoreListActivity.class);
		
        Bundle b = new Bundle();
		b.putSerializable(LeaderboardScoreListActivity.INTENT_EXTRA_SURVIVOR_SCORES, survivorScores);
		intent.putExtras(b);
		
		TabSpec spec = tl.newTabSpec(TAB_SPEC_SURVIVOR);
        spec.setIndicator(TAB_SPEC_SURVIVOR);
        spec.setContent(intent);
        tl.addTab(spec);
        
        intent = new Intent(this, LeaderboardScoreListActivity.class);
        
        b = new Bundle();
		b.putSerializable(LeaderboardScoreListActivity.INTENT_EXTRA_STORY_SCORES, storyScores);
		intent.putExtras(b);
		
		spec = tl.newTabSpec(TAB_SPEC_STORY);
        spec.setIndicator(TAB_SPEC_STORY);
        spec.setContent(intent);
        tl.addTab(spec);
		
		
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	AppStatsMgr.start(this);
    	
    	// onStart runs every time the screen becomes visible, so the scores are fetched again on
    	// each return.
    	final OnlineGateway gw = new OnlineGateway(this);

    	showProgress();
    	
    	// The survivor request is sent only after the story request succeeds, so a story error
    	// skips the survivor fetch and leaves both lists as they were.
    	gw.getStoryLeaderBoard(dateType, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				// The gateway reports failure by putting an "Exception" entry in the message data;
				// null means success.
				Exception e = (Exception) msg.getData().getSerializable("Exception");
		    	
		    	if (e != null) {
		    		AntigenUI.showErrorDialog(LeaderboardActivity.this, e);
		    		// Progress must be ended here because on this path the survivor callback,
		    		// which normally ends it, never runs.
		    		endProgress();
		    	}
		    	else {
		    		storyScores = (ArrayList<StoryScore>) msg.getData().getSerializable("StoryScores");
		    		
		    		gw.getSurvivorLeaderBoard(dateType, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							
							Exception e = (Exception) msg.getData().getSerializable("Exception");
					    	
					    	if (e != null) {
					    		AntigenUI.showErrorDialog(LeaderboardActivity.this, e);
					    	}
					    	else {
					    		survivorScores = (ArrayList<SurvivorScore>) msg.getData().getSerializable("SurvivorScores");
					    		
					    		populateTabs();
					    	}
					    	
					    	// Ends progress after both success and failure of the second fetch.
					    	endProgress();
						}
		    		});
		    	}
			}
    		
    	});
    	
    	
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Cleared so that any later pause pauses music unless back or startLRActivity sets the
    	// flag again.
    	continueMusic = false;
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LeaderboardActivity.this);
        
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
	 	
	 	// The preference is applied through enable or disable before start is called.
	 	MusicManager.start(this, 0);
	 	
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		
		Log.d(TAG, "onPause()");
		Log.d(TAG, "continueMusic=" + continueMusic);
		
		// Music is paused only when the user left some other way than back or startLRActivity.
		if (!continueMusic)
        	MusicManager.pause();
        
	}
    
    private void showProgress() {
		// Closing any earlier dialog first keeps a single dialog when onStart runs again before a
		// fetch finishes.
		endProgress();

		pd = AntigenUI.createProgressDialog(this, R.string.retrieving_leaderboard_scores);
	}

	private void endProgress() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismisses a dialog that is still open so it does not outlive the activity.
		endProgress();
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
			// Opening settings through startLRActivity keeps music playing.
			startLRActivity(i);
			ret = true;
			break;
		}
		
		return ret;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous screen of the app, so music should carry on through the
		// onPause that follows.
		if (keyCode == KeyEvent.KEYCODE_BACK)
    		continueMusic = true;
    		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The flag is set before startActivity so that it is already true when onPause runs.
	 */
	public void startLRActivity(Intent intent) {
		continueMusic  = true;
		startActivity(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		AppStatsMgr.stop(this);
	}
}
