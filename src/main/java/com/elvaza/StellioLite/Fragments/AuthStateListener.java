/*
 * Callback to show either the logged-out state or a user's first name.
 */
package com.elvaza.StellioLite.Fragments;

public interface AuthStateListener{
    void showLoggedOut();
    void showUserName(String firstName);
}
