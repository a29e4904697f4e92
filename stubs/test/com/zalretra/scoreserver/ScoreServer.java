/*
 * Stand-in for the game's score server (the server is not rebuilt): serves the leaderboard paths
 * OnlineGateway uses under BASE_PATH on the loopback address, keeping the submitted scores in
 * memory. Reads and writes JSON with org.json.
 *
 * GET  /antigen/{story,survivor}_scores/{this_week,this_month,all_time}.json lists the scores
 *      submitted since Monday 00:00 / the 1st of the month 00:00 (server's time zone) / ever,
 *      highest first (equal scores in submit order), as an array of wrapped scores.
 * POST /antigen/{story,survivor}_scores/submit.json stores the wrapped score in the body and
 *      answers it as stored; a blank name or a difficulty outside 0 to 3 answers
 *      {"error_code":4,"error_text":...}.
 */
package com.zalretra.scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreServer {

    public static final String BASE_PATH = "/antigen";

    private static final String STORY = "antigen_story_score";
    private static final String SURVIVOR = "antigen_survivor_score";

    private static final class Score {
        final JSONObject fields;
        final int score;
        final Instant submitted;

        Score(JSONObject fields, int score, Instant submitted) {
            this.fields = fields;
            this.score = score;
            this.submitted = submitted;
        }
    }

    private final HttpServer server;
    private final List<Score> storyScores = new ArrayList<>();
    private final List<Score> survivorScores = new ArrayList<>();

    private ScoreServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Port 0 picks a free port; getPort tells which.
     */
    public static ScoreServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ScoreServer s = new ScoreServer(http);
        http.createContext(BASE_PATH + "/", s::handle);
        http.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().substring(BASE_PATH.length()).split("/");
            boolean story = parts.length == 3 && parts[1].equals("story_scores");
            boolean survivor = parts.length == 3 && parts[1].equals("survivor_scores");
            if (!story && !survivor) {
                send(ex, 404, "Not found");
                return;
            }
            switch (parts[2]) {
                case "submit.json":
                    submit(ex, story);
                    break;
                case "this_week.json":
                case "this_month.json":
                case "all_time.json":
                    list(ex, story, parts[2].substring(0, parts[2].length() - ".json".length()));
                    break;
                default:
                    send(ex, 404, "Not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, boolean story, String range) throws IOException, JSONException {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        Instant from;
        if (range.equals("this_week")) {
            from = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant();
        } else if (range.equals("this_month")) {
            from = today.withDayOfMonth(1).atStartOfDay(zone).toInstant();
        } else {
            from = Instant.MIN;
        }
        List<Score> found = new ArrayList<>();
        synchronized (this) {
            for (Score s : story ? storyScores : survivorScores) {
                if (!s.submitted.isBefore(from)) {
                    found.add(s);
                }
            }
        }
        // List.sort is stable, so equal scores keep their submit order.
        found.sort((a, b) -> Integer.compare(b.score, a.score));
        JSONArray reply = new JSONArray();
        for (Score s : found) {
            reply.put(new JSONObject().put(story ? STORY : SURVIVOR, s.fields));
        }
        send(ex, 200, reply.toString());
    }

    private void submit(HttpExchange ex, boolean story) throws IOException, JSONException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject in = new JSONObject(body).getJSONObject(story ? STORY : SURVIVOR);
        JSONObject fields = new JSONObject().put("name", in.getString("name"))
                .put("difficulty", in.getInt("difficulty"));
        if (story) {
            fields.put("lives_used", in.getInt("lives_used"));
        }
        fields.put("score", in.getInt("score"));
        String error = fields.getString("name").trim().isEmpty() ? "Name can't be blank"
                : fields.getInt("difficulty") < 0 || fields.getInt("difficulty") > 3 ? "Difficulty must be 0 to 3" : null;
        if (error != null) {
            send(ex, 422, new JSONObject().put("error_code", 4).put("error_text", error).toString());
            return;
        }
        synchronized (this) {
            (story ? storyScores : survivorScores).add(new Score(fields, fields.getInt("score"), Instant.now()));
        }
        send(ex, 200, new JSONObject().put(story ? STORY : SURVIVOR, fields).toString());
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
