/*
 * Stand-in for the game's score server (the server is not rebuilt): serves the leaderboard paths
 * OnlineGateway uses under BASE_PATH on the loopback address, keeping the submitted scores in
 * memory.
 *
 * GET  /antigen/{story,survivor}_scores/{this_week,this_month,all_time}.json lists the scores
 *      submitted since Monday 00:00 / the 1st of the month 00:00 (server's time zone) / ever,
 *      highest first (equal scores in submit order), as an array of wrapped scores.
 * POST /antigen/{story,survivor}_scores/submit.json stores the wrapped score in the body and
 *      answers it as stored; a malformed one answers {"error_code":4,"error_text":...}.
 *
 * Run alone: java stubs/test/com/zalretra/scoreserver/ScoreServer.java PORT
 */
package com.zalretra.scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    public static final String BASE_PATH = "/antigen";

    private static final String STORY = "antigen_story_score";
    private static final String SURVIVOR = "antigen_survivor_score";

    private static final class Score {
        final String name;
        final int difficulty;
        final int livesUsed;
        final int score;
        final Instant submitted;

        Score(String name, int difficulty, int livesUsed, int score, Instant submitted) {
            this.name = name;
            this.difficulty = difficulty;
            this.livesUsed = livesUsed;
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

    public static void main(String[] args) throws IOException {
        ScoreServer s = start(Integer.parseInt(args[0]));
        System.out.println("Score server at http://127.0.0.1:" + s.getPort() + BASE_PATH);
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
            String method = ex.getRequestMethod();
            switch (parts[2]) {
                case "submit.json":
                    if (method.equals("POST")) {
                        submit(ex, story);
                    } else {
                        send(ex, 405, "Method not allowed");
                    }
                    break;
                case "this_week.json":
                case "this_month.json":
                case "all_time.json":
                    if (method.equals("GET")) {
                        list(ex, story, parts[2].substring(0, parts[2].length() - ".json".length()));
                    } else {
                        send(ex, 405, "Method not allowed");
                    }
                    break;
                default:
                    send(ex, 404, "Not found");
            }
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, boolean story, String range) throws IOException {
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
        StringBuilder b = new StringBuilder("[");
        for (Score s : found) {
            if (b.length() > 1) {
                b.append(',');
            }
            appendScore(b, s, story);
        }
        send(ex, 200, b.append(']').toString());
    }

    private void submit(HttpExchange ex, boolean story) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), requestCharset(ex));
        Score s;
        try {
            Object doc = new JsonReader(body).readDocument();
            Object fields = doc instanceof Map ? ((Map<?, ?>) doc).get(story ? STORY : SURVIVOR) : null;
            if (!(fields instanceof Map)) {
                throw new IllegalArgumentException("The score must be an object under " + (story ? STORY : SURVIVOR));
            }
            Map<?, ?> f = (Map<?, ?>) fields;
            Object name = f.get("name");
            if (!(name instanceof String) || ((String) name).trim().isEmpty()) {
                throw new IllegalArgumentException("Name can't be blank");
            }
            int difficulty = intField(f, "difficulty");
            if (difficulty < 0 || difficulty > 3) {
                throw new IllegalArgumentException("Difficulty must be 0 to 3");
            }
            int livesUsed = story ? intField(f, "lives_used") : 0;
            if (livesUsed < 0) {
                throw new IllegalArgumentException("Lives used can't be negative");
            }
            int score = intField(f, "score");
            if (score < 0) {
                throw new IllegalArgumentException("Score can't be negative");
            }
            s = new Score((String) name, difficulty, livesUsed, score, Instant.now());
        } catch (IllegalArgumentException e) {
            StringBuilder b = new StringBuilder("{\"error_code\":4,\"error_text\":");
            appendString(b, e.getMessage());
            send(ex, 422, b.append('}').toString());
            return;
        }
        synchronized (this) {
            (story ? storyScores : survivorScores).add(s);
        }
        StringBuilder b = new StringBuilder();
        appendScore(b, s, story);
        send(ex, 200, b.toString());
    }

    private static int intField(Map<?, ?> fields, String key) {
        Object v = fields.get(key);
        try {
            return ((BigDecimal) v).intValueExact();
        } catch (RuntimeException e) {
            String label = key.replace('_', ' ');
            throw new IllegalArgumentException(Character.toUpperCase(label.charAt(0)) + label.substring(1)
                    + " must be a whole number");
        }
    }

    /**
     * The charset named in Content-Type, else ISO-8859-1, which is what the client's
     * StringEntity sends when it names none.
     */
    private static String requestCharset(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            for (String param : type.split(";")) {
                param = param.trim();
                if (param.toLowerCase().startsWith("charset=")) {
                    return param.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "ISO-8859-1";
    }

    private static void appendScore(StringBuilder b, Score s, boolean story) {
        b.append("{\"").append(story ? STORY : SURVIVOR).append("\":{\"name\":");
        appendString(b, s.name);
        b.append(",\"difficulty\":").append(s.difficulty);
        if (story) {
            b.append(",\"lives_used\":").append(s.livesUsed);
        }
        b.append(",\"score\":").append(s.score).append("}}");
    }

    /**
     * Writes a JSON string in plain ASCII (\\u escapes beyond it), so the reply reads the same
     * in any client charset.
     */
    private static void appendString(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        boolean json = body.startsWith("{") || body.startsWith("[");
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Minimal JSON reader: objects become Maps, arrays Lists, numbers BigDecimals, and true,
     * false and null themselves. Bad input throws IllegalArgumentException.
     */
    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object readDocument() {
            Object value = readValue();
            skipSpace();
            if (pos != text.length()) {
                throw error("Unexpected text after the JSON value");
            }
            return value;
        }

        private Object readValue() {
            skipSpace();
            if (pos >= text.length()) {
                throw error("Unexpected end of JSON");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                return readObject();
            } else if (c == '[') {
                return readArray();
            } else if (c == '"') {
                return readString();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            return readNumber();
        }

        private Map<String, Object> readObject() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw error("Expected a member name");
                }
                String key = readString();
                skipSpace();
                expect(':');
                map.put(key, readValue());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> readArray() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(readValue());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        private String readString() {
            StringBuilder b = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case '"': case '\\': case '/': b.append(e); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("Bad \\u escape");
                        }
                        try {
                            b.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException x) {
                            throw error("Bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw error("Bad escape \\" + e);
                }
            }
        }

        private BigDecimal readNumber() {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return new BigDecimal(text.substring(start, pos));
            } catch (NumberFormatException x) {
                throw error("Unexpected character");
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("Expected '" + c + "'");
            }
            pos++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Malformed JSON: " + what + " at " + pos);
        }
    }
}
