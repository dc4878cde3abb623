package com.elvaza.StellioLite.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.RecognizerIntent;

public class IntentHelper {

    /**
     * Speech recognition; the recognised phrases come back under RecognizerIntent.EXTRA_RESULTS.
     */
    public static Intent createVoiceIntent(String prompt) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        return intent;
    }

    public static Intent createBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The market page of the app; idAndQuery goes after "details?id=". Without a market app the
     * same page opens in the browser.
     */
    public static Intent createMarketIntent(Context context, String idAndQuery) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + idAndQuery));
        if (!isIntentAvailable(context, intent))
            intent = createBrowserIntent("https://play.google.com/store/apps/details?id=" + idAndQuery);
        return intent;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
