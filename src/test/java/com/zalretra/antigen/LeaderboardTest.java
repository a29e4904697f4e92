/*
 * Runs the leaderboard screens and OnlineGateway against a ScoreServer that is started before each
 * test and stopped after it. setUp points the gateway at that server through the
 * antigen.leaderboard.uri system property, and tearDown clears the property so a URI changed by
 * one test does not carry over to the next. Gateway calls answer through a Handler on the main
 * looper. call turns each answer into a blocking wait for its Bundle, and the tests then read
 * scores or an exception from it under the gateway's keys. Screen tests start each activity by
 * hand from the intent the previous one recorded and check dialogs and table rows through
 * Robolectric shadows.
 */
package com.zalretra.antigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalretra.antigen.leaderboard.OnlineGateway;
import com.zalretra.antigen.leaderboard.ServerErrorException;
import com.zalretra.antigen.leaderboard.ServerValidationException;
import com.zalretra.antigen.leaderboard.StoryScore;
import com.zalretra.antigen.leaderboard.SurvivorScore;
import com.zalretra.scoreserver.ScoreServer;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/** The leaderboards and submitting a score, against the score server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    /**
     * A new server for each test, so scores submitted in one test never show up in another; the
     * exact list sizes asserted below depend on it.
     */
    private ScoreServer server;
    private Context context;
    private OnlineGateway gateway;

    @Before
    public void setUp() throws Exception {
        // Port 0 follows the usual socket convention of taking any free port, so the URI below is
        // built from getPort rather than from a fixed number.
        server = ScoreServer.start(0);
        pointAt("http://127.0.0.1:" + server.getPort() + ScoreServer.BASE_PATH);
        context = RuntimeEnvironment.getApplication();
        gateway = new OnlineGateway(context);
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this, a URI set by pointAt, such as the unknown path in
        // serverErrorRepliesBecomeTypedExceptions, would stay in effect for later tests in the
        // same JVM.
        System.clearProperty("antigen.leaderboard.uri");
    }

    private static void pointAt(String uri) {
        System.setProperty("antigen.leaderboard.uri", uri);
    }

    /** Makes a gateway call and waits on the main looper for the Bundle it sends its handler. */
    private static Bundle call(Consumer<Handler> request) throws InterruptedException {
        final Bundle[] result = new Bundle[1];
        request.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only the data Bundle is kept and msg.what is ignored, so a success and a failure
                // come back in the same form and are told apart by which keys the Bundle holds: a
                // RESULT_ key or EXCEPTION.
                result[0] = msg.getData();
            }
        });
        assertTrue("no reply", GameHarness.waitFor(() -> result[0] != null, 30000));
        return result[0];
    }

    /** The progress dialog the screen showed (the reply may already have closed it). */
    private static ProgressDialog progressDialog() {
        // Shown dialogs stay in this list after they are dismissed, which is why the dialog is
        // still found after the reply has closed it; the first ProgressDialog in the list is
        // returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                return (ProgressDialog) d;
            }
        }
        throw new AssertionError("no progress dialog");
    }

    /** The texts of a table row's cells, joined by "|". */
    private static String row(TableLayout table, int i) {
        // Row i must be a TableRow whose children are all TextViews; anything else fails here with
        // a ClassCastException.
        TableRow row = (TableRow) table.getChildAt(i);
        StringBuilder b = new StringBuilder();
        for (int c = 0; c < row.getChildCount(); c++) {
            // The separator goes only before cells after the first, so cells "1", "Bob" and "900"
            // give "1|Bob|900".
            b.append(c > 0 ? "|" : "").append(((TextView) row.getChildAt(c)).getText());
        }
        return b.toString();
    }

    @Test
    public void leaderboardsShowTheScoresOfTheServerInTwoTabs() throws Exception {
        // Scores are sent through the gateway before any screen opens, so the screens have to read
        // them back from the server. Ann is sent before Bob but has the lower score.
        call(h -> gateway.submitStoryScore("Ann", 2, 1, 500, h));
        call(h -> gateway.submitStoryScore("Bob", 0, 3, 900, h));
        call(h -> gateway.submitSurvivorScore("Cy", 3, 700, h));
        // With the splash turned off, MainMenuActivity shows its buttons at once, so
        // leaderboard_button exists to be clicked.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_pref_show_splash_screen), false).commit();

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.leaderboard_button).performClick();
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is used to build the next screen by hand.
        Intent next = shadowOf(menu).getNextStartedActivity();
        LeaderboardsActivity boards = Robolectric.buildActivity(LeaderboardsActivity.class, next).setup().get();

        boards.findViewById(R.id.upsell_button).performClick();
        Dialog upsell = ShadowDialog.getLatestDialog();
        assertTrue(upsell instanceof UpsellDialog && upsell.isShowing());
        upsell.dismiss();

        boards.findViewById(R.id.this_week_button).performClick();
        next = shadowOf(boards).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), next.getComponent().getClassName());
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class, next).setup().get();
        assertEquals(context.getString(R.string.this_week), ((TextView) board.findViewById(R.id.title)).getText().toString());
        ProgressDialog progress = progressDialog();
        assertEquals(context.getString(R.string.retrieving_leaderboard_scores), shadowOf(progress).getMessage().toString());
        // The dialog is captured while it is still showing. Waiting for it to hide is how the test
        // knows the fetch has finished before it reads the tabs.
        assertTrue(GameHarness.waitFor(() -> !progress.isShowing(), 30000));

        ShadowTabHost tabs = shadowOf(board.getTabHost());
        TabHost.TabSpec story = tabs.getSpecByTag("Story");
        TabHost.TabSpec survivor = tabs.getSpecByTag("Survivor");
        assertEquals("Story", shadowOf(story).getIndicatorLabel());
        assertEquals("Survivor", shadowOf(survivor).getIndicatorLabel());

        // Start each tab's content as the tab host would.
        TableLayout table = (TableLayout) Robolectric.buildActivity(LeaderboardScoreListActivity.class,
                shadowOf(story).getContentAsIntent()).setup().get().findViewById(R.id.stats_table);
        // Three rows are the header plus the two story scores. Bob's 900 is above Ann's 500 even
        // though Ann was submitted first, so rows follow score order, not the order of arrival.
        assertEquals(3, table.getChildCount());
        assertEquals("#|Name|Difficulty|Lives|Score", row(table, 0));
        assertEquals("1|Bob|" + context.getString(R.string.difficulty_easy) + "|3|900", row(table, 1));
        assertEquals("2|Ann|" + context.getString(R.string.difficulty_hard) + "|1|500", row(table, 2));

        table = (TableLayout) Robolectric.buildActivity(LeaderboardScoreListActivity.class,
                shadowOf(survivor).getContentAsIntent()).setup().get().findViewById(R.id.stats_table);
        // The header and Cy's single row. The survivor table has no Lives column, and difficulty 3
        // is shown as extreme.
        assertEquals(2, table.getChildCount());
        assertEquals("#|Name|Difficulty|Score", row(table, 0));
        assertEquals("1|Cy|" + context.getString(R.string.difficulty_extreme) + "|700", row(table, 1));
    }

    @Test
    public void withNoServerTheErrorDialogShowsTheGatewaysMessage() throws Exception {
        // With the server stopped before the screen opens, the fetch cannot connect.
        server.stop();
        Intent intent = new Intent(context, LeaderboardActivity.class)
                .putExtra(LeaderboardActivity.INTENT_EXTRA_DATE_TYPE, LeaderboardActivity.DATE_TYPE_ALL_TIME);
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();
        ProgressDialog progress = progressDialog();
        assertTrue(GameHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The message is the connection failure's own text rather than a resource string, unlike
        // the server_error case in the last test.
        assertEquals("Connection refused", shadowOf(error).getMessage().toString());
        // By the time the alert is showing, the progress dialog has already been closed.
        assertTrue(!progress.isShowing());
        assertEquals(context.getString(R.string.all_time), ((TextView) board.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void submittedScoresComeBackAndAppearInEveryDateRange() throws Exception {
        // A non-ASCII name checks that the text comes back from the server unchanged.
        StoryScore story = call(h -> gateway.submitStoryScore("Дина", 1, 2, 1234, h))
                .getParcelable(OnlineGateway.RESULT_STORY_SCORE);
        assertEquals("Дина 1 2 1234", story.getName() + " " + story.getDifficulty() + " "
                + story.getLivesUsed() + " " + story.getScore());
        SurvivorScore survivor = call(h -> gateway.submitSurvivorScore("Eve", 3, 4321, h))
                .getParcelable(OnlineGateway.RESULT_SURVIVOR_SCORE);
        assertEquals("Eve 3 4321", survivor.getName() + " " + survivor.getDifficulty() + " " + survivor.getScore());

        // The loop covers every int from DATE_TYPE_THIS_WEEK to DATE_TYPE_ALL_TIME inclusive. A
        // score submitted just now falls inside every date range, so each list holds exactly that
        // one score.
        for (int dateType = OnlineGateway.DATE_TYPE_THIS_WEEK; dateType <= OnlineGateway.DATE_TYPE_ALL_TIME; dateType++) {
            // A final copy is needed because the lambda cannot capture the loop variable, which
            // changes.
            final int d = dateType;
            // The cast is unchecked; a wrong element type would fail only when an element is read.
            ArrayList<StoryScore> stories = (ArrayList<StoryScore>) call(h -> gateway.getStoryLeaderBoard(d, h))
                    .getSerializable(OnlineGateway.RESULT_STORY_SCORES);
            assertEquals(1, stories.size());
            assertEquals("Дина", stories.get(0).getName());
            assertEquals(2, stories.get(0).getLivesUsed());
            ArrayList<SurvivorScore> survivors = (ArrayList<SurvivorScore>) call(h -> gateway.getSurvivorLeaderBoard(d, h))
                    .getSerializable(OnlineGateway.RESULT_SURVIVOR_SCORES);
            assertEquals(1, survivors.size());
            assertEquals(4321, survivors.get(0).getScore());
        }
    }

    @Test
    public void serverErrorRepliesBecomeTypedExceptions() throws Exception {
        // error_code 4: the server's own validation text.
        Exception e = (Exception) call(h -> gateway.submitSurvivorScore(" ", 1, 10, h)).getSerializable(OnlineGateway.EXCEPTION);
        // A validation failure comes back under EXCEPTION as a ServerValidationException carrying
        // the server's text exactly, and a name of a single space counts as blank.
        assertTrue(e instanceof ServerValidationException);
        assertEquals("Name can't be blank", e.getMessage());
        // A difficulty of 7 is outside the accepted range of 0 to 3, so this story submission is
        // refused with the range message.
        e = (Exception) call(h -> gateway.submitStoryScore("Fay", 7, 0, 10, h)).getSerializable(OnlineGateway.EXCEPTION);
        assertTrue(e instanceof ServerValidationException);
        assertEquals("Difficulty must be 0 to 3", e.getMessage());

        // A reply that is not JSON (an unknown path).
        pointAt("http://127.0.0.1:" + server.getPort() + ScoreServer.BASE_PATH + "/none");
        Bundle b = call(h -> gateway.getStoryLeaderBoard(OnlineGateway.DATE_TYPE_ALL_TIME, h));
        e = (Exception) b.getSerializable(OnlineGateway.EXCEPTION);
        // A reply that cannot be parsed becomes a ServerErrorException carrying the app's general
        // server_error string, and no scores are put in the Bundle.
        assertTrue(e instanceof ServerErrorException);
        assertEquals(context.getString(R.string.server_error), e.getMessage());
        assertEquals(null, b.getSerializable(OnlineGateway.RESULT_STORY_SCORES));

    }
}
