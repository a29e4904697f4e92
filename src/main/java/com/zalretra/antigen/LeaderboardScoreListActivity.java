/*
 * Draws one leaderboard as a table, using a score list passed in the intent. The story list wins
 * when it is present: the table gets five columns including lives used. Otherwise a survivor list
 * gives four columns, and with neither list the header and the table stay empty. Rows are numbered
 * from 1 in list order. They are tracked in tableRows so that populateTable can remove them before
 * drawing again.
 */
package com.zalretra.antigen;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.zalretra.antigen.leaderboard.StoryScore;
import com.zalretra.antigen.leaderboard.SurvivorScore;

import java.util.ArrayList;

public class LeaderboardScoreListActivity extends Activity {
	
	private static final String TAG = "LeaderboardScoreListActivity";
	
	public static final String INTENT_EXTRA_STORY_SCORES = "StoryScores";
	public static final String INTENT_EXTRA_SURVIVOR_SCORES = "SurvivorScores";
	
	private ArrayList<StoryScore> storyScores;
	private ArrayList<SurvivorScore> survivorScores;
	/**
	 * Only the rows this activity added below the header, so clearing them leaves the header row
	 * in place.
	 */
	private ArrayList<TableRow> tableRows;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.leaderboardscore_list);
        
        // The intent from LeaderboardActivity carries just one of these extras, so the other one
        // reads as null.
        storyScores = (ArrayList<StoryScore>) getIntent().getSerializableExtra(INTENT_EXTRA_STORY_SCORES);
        survivorScores = (ArrayList<SurvivorScore>) getIntent().getSerializableExtra(INTENT_EXTRA_SURVIVOR_SCORES);
        tableRows = new ArrayList<TableRow>();
        
        populateTable();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is reported as unhandled and the default handling is skipped, so this embedded
		// list never acts on back itself.
		return false;
	}
	
	private void populateTable() {
		
		TableLayout table = (TableLayout) findViewById(R.id.stats_table);
		TableRow header = (TableRow) findViewById(R.id.stats_header_row);
		
		// Clearing the header columns and the earlier rows first lets populateTable run again
		// without duplicating them.
		header.removeAllViews();
		
		for (TableRow row: tableRows)
			table.removeView(row);
		
		tableRows.clear();
		
		// Story is checked first, so when both lists are set only the story table is shown.
		if (storyScores != null) {
			header.addView(createHeaderColumn("#"), new LayoutParams());
			header.addView(createHeaderColumn("Name"), new LayoutParams());
			header.addView(createHeaderColumn("Difficulty"), new LayoutParams());
			header.addView(createHeaderColumn("Lives"), new LayoutParams());
			header.addView(createHeaderColumn("Score"), new LayoutParams());
			
			int i = 0;
			for (StoryScore score: storyScores) {
				// The pre-increment numbers rows from 1, so the third score in the list shows rank
				// "3".
				TableRow row = createTableRow(++i, score);
				tableRows.add(row);
				table.addView(row, new TableLayout.LayoutParams());
			}
		}
		else if (survivorScores != null) {
			header.addView(createHeaderColumn("#"), new LayoutParams());
			header.addView(createHeaderColumn("Name"), new LayoutParams());
			header.addView(createHeaderColumn("Difficulty"), new LayoutParams());
			header.addView(createHeaderColumn("Score"), new LayoutParams());
			
			int i = 0;
			for (SurvivorScore score: survivorScores) {
				TableRow row = createTableRow(++i, score);
				tableRows.add(row);
				table.addView(row, new TableLayout.LayoutParams());
			}
		}
					
	}
	
	private TextView createHeaderColumn(String text) {
		TextView col = new TextView(this);
		
		col.setText(text);
		
		col.setTextColor(getResources().getColor(R.color.game_table_header));
		
		col.setPadding(3, 3, 3, 3);
				
		return col;
	}
	
	/**
	 * Cells are added in the order rank, name, difficulty, lives used, score, matching the five
	 * story headers.
	 */
	private TableRow createTableRow(int number, StoryScore score) {
		TableRow row = new TableRow(this);
		row.addView(createDataColumn(number + ""), new LayoutParams());
		row.addView(createDataColumn(score.getName()), new LayoutParams());
		
		// Stays empty for any code outside 0..3, which leaves a blank difficulty cell.
		String diff = "";
		
		// difficulty codes: 0 easy, 1 normal, 2 hard, 3 extreme
		if (score.getDifficulty() == 0)
			diff = getString(R.string.difficulty_easy);
		else if (score.getDifficulty() == 1)
			diff = getString(R.string.difficulty_normal);
		else if (score.getDifficulty() == 2)
			diff = getString(R.string.difficulty_hard);
		else if (score.getDifficulty() == 3)
			diff = getString(R.string.difficulty_extreme);
		
		row.addView(createDataColumn(diff), new LayoutParams());
		row.addView(createDataColumn(score.getLivesUsed() + ""), new LayoutParams());
		row.addView(createDataColumn(score.getScore() + ""), new LayoutParams());
				
		return row;
	}
	
	/**
	 * Same layout as the story row minus the lives column, matching the four survivor headers.
	 */
	private TableRow createTableRow(int number, SurvivorScore score) {
		TableRow row = new TableRow(this);
		row.addView(createDataColumn(number + ""), new LayoutParams());
		row.addView(createDataColumn(score.getName()), new LayoutParams());
		
		String diff = "";
		
		if (score.getDifficulty() == 0)
			diff = getString(R.string.difficulty_easy);
		else if (score.getDifficulty() == 1)
			diff = getString(R.string.difficulty_normal);
		else if (score.getDifficulty() == 2)
			diff = getString(R.string.difficulty_hard);
		else if (score.getDifficulty() == 3)
			diff = getString(R.string.difficulty_extreme);
		
		row.addView(createDataColumn(diff), new LayoutParams());
		row.addView(createDataColumn(score.getScore() + ""), new LayoutParams());
				
		return row;
	}
	
	/**
	 * Differs from createHeaderColumn only in the colour resource used.
	 */
	private TextView createDataColumn(String text) {
		TextView col = new TextView(this);
		
		col.setText(text);
		
		col.setTextColor(getResources().getColor(R.color.game_table_data));
		
		col.setPadding(3, 3, 3, 3);
				
		return col;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops the list references once the activity is gone.
		storyScores = null;
		tableRows = null;
	}

}
