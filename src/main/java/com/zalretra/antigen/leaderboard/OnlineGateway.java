/*
 * Fetches and submits leaderboard scores over HTTP against a JSON service. Each public call starts
 * a new thread that builds a path, sends the request through get or post into doHttp, then runs
 * checkForErrors on the body before parsing it into score objects. The outcome goes back as a
 * Message to the caller's Handler: its Bundle holds either the parsed result or the
 * GatewayException, never both. The context and the alive flag are shared by all threads, and
 * release() clears alive so later finishing threads send nothing.
 */
package com.zalretra.antigen.leaderboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalretra.antigen.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineGateway {

    public static final String TAG = "OnlineGateway";

    /**
     * Set as the User-Agent header on every request in doHttp, so the server sees the same client
     * string for gets and posts.
     */
    private static final String USER_AGENT = "AndroidAntigenClient/1";
    /**
     * Character buffer size for the BufferedReader that drains each response body.
     */
    private static final int READ_BUF_SIZE = 8192;

    /**
     * Chooses which leaderboard file is fetched; any other value leaves the path empty, so the
     * request goes to the base URI alone.
     */
    public static final int DATE_TYPE_THIS_WEEK = 0;
    public static final int DATE_TYPE_THIS_MONTH = 1;
    public static final int DATE_TYPE_ALL_TIME = 2;

    /**
     * Bundle keys: the two plural keys carry lists, the two singular keys carry one submitted
     * score, and EXCEPTION replaces them whenever a call fails.
     */
    public static final String RESULT_STORY_SCORES = "StoryScores";
    public static final String RESULT_SURVIVOR_SCORES = "SurvivorScores";
    public static final String RESULT_STORY_SCORE = "StoryScore";
    public static final String RESULT_SURVIVOR_SCORE = "SurvivorScore";
    public static final String EXCEPTION           = "Exception";

    /**
     * Read only to look up localized error messages in checkForErrors; release() swaps it for the
     * application context.
     */
    private Context context;
    /**
     * Checked in every worker's finally block; once false, results and errors are dropped instead
     * of sent.
     */
    private boolean alive;

    public OnlineGateway(Context context) {
        this.context = context;
        alive = true;
    }

    /**
     * A system property of this name overrides the built-in default, which lets a different server
     * be used without code changes.
     */
    public String getBaseUri() {
        return System.getProperty("antigen.leaderboard.uri", "http://scores.example/antigen");
    }

    /**
     * Returns at once; the worker thread does the network call and later sends one Message to
     * callback, unless release() was called first.
     */
    public void getStoryLeaderBoard(final int dateType, final Handler callback) {

        new Thread(new Runnable() {
            public void run() {
                String uri = "";

                if (dateType == DATE_TYPE_ALL_TIME) {
                    uri = "/story_scores/all_time.json";
                }
                else if (dateType == DATE_TYPE_THIS_MONTH) {
                    uri = "/story_scores/this_month.json";
                }
                else if (dateType == DATE_TYPE_THIS_WEEK) {
                    uri = "/story_scores/this_week.json";
                }

                boolean errors = false;
                GatewayException exception = null;
                ArrayList<StoryScore> stats = null;

                try {
                    String content = get(uri);

                    // Run before array parsing so a server error object raises its specific
                    // exception rather than a generic JSON parse failure.
                    checkForErrors(content);

                    JSONArray a;
                    // A JSON failure is held and rethrown as GatewayException, so the outer catch
                    // treats bad JSON and network errors alike.
                    JSONException x = null;
                    try {
                        a = new JSONArray(content);
                        stats = new ArrayList<StoryScore>(a.length());
                        for (int i = 0; i < a.length(); i++) {
                            JSONObject doc = a.getJSONObject(i);
                            // Each array element wraps its score, e.g.
                            // [{"antigen_story_score":{"name":"a","difficulty":1,"lives_used":2,"score":900}}].
                            JSONObject statJson = doc.getJSONObject("antigen_story_score");
                            StoryScore stat = parseStoryScore(statJson);
                            stats.add(stat);
                        }
                    }
                    catch (JSONException e) {
                        x = e;
                    }
                    if (x != null) {
                        throw new GatewayException(x.getMessage(), x);
                    }
                } catch (GatewayException g) {
                    errors = true;
                    exception = g;
                    Log.e(TAG, g.getMessage(), g);
                } finally {
                    // Runs after success and after a GatewayException alike, so the handler always
                    // gets one answer while the gateway is alive.
                    if (alive) {
                        Message m = new Message();
                        Bundle b = new Bundle();
                        if (errors) {
                            b.putSerializable(EXCEPTION, exception);
                        } else {
                            // putSerializable works for the list because ArrayList and StoryScore
                            // are both Serializable.
                            b.putSerializable(RESULT_STORY_SCORES, stats);
                        }
                        m.setData(b);
                        callback.sendMessage(m);
                    }
                }
            }
        }).start();

    }

    /**
     * Same flow as getStoryLeaderBoard, but with survivor paths, the antigen_survivor_score
     * wrapper key and RESULT_SURVIVOR_SCORES.
     */
    public void getSurvivorLeaderBoard(final int dateType, final Handler callback) {
        new Thread(new Runnable() {
            public void run() {
                String uri = "";

                if (dateType == DATE_TYPE_ALL_TIME) {
                    uri = "/survivor_scores/all_time.json";
                }
                else if (dateType == DATE_TYPE_THIS_MONTH) {
                    uri = "/survivor_scores/this_month.json";
                }
                else if (dateType == DATE_TYPE_THIS_WEEK) {
                    uri = "/survivor_scores/this_week.json";
                }

                boolean errors = false;
                GatewayException exception = null;
                ArrayList<SurvivorScore> stats = null;

                try {
                    String content = get(uri);

                    checkForErrors(content);

                    JSONArray a;
                    JSONException x = null;
                    try {
                        a = new JSONArray(content);
                        stats = new ArrayList<SurvivorScore>(a.length());
                        for (int i = 0; i < a.length(); i++) {
                            JSONObject doc = a.getJSONObject(i);
                            JSONObject statJson = doc.getJSONObject("antigen_survivor_score");
                            SurvivorScore stat = parseSurvivorScore(statJson);
                            stats.add(stat);
                        }
                    }
                    catch (JSONException e) {
                        x = e;
                    }
                    if (x != null) {
                        throw new GatewayException(x.getMessage(), x);
                    }

                } catch (GatewayException g) {
                    errors = true;
                    exception = g;
                    Log.e(TAG, g.getMessage(), g);
                } finally {
                    if (alive) {
                        Message m = new Message();
                        Bundle b = new Bundle();
                        if (errors) {
                            b.putSerializable(EXCEPTION, exception);
                        } else {
                            b.putSerializable(RESULT_SURVIVOR_SCORES, stats);
                        }
                        m.setData(b);
                        callback.sendMessage(m);
                    }
                }
            }
        }).start();
    }

    /**
     * Posts one story score wrapped as {"antigen_story_score":{...}} and hands back the score
     * object the server returns, not the arguments.
     */
    public void submitStoryScore(final String name, final int difficulty, final int livesUsed, final int score, final Handler callback) {

        new Thread(new Runnable() {
            public void run() {
                boolean errors = false;
                GatewayException exception = null;
                StoryScore stat = null;

                try {
                    try {
                        JSONObject container = new JSONObject();
                        JSONObject statJson = new JSONObject();
                        statJson.put("name", name);
                        statJson.put("difficulty", difficulty);
                        // livesUsed goes out under lives_used, and parseStoryScore reads
                        // lives_used back into the same constructor slot.
                        statJson.put("lives_used", livesUsed);
                        statJson.put("score", score);
                        container.put("antigen_story_score", statJson);

                        String content = post("/story_scores/submit.json", container.toString());

                        // The reply is checked first, so an error object such as
                        // {"error_code":4,"error_text":"..."} becomes a ServerValidationException
                        // before any parsing.
                        checkForErrors(content);

                        JSONObject result = new JSONObject(content);

                        // The saved score must come back under the same wrapper key; if the key is
                        // missing, getJSONObject throws and the call fails with GatewayException.
                        statJson = result.getJSONObject("antigen_story_score");

                        stat = parseStoryScore(statJson);

                    } catch (JSONException e) {
                        throw new GatewayException(e.getMessage(), e);
                    }
                } catch (GatewayException g) {
                    errors = true;
                    exception = g;
                    Log.e(TAG, g.getMessage(), g);
                } finally {
                    if (alive) {
                        Message m = new Message();
                        Bundle b = new Bundle();
                        if (errors) {
                            b.putSerializable(EXCEPTION, exception);
                        } else {
                            // A single score is sent as a Parcelable; the list results above use
                            // putSerializable instead.
                            b.putParcelable(RESULT_STORY_SCORE, stat);
                        }
                        m.setData(b);
                        callback.sendMessage(m);
                    }
                }

            }
        }).start();

    }

    /**
     * Like submitStoryScore but without a lives count, posting to the survivor submit path and
     * replying under RESULT_SURVIVOR_SCORE.
     */
    public void submitSurvivorScore(final String name, final int difficulty, final int score, final Handler callback) {

        new Thread(new Runnable() {
            public void run() {
                boolean errors = false;
                GatewayException exception = null;
                SurvivorScore stat = null;

                try {
                    try {
                        JSONObject container = new JSONObject();
                        JSONObject scoreAttributes = new JSONObject();
                        scoreAttributes.put("name", name);
                        scoreAttributes.put("difficulty", difficulty);
                        scoreAttributes.put("score", score);
                        container.put("antigen_survivor_score", scoreAttributes);

                        String content = post("/survivor_scores/submit.json", container.toString());

                        checkForErrors(content);

                        JSONObject result = new JSONObject(content);

                        // container is reused here to hold the unwrapped score from the reply.
                        container = result.getJSONObject("antigen_survivor_score");

                        stat = parseSurvivorScore(container);

                    } catch (JSONException e) {
                        throw new GatewayException(e.getMessage(), e);
                    }
                } catch (GatewayException g) {
                    errors = true;
                    exception = g;
                    Log.e(TAG, g.getMessage(), g);
                } finally {
                    if (alive) {
                        Message m = new Message();
                        Bundle b = new Bundle();
                        if (errors) {
                            b.putSerializable(EXCEPTION, exception);
                        } else {
                            b.putParcelable(RESULT_SURVIVOR_SCORE, stat);
                        }
                        m.setData(b);
                        callback.sendMessage(m);
                    }
                }

            }
        }).start();

    }

    /**
     * getString and getInt throw JSONException when a key is missing or cannot be converted, so
     * one bad field fails the whole call.
     */
    private StoryScore parseStoryScore(JSONObject statAttributes) throws JSONException {
        String name = statAttributes.getString("name");
        int difficulty = statAttributes.getInt("difficulty");
        int livesUsed = statAttributes.getInt("lives_used");
        int score = statAttributes.getInt("score");

        return new StoryScore(name, difficulty, livesUsed, score);
    }

    private SurvivorScore parseSurvivorScore(JSONObject statAttributes) throws JSONException {
        String name = statAttributes.getString("name");
        int difficulty = statAttributes.getInt("difficulty");
        int score = statAttributes.getInt("score");

        return new SurvivorScore(name, difficulty, score);
    }

    /**
     * Plain concatenation: every path starts with "/", so a base of B yields
     * B/story_scores/this_week.json and the base needs no trailing slash.
     */
    private String getFullUrl(String uri) {
        StringBuilder buf = new StringBuilder();
        buf.append(getBaseUri());
        buf.append(uri);
        return buf.toString();
    }

    /**
     * A new client for each request; no connection or cookie state carries over between calls.
     */
    private HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }

    private String get(String uri) throws GatewayException {
        HttpGet get = new HttpGet(getFullUrl(uri));
        return doHttp(get);
    }

    private String post(String uri, String content) throws GatewayException {
        HttpPost post = new HttpPost(getFullUrl(uri));
        post.setHeader("content-type", "application/json");
        try {
            // The text is sent as UTF-8, JSON's own encoding, so the content-type header names no
            // charset.
            post.setEntity(new ByteArrayEntity(content.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new GatewayException(e.getMessage(), e);
        }
        return doHttp(post);
    }

    private String put(String uri, String content) throws GatewayException {
        HttpPut put = new HttpPut(getFullUrl(uri));
        put.setHeader("content-type", "application/json");
        try {
            put.setEntity(new ByteArrayEntity(content.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new GatewayException(e.getMessage(), e);
        }
        return doHttp(put);
    }

    private String delete(String uri) throws GatewayException {
        HttpDelete delete = new HttpDelete(getFullUrl(uri));
        delete.setHeader("content-type", "application/json");
        return doHttp(delete);
    }

    /**
     * Synchronized on the gateway, so concurrent worker threads send their requests one at a time.
     * The HTTP status is not checked; the body is read line by line and joined without line
     * breaks, which JSON treats as whitespace, and a non-JSON body is rejected later by
     * checkForErrors.
     */
    synchronized private String doHttp(HttpUriRequest req) throws GatewayException {
        StringBuffer buf = new StringBuffer();
        req.setHeader("User-Agent", USER_AGENT);
        try {
            HttpResponse response = getHttpClient().execute(req);

            response.getHeaders("Set-Cookie");

            HttpEntity entity = response.getEntity();
            InputStream inStream = entity.getContent();
            InputStreamReader reader = new InputStreamReader(inStream);
            BufferedReader bufReader = new BufferedReader(reader, READ_BUF_SIZE);
            String line = bufReader.readLine();
            while (line != null) {
                buf.append(line);
                line = bufReader.readLine();
            }
            bufReader.close();
            reader.close();
            inStream.close();
            entity.consumeContent();
        } catch (IOException e) {
            throw new GatewayException(e.getMessage(), e);
        } catch (Exception e) {
            throw new GatewayException(e.getMessage(), e);
        }
        return buf.toString();
    }

    private static String encodeParams(String... keyValuePairs) throws GatewayException {
        StringBuffer buf = new StringBuffer();
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("keyValuePairs length must be an even number");
        }
        for (int i = 0; i < keyValuePairs.length; i++) {
            if (i > 0) {
                buf.append("&");
            }
            buf.append(keyValuePairs[i]);
            i++;
            buf.append("=");
            try {
                buf.append(URLEncoder.encode(keyValuePairs[i], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new GatewayException(e.getMessage(), e);
            }
        }
        return buf.toString();
    }

    /**
     * An array body means success. An object body is an error only when it has an error_code of 1
     * to 4; an object with no error_code, or another code, returns normally. A body that is
     * neither an object nor an array raises ServerErrorException.
     */
    private void checkForErrors(String resultContent) throws GatewayException {
        Log.d(TAG, "content=" + resultContent);
        JSONObject result;
        try {
            result = new JSONObject(resultContent);
        }
        catch (JSONException e) {
            try {
                // If we got an array then we didn't get an error
                new JSONArray(resultContent);
                return;
            }
            catch (JSONException e1) {
                // Neither a JSONObject nor a JSONArray
                throw new ServerErrorException(context.getString(R.string.server_error));
            }
        }

        try {
            // getInt throws when error_code is absent, which lands in the empty catch below and
            // counts as success.
            int errorCode = result.getInt("error_code");
            // e.g. {"error_code":3} skips codes 1 and 2 and throws ServiceUnavailableException
            // with the localized text.
            if (errorCode == 1) {
                throw new OperationNotAllowedException(context.getString(R.string.operation_not_allowed));
            }
            if (errorCode == 2) {
                throw new ClientUpgradeRequiredException(context.getString(R.string.upgrade_required));
            }
            if (errorCode == 3) {
                throw new ServiceUnavailableException(context.getString(R.string.service_unavailable));
            }
            if (errorCode == 4) {
                // Code 4 is the only one whose message comes from the server rather than from the
                // app's strings.
                String errorText = result.getString("error_text");
                throw new ServerValidationException(errorText);
            }
        }
        catch (JSONException e) {
            // no error, which is what we want
        }
    }

    /**
     * This stops results from reaching handlers, but threads already running still finish their
     * HTTP calls. Only the application context is kept afterwards, for their error messages.
     */
    public void release() {
        alive = false;
        context = context.getApplicationContext();
    }

}
