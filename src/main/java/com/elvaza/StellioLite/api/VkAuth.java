/*
 * Builds the OAuth authorize URL that asks for the token to come back directly in the redirect,
 * and pulls the access token and user id back out of the URL the user is redirected to.
 */
package com.elvaza.StellioLite.api;

import com.elvaza.StellioLite.Utils.MiscUtils;

import java.net.URLEncoder;

public class VkAuth
{
    public static String getAuthorizeUrl() {
        return "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=mobile" +
               "&scope=friends,audio,status,groups,offline,wall" +
               "&redirect_uri="+ URLEncoder.encode("https://oauth.vk.com/blank.html") +
               "&v=5.12&response_type=token";
    }

    public static String[] parseRedirectUrl(String url) throws Exception
    {
        // The token pattern needs an "&" after the token, so
        // "...#access_token=abc&expires_in=0&user_id=42" gives "abc" and "42".
        String token = MiscUtils.findGroup(url, "access_token=(.*?)&");
        String userId = MiscUtils.findGroup(url, "user_id=(\\d*)");

        // user_id=(\d*) can match zero digits, so empty results are rejected along with null ones,
        // and the Exception carries the whole URL.
        if (userId == null || userId.length() == 0 || token == null || token.length() == 0)
            throw new Exception("Failed to parse redirect url " + url);

        return new String[] { token, userId };
    }
}
