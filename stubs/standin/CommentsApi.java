/*
 * Stand-in server part (stubs/, see README): the comments API that CommentsSyncAdapter posts to,
 * POST /api/comments/<site>/?thread=<restaurant id>&title=<restaurant name> with the header
 * "Authorization: PARSE <session token>" and the body {"content": ..., "rating": {"food",
 * "service", "environment"}}. A session that the Parse part doesn't know gets 403. Each posted
 * comment is kept in memory with its own id, the id of its thread (one per site and restaurant)
 * and of its rating, and is answered with those ids and its creation time. New ids start at 1001,
 * after those of the comments the sample databases already hold (SampleDatabase).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CommentsApi {
    private final ParseApi parse;
    /** "site/thread" -> thread id. */
    private final Map<String, Long> threads = new HashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private long nextThreadId = 1001;
    private long nextCommentId = 1001;
    private long nextRatingId = 1001;

    private CommentsApi(ParseApi parse) {
        this.parse = parse;
    }

    /** Serves the comments API under /api/comments/, checking sessions against the Parse part. */
    public static CommentsApi install(StandInServer server, ParseApi parse) {
        CommentsApi api = new CommentsApi(parse);
        server.handle("/api/comments/", api::serve);
        return api;
    }

    /** Copies of the kept comments, oldest first, each with its "user" (objectId) and "title". */
    public synchronized List<JsonObject> comments() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject comment : comments) copies.add(comment.deepCopy());
        return copies;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String site = exchange.getRequestURI().getPath().substring("/api/comments/".length()).replace("/", "");
        if (!exchange.getRequestMethod().equals("POST") || site.isEmpty()) {
            StandInServer.sendJson(exchange, 405, "{\"detail\":\"method not allowed\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization != null && authorization.startsWith("PARSE ")
                ? parse.userForSession(authorization.substring("PARSE ".length())) : null;
        if (user == null) {
            StandInServer.sendJson(exchange, 403, "{\"detail\":\"invalid session\"}");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject body = JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject();
        String thread = query.get("thread");
        if (thread == null || thread.isEmpty() || !body.has("content") || !body.has("rating")) {
            StandInServer.sendJson(exchange, 400, "{\"detail\":\"thread, content and rating are required\"}");
            return;
        }
        Long threadId = threads.get(site + "/" + thread);
        if (threadId == null) {
            threadId = nextThreadId++;
            threads.put(site + "/" + thread, threadId);
        }
        JsonObject rating = body.getAsJsonObject("rating").deepCopy();
        rating.addProperty("id", nextRatingId++);

        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextCommentId++);
        comment.addProperty("thread_id", String.valueOf(threadId));
        comment.add("content", body.get("content"));
        comment.add("rating", rating);
        comment.add("rating_id", rating.get("id"));
        comment.addProperty("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        JsonObject kept = comment.deepCopy();
        kept.addProperty("user", user);
        kept.addProperty("title", query.get("title"));
        comments.add(kept);
        StandInServer.sendJson(exchange, 201, comment.toString());
    }
}
