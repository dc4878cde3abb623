/*
 * Keeps the account as a lazily created singleton whose public fields are loaded from preferences
 * on the first getInstance call and written back by login, setUserName and logout. Each of these
 * sets the field in memory first and then commits to the same keys at once, so a later process
 * start reads back what the last call stored.
 */
package com.elvaza.StellioLite.Datas;

import android.content.SharedPreferences;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.MyApplication;

/**
 * The signed-in VK account: access token, user id and name, kept in main_pref.
 */
public class AuthManager {

    private static AuthManager instance;

    public String token;
    public long userId;
    public String userName;

    public static synchronized AuthManager getInstance() {
        if (instance == null) instance = new AuthManager();
        return instance;
    }

    /**
     * Missing keys give a null token, which isLoggedIn reports as signed out, and a user id of 0.
     */
    private AuthManager() {
        SharedPreferences prefs = getPrefs();
        token = prefs.getString("vk_token", null);
        userId = prefs.getLong("vk_user_id", 0);
        userName = prefs.getString("vk_user_name", null);
    }

    private static SharedPreferences getPrefs() {
        return SettingsFragment.getPrefs(MyApplication.getInstance());
    }

    /**
     * Only the token is checked; the user id and name play no part.
     */
    public boolean isLoggedIn() {
        return token != null;
    }

    /**
     * The user name is left as it was here; setUserName stores it on its own, so until that call
     * userName still holds the earlier value (null after logout).
     */
    public synchronized void login(String token, long userId) {
        this.token = token;
        this.userId = userId;
        getPrefs().edit().putString("vk_token", token).putLong("vk_user_id", userId).commit();
    }

    public synchronized void setUserName(String userName) {
        this.userName = userName;
        getPrefs().edit().putString("vk_user_name", userName).commit();
    }

    /**
     * The keys are removed rather than overwritten, so the next load falls back to the same
     * defaults as on a fresh install.
     */
    public synchronized void logout() {
        token = null;
        userId = 0;
        userName = null;
        getPrefs().edit().remove("vk_token").remove("vk_user_id").remove("vk_user_name").commit();
    }
}
