/*
 * Stand-in for the VK API (api.vk.com, version 5.12) that api.ConnectionManager talks to. It runs
 * on 127.0.0.1 at an ephemeral port and answers the methods the app's tasks call: users.get,
 * friends.get, groups.get, wall.get, audio.get, audio.getById, audio.search, audio.getAlbums,
 * audio.add, audio.delete and audio.moveToAlbum. Its users, friends, groups,
 * albums, wall posts and tracks live in memory, seeded from vk-data.json beside this file; add,
 * delete and moveToAlbum change them. Every request must carry the data file's access token.
 * Each track's URL (<base>/audio/<id>.mp3) is served as a real MP3 file (silent 128 kbit/s frames
 * of the track's duration) with Content-Length. Point the app at it with ConnectionManager.apiBase = baseUrl.
 */
package com.elvaza.StellioLite.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VkServer {

    public String baseUrl;
    private HttpServer server;
    private ExecutorService executor;

    public final String token;
    private final long me;
    private final JSONObject data;
    private final List<JSONObject> audios = new ArrayList<JSONObject>();
    private long nextId = 9000;

    public VkServer() throws IOException, JSONException {
        data = new JSONObject(Http.data("vk-data.json"));
        token = data.getString("token");
        me = data.getLong("user_id");
        JSONArray array = data.getJSONArray("audios");
        for (int i = 0; i < array.length(); i++) audios.add(array.getJSONObject(i));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/method/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body;
                try {
                    body = answer(exchange.getRequestURI().getPath().substring("/method/".length()),
                            parseQuery(exchange.getRequestURI().getRawQuery())).toString();
                } catch (Exception e) {
                    body = error(100, "One of the parameters specified was missing or invalid: " + e).toString();
                }
                send(exchange, "application/json; charset=utf-8", body.getBytes("UTF-8"));
            }
        });
        server.createContext("/audio/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/audio/".length()).replace(".mp3", "");
                JSONObject audio = null;
                try {
                    audio = findAudio(Long.parseLong(name));
                } catch (NumberFormatException ignored) { }
                if (audio == null) {
                    Http.notFound(exchange);
                    return;
                }
                send(exchange, "audio/mpeg", mp3(audio.optInt("duration", 3)));
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Like Http.send, but a HEAD request gets the Content-Length without the body. */
    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        if (!"HEAD".equals(exchange.getRequestMethod())) {
            Http.send(exchange, type, bytes);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /**
     * Parameters are read only from the URL query string, so a form-encoded POST body is ignored
     * here, whereas the VK API also takes its parameters from a POST body.
     */
    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long longParam(Map<String, String> params, String key, long def) {
        String value = params.get(key);
        return value == null ? def : Long.parseLong(value);
    }

    private static JSONObject list(JSONArray items) throws JSONException {
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    private JSONObject findAudio(long id) {
        synchronized (this) {
            for (JSONObject audio : audios) if (audio.optLong("id") == id) return audio;
        }
        return null;
    }

    private JSONObject audioJson(JSONObject audio) throws JSONException {
        return new JSONObject(audio.toString()).put("url", baseUrl + "/audio/" + audio.getLong("id") + ".mp3");
    }

    private JSONArray byOwner(JSONArray array, long ownerId) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).optLong("owner_id") == ownerId) result.put(array.getJSONObject(i));
        return result;
    }

    private synchronized JSONObject answer(String method, Map<String, String> params) throws JSONException {
        if (!token.equals(params.get("access_token")))
            return error(5, "User authorization failed: invalid access_token");
        long owner = longParam(params, "owner_id", me);
        Object response;
        JSONArray items = new JSONArray();
        switch (method) {
            case "users.get":
                JSONArray users = data.getJSONArray("users");
                for (int i = 0; i < users.length(); i++)
                    if (users.getJSONObject(i).getLong("id") == longParam(params, "user_ids", me)) items.put(users.getJSONObject(i));
                response = items;
                break;
            case "friends.get":
                JSONArray friends = data.getJSONArray("friends");
                JSONArray all = data.getJSONArray("users");
                // Whole user objects are always returned, whereas the VK API's friends.get without
                // a fields parameter returns only the friends' ids.
                for (int i = 0; i < all.length(); i++)
                    for (int j = 0; j < friends.length(); j++)
                        if (all.getJSONObject(i).getLong("id") == friends.getLong(j)) items.put(all.getJSONObject(i));
                response = list(items);
                break;
            case "groups.get":
                // Every group in the data file is returned, whatever user_id is passed and without
                // extended, whereas the VK API's groups.get returns that user's groups as bare ids
                // unless extended is 1.
                response = list(data.getJSONArray("groups"));
                break;
            case "audio.getAlbums":
                response = list(byOwner(data.getJSONArray("albums"), owner));
                break;
            case "audio.get":
                // count and offset are ignored, so every matching track comes back in one answer,
                // whereas the VK API returns results a page at a time.
                long albumId = longParam(params, "album_id", 0);
                for (JSONObject audio : audios)
                    if (audio.optLong("owner_id") == owner && (albumId == 0 || audio.optLong("album_id") == albumId))
                        items.put(audioJson(audio));
                response = list(items);
                break;
            case "audio.getById":
                for (String pair : params.get("audios").split(",")) {
                    String[] ids = pair.split("_");
                    JSONObject audio = findAudio(Long.parseLong(ids[1]));
                    if (audio != null && audio.optLong("owner_id") == Long.parseLong(ids[0])) items.put(audioJson(audio));
                }
                response = items;
                break;
            case "audio.search":
                String q = params.get("q").toLowerCase();
                for (JSONObject audio : audios)
                    if ((audio.optString("artist") + " " + audio.optString("title")).toLowerCase().contains(q))
                        items.put(audioJson(audio));
                response = list(items);
                break;
            case "wall.get":
                JSONArray posts = byOwner(data.getJSONArray("wall"), owner);
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject post = posts.getJSONObject(i);
                    JSONArray attachments = new JSONArray();
                    JSONArray ids = post.getJSONArray("audios");
                    for (int j = 0; j < ids.length(); j++) {
                        JSONObject audio = findAudio(ids.getLong(j));
                        if (audio != null) attachments.put(new JSONObject().put("type", "audio").put("audio", audioJson(audio)));
                    }
                    items.put(new JSONObject().put("id", post.getLong("id")).put("owner_id", owner)
                            .put("text", post.optString("text")).put("attachments", attachments));
                }
                response = list(items);
                break;
            case "audio.add":
                JSONObject source = findAudio(longParam(params, "audio_id", 0));
                if (source == null || source.optLong("owner_id") != owner) return error(15, "Access denied");
                JSONObject copy = new JSONObject(source.toString()).put("id", ++nextId).put("owner_id", me)
                        .put("album_id", longParam(params, "album_id", 0));
                audios.add(0, copy);
                response = nextId;
                break;
            case "audio.delete":
                JSONObject mine = findAudio(longParam(params, "audio_id", 0));
                if (mine == null || mine.optLong("owner_id") != me || owner != me) return error(15, "Access denied");
                audios.remove(mine);
                response = 1;
                break;
            case "audio.moveToAlbum":
                long target = longParam(params, "album_id", 0);
                JSONArray albums = byOwner(data.getJSONArray("albums"), me);
                boolean owned = false;
                for (int i = 0; i < albums.length(); i++) owned |= albums.getJSONObject(i).getLong("id") == target;
                if (!owned) return error(15, "Access denied");
                for (String id : params.get("audio_ids").split(",")) {
                    JSONObject audio = findAudio(Long.parseLong(id));
                    if (audio == null || audio.optLong("owner_id") != me) return error(15, "Access denied");
                    audio.put("album_id", target);
                }
                response = 1;
                break;
            default:
                return error(3, "Unknown method passed");
        }
        return new JSONObject().put("response", response);
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) of the given length. */
    static byte[] mp3(int seconds) {
        int frames = Math.max(1, seconds) * 44100 / 1152 + 1;
        ByteBuffer b = ByteBuffer.allocate(frames * 417);
        for (int i = 0; i < frames; i++) b.put(i * 417, (byte) 0xFF).put(i * 417 + 1, (byte) 0xFB).put(i * 417 + 2, (byte) 0x90).put(i * 417 + 3, (byte) 0x40);
        return b.array();
    }

    /** Runs the stand-in by hand until the process is stopped. */
    public static void main(String[] args) throws Exception {
        VkServer server = new VkServer();
        server.start();
        System.out.println("VK stand-in at " + server.baseUrl + " (token " + server.token + ")");
    }
}
