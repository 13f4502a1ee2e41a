/*
 * Stand-in server part (stubs/, see README): the Parse endpoints that the served Parse SDK 1.17.3
 * and the app's own Parse REST calls use, under /parse/. Sign-up (POST users), sign-up or log-in
 * with authData (POST users with authData), log-in (POST login with "_method": "GET", or GET login),
 * log-out, password reset (POST requestPasswordReset), the session's user (GET users/me, the SDK's
 * `become`) and changes of a user (PUT users/<objectId>, e.g. linking authData). Users and sessions
 * live in memory; a user's e-mail counts as verified only once a test calls setEmailVerified.
 * Errors answer as Parse Server does: HTTP 400/404 with {"code": N, "error": "..."}.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class ParseApi {
    private static final SecureRandom random = new SecureRandom();

    private final String applicationId;
    /** objectId -> stored user, with "password" (never sent back) and "authData". */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** session token -> objectId. */
    private final Map<String, String> sessions = new HashMap<>();
    /** e-mails that asked for a password reset, in order. */
    private final List<String> passwordResets = new ArrayList<>();

    private ParseApi(String applicationId) {
        this.applicationId = applicationId;
    }

    /** Serves the Parse endpoints under /parse/ for the given application id. */
    public static ParseApi install(StandInServer server, String applicationId) {
        ParseApi api = new ParseApi(applicationId);
        server.handle("/parse/", api::serve);
        return api;
    }

    /** What a click on the verification link in the user's e-mail does. */
    public synchronized void setEmailVerified(String email, boolean verified) {
        JsonObject user = findBy("email", email);
        if (user == null) throw new IllegalArgumentException("no user with e-mail " + email);
        user.addProperty("emailVerified", verified);
    }

    /** A copy of the user with this username, e-mail or objectId (without password), or null. */
    public synchronized JsonObject findUser(String key) {
        JsonObject user = users.containsKey(key) ? users.get(key) : findBy("username", key);
        if (user == null) user = findBy("email", key);
        return user == null ? null : publicView(user);
    }

    /** The objectId of the session's user, or null for an unknown or revoked session. */
    public synchronized String userForSession(String sessionToken) {
        return sessionToken == null ? null : sessions.get(sessionToken);
    }

    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        if (!applicationId.equals(exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"))) {
            StandInServer.sendJson(exchange, 403, "{\"error\":\"unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/parse/".length());
        String method = exchange.getRequestMethod();
        String text = StandInServer.body(exchange);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        // The SDK sends a GET with parameters as a POST whose body names the real method.
        if (body.has("_method")) {
            method = body.remove("_method").getAsString();
        }
        if ("GET".equals(method) && exchange.getRequestURI().getRawQuery() != null) {
            body = queryParameters(exchange.getRequestURI());
        }
        String session = exchange.getRequestHeaders().getFirst("X-Parse-Session-Token");

        if (path.equals("users") && method.equals("POST")) {
            signUp(exchange, body);
        } else if (path.equals("login") && method.equals("GET")) {
            logIn(exchange, body);
        } else if (path.equals("logout") && method.equals("POST")) {
            sessions.remove(session);
            StandInServer.sendJson(exchange, 200, "{}");
        } else if (path.equals("requestPasswordReset") && method.equals("POST")) {
            requestPasswordReset(exchange, body);
        } else if (path.equals("users/me") && method.equals("GET")) {
            String objectId = userForSession(session);
            if (objectId == null) {
                error(exchange, 400, 209, "Invalid session token");
            } else {
                JsonObject user = publicView(users.get(objectId));
                user.addProperty("sessionToken", session);
                StandInServer.sendJson(exchange, 200, user.toString());
            }
        } else if (path.startsWith("users/") && method.equals("PUT")) {
            updateUser(exchange, path.substring("users/".length()), session, body);
        } else {
            error(exchange, 404, 119, "unsupported: " + method + " " + path);
        }
    }

    /** POST users: a new user, or with authData the log-in (or sign-up) of that social account. */
    private void signUp(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject authData = body.has("authData") ? body.getAsJsonObject("authData") : null;
        if (authData != null) {
            JsonObject linked = findByAuthData(authData);
            if (linked != null) {
                JsonObject user = publicView(linked);
                user.addProperty("sessionToken", newSession(linked));
                StandInServer.sendJson(exchange, 200, user.toString());
                return;
            }
        }
        String username = string(body, "username");
        String email = string(body, "email");
        if (username == null || username.isEmpty()) {
            error(exchange, 400, 200, "bad or missing username");
        } else if (authData == null && (string(body, "password") == null || string(body, "password").isEmpty())) {
            error(exchange, 400, 201, "password is required");
        } else if (email != null && !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            error(exchange, 400, 125, "Email address format is invalid.");
        } else if (findBy("username", username) != null) {
            error(exchange, 400, 202, "Account already exists for this username.");
        } else if (email != null && findBy("email", email) != null) {
            error(exchange, 400, 203, "Account already exists for this email address.");
        } else {
            JsonObject user = body.deepCopy();
            String objectId = newId(10);
            String now = now();
            user.addProperty("objectId", objectId);
            user.addProperty("createdAt", now);
            user.addProperty("updatedAt", now);
            if (email != null) user.addProperty("emailVerified", false);
            users.put(objectId, user);
            JsonObject reply = new JsonObject();
            reply.addProperty("objectId", objectId);
            reply.addProperty("createdAt", now);
            reply.addProperty("sessionToken", newSession(user));
            StandInServer.sendJson(exchange, 201, reply.toString());
        }
    }

    /** login: by username, or by e-mail given as the username. */
    private void logIn(HttpExchange exchange, JsonObject body) throws IOException {
        String username = string(body, "username");
        String password = string(body, "password");
        if (username == null || username.isEmpty()) {
            error(exchange, 400, 200, "username/email is required.");
            return;
        }
        if (password == null || password.isEmpty()) {
            error(exchange, 400, 201, "password is required.");
            return;
        }
        JsonObject user = findBy("username", username);
        if (user == null) user = findBy("email", username);
        if (user == null || !password.equals(string(user, "password"))) {
            error(exchange, 404, 101, "Invalid username/password.");
            return;
        }
        JsonObject reply = publicView(user);
        reply.addProperty("sessionToken", newSession(user));
        StandInServer.sendJson(exchange, 200, reply.toString());
    }

    private void requestPasswordReset(HttpExchange exchange, JsonObject body) throws IOException {
        String email = string(body, "email");
        if (email == null || email.isEmpty()) {
            error(exchange, 400, 204, "you must provide an email");
        } else if (findBy("email", email) == null) {
            error(exchange, 400, 205, "No user found with email " + email + ".");
        } else {
            // No e-mail is sent, unlike Parse Server, which mails a reset link through its e-mail
            // adapter; the address is only recorded so that a test can read it back through
            // passwordResets.
            passwordResets.add(email);
            StandInServer.sendJson(exchange, 200, "{}");
        }
    }

    /** PUT users/<objectId>: only the session's own user may change; authData is merged. */
    private void updateUser(HttpExchange exchange, String objectId, String session, JsonObject body) throws IOException {
        JsonObject user = users.get(objectId);
        if (user == null) {
            error(exchange, 404, 101, "User not found.");
            return;
        }
        if (!objectId.equals(userForSession(session))) {
            error(exchange, 400, 206, "Cannot modify user " + objectId + ".");
            return;
        }
        if (body.has("authData")) {
            JsonObject other = findByAuthData(body.getAsJsonObject("authData"));
            if (other != null && other != user) {
                error(exchange, 400, 208, "this auth is already used");
                return;
            }
            JsonObject authData = user.has("authData") ? user.getAsJsonObject("authData") : new JsonObject();
            for (Map.Entry<String, JsonElement> provider : body.getAsJsonObject("authData").entrySet()) {
                authData.add(provider.getKey(), provider.getValue());
            }
            user.add("authData", authData);
            body.remove("authData");
        }
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            user.add(field.getKey(), field.getValue());
        }
        user.addProperty("updatedAt", now());
        JsonObject reply = new JsonObject();
        reply.addProperty("updatedAt", string(user, "updatedAt"));
        StandInServer.sendJson(exchange, 200, reply.toString());
    }

    private JsonObject findBy(String field, String value) {
        if (value == null) return null;
        for (JsonObject user : users.values()) {
            if (value.equalsIgnoreCase(string(user, field))) return user;
        }
        return null;
    }

    /** The user that holds the same id under one of the given providers. */
    private JsonObject findByAuthData(JsonObject authData) {
        for (JsonObject user : users.values()) {
            if (!user.has("authData")) continue;
            JsonObject known = user.getAsJsonObject("authData");
            for (Map.Entry<String, JsonElement> provider : authData.entrySet()) {
                if (known.has(provider.getKey())
                        && string(known.getAsJsonObject(provider.getKey()), "id") != null
                        && string(known.getAsJsonObject(provider.getKey()), "id")
                                .equals(string(provider.getValue().getAsJsonObject(), "id"))) {
                    return user;
                }
            }
        }
        return null;
    }

    private String newSession(JsonObject user) {
        // Tokens made here have no expiry and stay valid until log-out, unlike Parse Server, which
        // stores each session with an expiry date.
        String token = "r:" + newId(32);
        sessions.put(token, string(user, "objectId"));
        return token;
    }

    private static JsonObject publicView(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static JsonObject queryParameters(URI uri) {
        JsonObject parameters = new JsonObject();
        for (String pair : uri.getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            parameters.addProperty(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("error", message);
        StandInServer.sendJson(exchange, status, reply.toString());
    }

    private static String newId(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return id.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
