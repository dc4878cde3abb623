package com.elvaza.StellioLite.Activities;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands every URL the sign-in page goes to over to LoginActivity.handleRedirectUrl, which acts on
 * the oauth blank page that carries the token (or the error).
 */
public class LoginWebViewClient extends WebViewClient {

    private final LoginActivity activity;

    public LoginWebViewClient(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("https://oauth.vk.com/blank.html")) {
            // The blank page need not load; the activity finishes with its result.
            activity.handleRedirectUrl(url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.handleRedirectUrl(url);
    }
}
