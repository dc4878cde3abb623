/*
 * Turns typed requests into VK API calls and parses the answers into the app's Audio, User, Group
 * and AudioAlbum objects. Each public method fills a QueryBuilder named after the API method and
 * hands it to call(). call() adds the token and version, builds the URL, decides whether to read
 * or fill the cache, and unwraps "response". It downloads through get(), which registers every
 * open connection in a shared set so that cancelAll() on another thread can abort it. The shared
 * instance from getInstance() owns that set and the cache, while getContentLength and getBitrate
 * are static and touch neither.
 */
package com.elvaza.StellioLite.api;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Datas.AudioAlbum;
import com.elvaza.StellioLite.Datas.AuthManager;
import com.elvaza.StellioLite.Datas.Group;
import com.elvaza.StellioLite.Datas.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's VK API client: GET apiBase/method/name?...&access_token=...&v=5.12. An API error
 * ({"error":{"error_msg":...}}) is thrown as an IOException carrying the message. Answers of the
 * cacheable calls are kept until reset().
 */
public class ConnectionManager {

    /** VK's API host; runs and tests point it at the replacement server. */
    public static volatile String apiBase = "https://api.vk.com";

    /**
     * Created on the first getInstance() call and then reused.
     */
    private static ConnectionManager instance;

    /**
     * Holds only the connections that get() is reading at the moment; synchronized because get()
     * and cancelAll() can run on different threads.
     */
    private final Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<HttpURLConnection>());
    /**
     * Keyed by the full request URL, token and version included, so an answer fetched under
     * another token is not found.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<String, String>();

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) instance = new ConnectionManager();
        return instance;
    }

    /** Disconnects every request in flight; their readers fail with an IOException. */
    public void cancelAll() {
        // Iterating a synchronized set needs a lock on the set itself; without it, a get() adding
        // or removing at the same time could break the loop.
        synchronized (connections) {
            for (HttpURLConnection connection : connections) connection.disconnect();
        }
    }

    /** Forgets the cached answers. */
    public void reset() {
        cache.clear();
    }

    /**
     * The query's prefix is the method name. cacheAllowed null: never cached; false: fetched and cached; true: a cached answer is used.
     */
    private Object call(QueryBuilder query, Boolean cacheAllowed) throws IOException, JSONException {
        // Token and version are added here so that each public method sets only its own
        // parameters; both also become part of the cache key below.
        query.putString("access_token", AuthManager.getInstance().token);
        query.putString("v", "5.12");
        String url = apiBase + "/method/" + query.prefix + "?" + query.toQueryString();
        // Only TRUE looks in the cache; null and FALSE always go to the network, so for example
        // getFriends(false) refreshes the stored answer.
        String body = Boolean.TRUE.equals(cacheAllowed) ? cache.get(url) : null;
        if (body == null) body = get(url);
        JSONObject json = new JSONObject(body);
        // The error check runs before caching, so an API error answer is never stored and a later
        // call goes to the network again.
        if (json.has("error"))
            throw new IOException(json.getJSONObject("error").optString("error_msg", "Unknown error"));
        // A cache hit is stored again unchanged; with FALSE the fresh body replaces any older
        // entry for the same URL.
        if (cacheAllowed != null) cache.put(url, body);
        return json.get("response");
    }

    private String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 8 s to connect and 15 s between reads; a timeout surfaces as an IOException from the
        // read.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        // Registered before reading so that cancelAll() can disconnect it while the loop below
        // blocks.
        connections.add(connection);
        try {
            // For HTTP error statuses HttpURLConnection throws here, so only a successful body
            // reaches the JSON parser.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            // The whole body is buffered before decoding, so a multi-byte UTF-8 character split
            // across two reads is still decoded correctly.
            return out.toString("UTF-8");
        } finally {
            // Runs on success, failure and cancellation alike, so the set never keeps finished
            // connections.
            connections.remove(connection);
            connection.disconnect();
        }
    }

    /** Items of a {count, items} answer. */
    private static JSONArray items(Object response) throws JSONException {
        // Only for paged answers; methods whose response is a bare array (audio.getById,
        // users.get) cast the response themselves.
        return ((JSONObject) response).getJSONArray("items");
    }

    private static Audio parseAudio(JSONObject o) {
        // The opt getters give 0 or an empty string for a missing field instead of throwing, so a
        // partial item still yields an Audio.
        return new Audio(o.optLong("id"), o.optLong("owner_id"), o.optString("artist"), o.optString("title"),
                o.optInt("duration"), o.optString("url"), o.optLong("album_id"));
    }

    private static ArrayList<Audio> parseAudios(JSONArray array) throws JSONException {
        ArrayList<Audio> result = new ArrayList<Audio>();
        // Keeps the server's order.
        for (int i = 0; i < array.length(); i++) result.add(parseAudio(array.getJSONObject(i)));
        return result;
    }

    /** audio.get of one owner (0 = the signed-in user), or of one album when albumId is not 0. */
    public ArrayList<Audio> getAudios(long ownerId, long albumId) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("audio.get");
        // Zero values are left out of the query rather than sent as 0.
        if (ownerId != 0) query.putLong("owner_id", ownerId);
        if (albumId != 0) query.putLong("album_id", albumId);
        return parseAudios(items(call(query, null)));
    }

    /** Audio attachments of an owner's wall posts (wall.get). */
    public ArrayList<Audio> getWallAudios(long ownerId) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("wall.get");
        query.putLong("owner_id", ownerId);
        // At most 100 posts are requested, so audio in older posts is not returned.
        query.putInt("count", 100);
        JSONArray posts = items(call(query, null));
        ArrayList<Audio> result = new ArrayList<Audio>();
        for (int i = 0; i < posts.length(); i++) {
            // Posts without attachments are skipped and attachments of other types are ignored;
            // the result keeps post order, then attachment order.
            JSONArray attachments = posts.getJSONObject(i).optJSONArray("attachments");
            if (attachments == null) continue;
            for (int j = 0; j < attachments.length(); j++) {
                JSONObject attachment = attachments.getJSONObject(j);
                if ("audio".equals(attachment.optString("type")))
                    result.add(parseAudio(attachment.getJSONObject("audio")));
            }
        }
        return result;
    }

    public ArrayList<Audio> searchAudios(String q) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("audio.search");
        query.putString("q", q);
        // At most 200 results per search, with no paging beyond that.
        query.putInt("count", 200);
        return parseAudios(items(call(query, null)));
    }

    /** audio.getById for "ownerId_audioId,..." */
    public ArrayList<Audio> getAudiosByIds(String csv) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("audio.getById");
        query.putString("audios", csv);
        // Unlike audio.get, this answer is a plain array, hence the direct cast instead of
        // items().
        return parseAudios((JSONArray) call(query, null));
    }

    public ArrayList<User> getFriends(boolean cacheAllowed) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("friends.get");
        query.putString("fields", "first_name,last_name");
        // The boolean is boxed to a non-null Boolean, so a successful list is always cached, and
        // true serves a stored copy when one exists.
        JSONArray array = items(call(query, cacheAllowed));
        ArrayList<User> result = new ArrayList<User>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            result.add(new User(o.optLong("id"), o.optString("first_name"), o.optString("last_name")));
        }
        return result;
    }

    public ArrayList<Group> getGroups(boolean cacheAllowed) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("groups.get");
        // With extended=1, each item is read below as an object with an id and a name.
        query.putInt("extended", 1);
        JSONArray array = items(call(query, cacheAllowed));
        ArrayList<Group> result = new ArrayList<Group>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            result.add(new Group(o.optLong("id"), o.optString("name")));
        }
        return result;
    }

    /** audio.getAlbums of one owner (0 = the signed-in user). */
    public ArrayList<AudioAlbum> getAlbums(long ownerId, boolean cacheAllowed) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("audio.getAlbums");
        if (ownerId != 0) query.putLong("owner_id", ownerId);
        // At most 100 albums.
        query.putInt("count", 100);
        JSONArray array = items(call(query, cacheAllowed));
        ArrayList<AudioAlbum> result = new ArrayList<AudioAlbum>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            result.add(new AudioAlbum(o.optLong("id"), o.optLong("owner_id"), o.optString("title")));
        }
        return result;
    }

    /** Name of the signed-in user (users.get). */
    public String getUserName() throws IOException, JSONException {
        // With no user ids given, the array's element 0 is taken; missing names give empty
        // strings, so the result can be a lone space.
        JSONObject o = ((JSONArray) call(new QueryBuilder("users.get"), null)).getJSONObject(0);
        return o.optString("first_name") + " " + o.optString("last_name");
    }

    /** audio.add into my audio (into an album when albumId is not 0); returns the new id. */
    public long addAudio(long audioId, long ownerId, long albumId) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("audio.add");
        query.putLong("audio_id", audioId);
        query.putLong("owner_id", ownerId);
        if (albumId != 0) query.putLong("album_id", albumId);
        // The response is a bare number; longValue works whether the parser produced an Integer or
        // a Long.
        return ((Number) call(query, null)).longValue();
    }

    /** audio.delete of one of my tracks; true when deleted. */
    public boolean deleteAudio(long audioId) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("audio.delete");
        query.putLong("audio_id", audioId);
        // The owner is always the signed-in user from AuthManager, so only that user's own tracks
        // can be addressed.
        query.putLong("owner_id", AuthManager.getInstance().userId);
        // Any answer other than 1 yields false rather than an exception.
        return ((Number) call(query, null)).intValue() == 1;
    }

    /** audio.moveToAlbum of one of my tracks; true when moved. */
    public boolean moveToAlbum(long albumId, long audioId) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("audio.moveToAlbum");
        query.putLong("album_id", albumId);
        // A single id is sent in audio_ids.
        query.putLong("audio_ids", audioId);
        return ((Number) call(query, null)).intValue() == 1;
    }

    /** The JSON of a track's lyrics (audio.getLyrics), cached until reset(). */
    public String getLyrics(Long lyricsId) throws IOException, JSONException {
        QueryBuilder query = new QueryBuilder("audio.getLyrics");
        query.putLong("lyrics_id", lyricsId);
        // true reads a stored answer when one is present; the JSON response is returned as text
        // for the caller to parse.
        return call(query, true).toString();
    }

    /** Content-Length of a HEAD request, -1 when unknown or on error. */
    public static long getContentLength(String url) {
        try {
            // Not registered in connections, so cancelAll() does not reach this request.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            try {
                // getHeaderField opens the connection and sends the HEAD request; an absent header
                // gives -1.
                String length = connection.getHeaderField("Content-Length");
                return length == null ? -1 : Long.parseLong(length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            // A connection failure and a non-numeric header both end here with -1.
            return -1;
        }
    }

    /** kbit/s from a duration and a size; 0 when either is unknown. */
    public static int getBitrate(int durationSec, long bytes) {
        // Zero or negative inputs return 0, so the division below never divides by zero.
        if (durationSec <= 0 || bytes <= 0) return 0;
        // Converts bytes to bits, then to kbit, then per second, truncating at each step. For
        // example, 4,800,000 bytes over 240 s gives 38,400,000 bits, then 38,400 kbit, then 160
        // kbit/s. The long product avoids overflow for large files.
        return (int) (bytes * 8 / 1000 / durationSec);
    }
}
