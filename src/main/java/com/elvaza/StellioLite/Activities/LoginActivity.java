/*
 * Runs the VK OAuth login in a WebView and hands the result back to the calling activity. onCreate
 * applies the chosen language, clears the WebView cache and all cookies, and then loads either the
 * authorize URL or the URL passed in the valid_error extra. A pull-to-refresh gesture reloads the
 * page, and the home button cancels with RESULT_CANCELED. handleRedirectUrl turns the final
 * blank-page redirect into the token result.
 */
package com.elvaza.StellioLite.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.api.VkAuth;

import java.util.Locale;

import uk.co.senab.actionbarpulltorefresh.library.AbcDefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.OnHeaderHiddenListener;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class LoginActivity extends Activity implements OnRefreshListener{

	private WebView webView;
	PullToRefreshAttacher pullToRefreshAttacher;



	/**
	 * A stored language containing " - " is cut to the part after the separator; for example,
	 * "English - en" gives "en". Without a stored value the device language is used.
	 * Locale.setDefault together with updateConfiguration changes the locale for the process and
	 * for this activity's resources.
	 */
	private void applyLanguage(){
		SharedPreferences prefs = SettingsFragment.getPrefs(LoginActivity.this);
		String lang = prefs.getString("language", Locale.getDefault().getLanguage()); 
		if(lang.contains(" - ")){
			lang = lang.split(" - ")[1];
		}
		Locale locale = new Locale(lang); 
		Locale.setDefault(locale);
		Configuration config = new Configuration(); 
		config.locale = locale; 
		getResources().updateConfiguration(config, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the inflated layout and the action bar title use the
		// chosen language.
		applyLanguage();
		setContentView(R.layout.login);
		ActionBar bar = getActionBar(); 
		bar.setTitle(getResources().getString(R.string.authorization));
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setIcon(R.drawable.icon_vk);

		this.webView = (WebView) findViewById(R.id.vkontakteview);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Passing true also drops cached files on disk, not only those in memory.
		this.webView.clearCache(true);
		this.webView.setWebViewClient(new LoginWebViewClient(this));

		// CookieSyncManager has to be created before CookieManager is used on older Android
		// versions. Removing all cookies means no earlier web session is reused.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		// When the valid_error extra is present, it is itself the URL to load in place of the
		// authorize URL.
		String url = getIntent().hasExtra("valid_error") ? getIntent().getStringExtra("valid_error") : VkAuth.getAuthorizeUrl();

		this.webView.loadUrl(url);

		AbcDefaultHeaderTransformer headerTransformer = new AbcDefaultHeaderTransformer();
		// When the refresh header hides, the action bar is shown again.
		headerTransformer.setOnHeaderHiddenListener(
				new OnHeaderHiddenListener() {

					@Override
					public void onHeaderHidden() {
						getActionBar().show();
					}
				});

		// The attacher draws its header inside the ptr_container frame. The pullToRefresh layout
		// makes all its children pullable and reports each pull to onRefreshStarted.
		pullToRefreshAttacher = new PullToRefreshAttacher(this, 
				new Options.Builder().headerTransformer(headerTransformer)
				.headerLayout(R.layout.default_header)
				.build(), 
				(FrameLayout)findViewById(R.id.ptr_container));
		PullToRefreshLayout ptrLayout = (PullToRefreshLayout)findViewById(R.id.pullToRefresh);
		pullToRefreshAttacher.setOnRefreshListener(this);
		ptrLayout.setPullToRefreshAttacher(pullToRefreshAttacher);
		ptrLayout.addAllChildrenAsPullable();


	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		// Up navigation cancels the login and returns no data.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);   
		}
		return result;
	}

	@Override
	public void onRefreshStarted(View view) {
		// Reloads whatever page the WebView is currently showing.
		webView.reload();			
	}

	/**
	 * Acts only on redirects to the oauth blank page. Without "error=" it returns the token and
	 * numeric user id with RESULT_OK and a success toast; with an error it finishes without a result.
	 * Any exception, such as a non-numeric user id, is swallowed and the activity stays open.
	 */
	final void handleRedirectUrl(String url) {
		try{
			if (url == null || !url.startsWith("https://oauth.vk.com/blank.html"))return;
			if(!url.contains("error=")){
				String[] auth = VkAuth.parseRedirectUrl(url);
				Intent data = new Intent();
				data.putExtra("token", auth[0]);
				data.putExtra("user_id", Long.parseLong(auth[1]));
				setResult(RESULT_OK, data);
				Toaster.show(R.string.auth_success, LoginActivity.this);
			}
			finish();
		}
		catch (Exception ex){
			return;
		}
	}



}
