/*
 * Talks to the ad service at adUrl. Each public method builds a list of name/value pairs, and post
 * form-encodes it through encodeParams, sends it over a connection from openPostConnection and
 * returns the reply body as a string. loadCpaGames turns the JSON reply into a flat list of
 * CpaGameData, and sendMailSubscription checks for an "ok" reply. trackClick and trackView only
 * report an event and discard the reply. The "p" parameter picks the action, and these three
 * methods share the same device, login and campaign fields read from app state and preferences.
 */
package com.elvaza.StellioLite.api;

import android.content.SharedPreferences;

import com.elvaza.StellioLite.Datas.AuthManager;
import com.elvaza.StellioLite.Datas.CpaGameData;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.Logger;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.MiscUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StellioAdApi
{
    public static volatile String adUrl = "https://music-api.example/api/ad.php";

    private static HttpURLConnection openPostConnection(String url) throws IOException {
        HttpURLConnection con;
        con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(6000);
        con.setReadTimeout(12000);
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestMethod("POST");
        // Asks the server for an uncompressed body, but post still unwraps gzip if the
        // Content-Encoding header says so.
        con.setRequestProperty("Accept-Encoding", "identity");
        return con;
    }

    private static String encodeParams(List params)
    {
        StringBuilder resultContent = new StringBuilder();
        boolean first = true;
        try {
            for (Iterator nvps = params.iterator(); nvps.hasNext(); )
            {
                NameValuePair nvp = (NameValuePair) nvps.next();
                final String name = nvp.getName();
                final String value = nvp.getValue();
                // A pair with a null name or value is skipped entirely and gets no "&", so an
                // unset preference simply disappears from the body. For example, ("bannerID","7"),
                // ("utm_source",null) and ("userMail","a b@x") encode to
                // "bannerID=7&userMail=a+b%40x".
                if(name != null && value != null)
                {
                    if (first) {
                        first = false;
                    } else {
                        resultContent.append("&");
                    }
                    resultContent
                            .append(URLEncoder.encode(name, "UTF-8"))
                            .append("=")
                            .append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            //doesn't happen 'cause we use a standard encoding
        }
        // The whole encoded body, including any mail address or device id, is written to the app
        // log before it is sent.
        Logger.log("post params = "+ resultContent.toString());
        return resultContent.toString();
    }


    /**
     * Any status that is valid HTTP is accepted here. For a 4xx or 5xx status, getInputStream
     * throws an IOException, which reaches the caller after finally has disconnected.
     */
    public static String post(String url, List params) throws IOException
    {
        HttpURLConnection con = null;
        String http_content = null;
        try
        {
            con = openPostConnection(url);
            final OutputStream ost = con.getOutputStream();

            final BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(ost, "UTF-8"));
            wr.write(encodeParams(params));
            wr.flush();
            // The body must be fully written and flushed before getResponseCode runs, since that
            // call completes the request and reads the status line.
            wr.close();
            ost.close();

            // getResponseCode gives -1 when the reply is not valid HTTP, and that case is turned
            // into an IOException here.
            if (con.getResponseCode() == -1)
                throw new IOException("Wrong response code");

            InputStream ist = new BufferedInputStream(con.getInputStream(), 8192);
            String encoding = con.getHeaderField("Content-Encoding");
            if (encoding != null && encoding.equalsIgnoreCase("gzip"))
                ist = new GZIPInputStream(ist);

            http_content = MiscUtils.readStream(ist);
            Logger.log("Stellio response = "+ http_content);
        }
        catch (SSLException e)
        {
            // An SSLException, such as a failed handshake, reaches callers as a plain IOException
            // carrying this fixed message.
            throw new IOException("Connection timeout exception");
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        return http_content;
    }

    /**
     * Joins the arrays under "phone", "computer", "browser" and "StellioLite" in that fixed order,
     * so {"phone":[a,b],"browser":[c]} yields [a, b, c]. A key that is absent or JSON null is
     * skipped. A key holding a non-array value, or an array item that is not an object, throws
     * JSONException and no partial list is returned.
     */
    public static ArrayList<CpaGameData> loadCpaGames(String androidId) throws IOException, JSONException
    {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("androidID", androidId));
        params.add(new BasicNameValuePair("stellioLite", "Y"));

        final JSONObject root = new JSONObject(post(adUrl, params));
        ArrayList<CpaGameData> data = new ArrayList<CpaGameData>();

        if (!root.isNull("phone"))
        {
            JSONArray nodes = root.getJSONArray("phone");
            for (int i = 0; i < nodes.length(); i++)
            {
                data.add(CpaGameData.fromJson(nodes.getJSONObject(i)));
            }
        }

        if (!root.isNull("computer"))
        {
            JSONArray nodes = root.getJSONArray("computer");
            for (int i = 0; i < nodes.length(); i++)
            {
                data.add(CpaGameData.fromJson(nodes.getJSONObject(i)));
            }
        }

        if (!root.isNull("browser"))
        {
            JSONArray nodes = root.getJSONArray("browser");
            for (int i = 0; i < nodes.length(); i++)
            {
                data.add(CpaGameData.fromJson(nodes.getJSONObject(i)));
            }
        }

        if (!root.isNull("StellioLite"))
        {
            JSONArray nodes = root.getJSONArray("StellioLite");
            for (int i = 0; i < nodes.length(); i++)
            {
                data.add(CpaGameData.fromJson(nodes.getJSONObject(i)));
            }
        }

        return data;
    }

    public static boolean sendMailSubscription(String androidId, String mail, String bannerId) throws IOException
    {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("androidID", androidId));
        params.add(new BasicNameValuePair("userMail", mail));
        params.add(new BasicNameValuePair("bannerID", bannerId));
        params.add(new BasicNameValuePair("imei", AppState.getImei(MyApplication.getInstance())));
        params.add(new BasicNameValuePair("p", "mail"));
        params.add(new BasicNameValuePair("version", MiscUtils.getVersionName(MyApplication.getInstance())));
        params.add(new BasicNameValuePair("lock", MainActivity.keep()));
        // vk is added only for a logged-in user; otherwise the pair is left out of the list.
        if (AuthManager.getInstance().isLoggedIn())
            params.add(new BasicNameValuePair("vk", String.valueOf(AuthManager.getInstance().userId)));

        SharedPreferences pref = SettingsFragment.getAppPrefs();
        // getString returns null when the preference was never stored, and encodeParams then drops
        // that pair from the body.
        params.add(new BasicNameValuePair("utm_source", pref.getString("utm_source", null)));
        params.add(new BasicNameValuePair("utm_medium", pref.getString("utm_medium", null)));

        // True only when the body is exactly "ok", compared case-sensitively; any other text,
        // extra whitespace included, gives false.
        return post(adUrl, params).equals("ok");
    }

    /**
     * Sends the same fields as trackView except that "p" is clicks. The reply body is ignored, so
     * only a transport or HTTP failure is visible to the caller, as an IOException.
     */
    public static void trackClick(String bannerId) throws IOException
    {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("bannerID", bannerId));
        params.add(new BasicNameValuePair("p", "clicks"));
        params.add(new BasicNameValuePair("version", MiscUtils.getVersionName(MyApplication.getInstance())));
        params.add(new BasicNameValuePair("lock", MainActivity.keep()));
        if (AuthManager.getInstance().isLoggedIn())
            params.add(new BasicNameValuePair("vk", String.valueOf(AuthManager.getInstance().userId)));

        SharedPreferences pref = SettingsFragment.getAppPrefs();
        params.add(new BasicNameValuePair("utm_source", pref.getString("utm_source", null)));
        params.add(new BasicNameValuePair("utm_medium", pref.getString("utm_medium", null)));

        post(adUrl, params);
    }

    /**
     * Reports a banner view; unlike sendMailSubscription it sends no androidID, mail or imei.
     */
    public static void trackView(String bannerId) throws IOException
    {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("bannerID", bannerId));
        params.add(new BasicNameValuePair("p", "views"));
        params.add(new BasicNameValuePair("version", MiscUtils.getVersionName(MyApplication.getInstance())));
        params.add(new BasicNameValuePair("lock", MainActivity.keep()));
        if (AuthManager.getInstance().isLoggedIn())
            params.add(new BasicNameValuePair("vk", String.valueOf(AuthManager.getInstance().userId)));

        SharedPreferences pref = SettingsFragment.getAppPrefs();
        params.add(new BasicNameValuePair("utm_source", pref.getString("utm_source", null)));
        params.add(new BasicNameValuePair("utm_medium", pref.getString("utm_medium", null)));

        post(adUrl, params);
    }
}
