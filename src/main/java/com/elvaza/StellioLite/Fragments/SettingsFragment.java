package com.elvaza.StellioLite.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvaza.StellioLite.Datas.AuthManager;
import com.elvaza.StellioLite.Dialogs.FolderChosenListener;
import com.elvaza.StellioLite.Dialogs.FoldersChooserDialog;
import com.elvaza.StellioLite.Dialogs.IndexSelectListener;
import com.elvaza.StellioLite.Dialogs.LicenseDialog;
import com.elvaza.StellioLite.Dialogs.SureDialog;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.AlbumArtFolders;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.IntentHelper;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Views.CompoundItemPref;
import com.elvaza.StellioLite.Views.CompoundListPref;
import com.elvaza.StellioLite.Views.CompoundMainPref;
import com.elvaza.StellioLite.api.StellioAdApi;

import java.io.File;
import java.util.Locale;

/**
 * Экран настроек.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,
		FolderChosenListener, AuthStateListener, ColorFilterTarget
{
	private CompoundItemPref vkFolderPref;
	private CompoundItemPref vkLogoutPref;
	CompoundMainPref audioPref;
	private CompoundItemPref scanFolderPref;
	private CompoundListPref languagesPref;
	private CompoundListPref encodingsPref;
	CompoundMainPref vkPref;
	CompoundMainPref coversPref;
	CompoundMainPref othersPref;
	CompoundMainPref scannerPref;
	CompoundMainPref aboutPref;
	CompoundMainPref wearPref;
	private CompoundItemPref initFolderPref;
	private CompoundItemPref albumArtFolderPref;

	private int longClickCount = 0;

	/**
	 * Falls back to "/" when no scan folder is stored. onFolderChosen writes the same "scanfolder"
	 * key.
	 */
	public static String getScanFolder(){
		return getAppPrefs().getString("scanfolder", "/");
	}
	/**
	 * Both getters open the same "main_pref" file, so values written through either one are read
	 * by the other. MODE_MULTI_PROCESS makes each call re-read the file if another process changed
	 * it.
	 */
	public static SharedPreferences getPrefs(Context context){
		return context.getSharedPreferences ("main_pref", Context.MODE_MULTI_PROCESS);
	}
	public static SharedPreferences getAppPrefs(){
		return MyApplication.getInstance().getSharedPreferences("main_pref", Context.MODE_MULTI_PROCESS);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.preferences, container, false);

		setHasOptionsMenu(true);

		audioPref = (CompoundMainPref) view.findViewById(R.id.prefAudio);
		vkPref = (CompoundMainPref) view.findViewById(R.id.prefVk);
		coversPref = (CompoundMainPref) view.findViewById(R.id.prefCovers);
		othersPref = (CompoundMainPref) view.findViewById(R.id.prefOthers);
		aboutPref = (CompoundMainPref) view.findViewById(R.id.prefAbout);
		wearPref = (CompoundMainPref) view.findViewById(R.id.prefWear);

		initFolderPref = (CompoundItemPref) view.findViewById(R.id.prefInitFolder);
		initFolderPref.setSubTitle(StringUtils.getBeginningFolder(false));
		initFolderPref.setOnClickListener(this);

		albumArtFolderPref = (CompoundItemPref) view.findViewById(R.id.prefAlbumArtFolder);
		albumArtFolderPref.setSubTitle(AlbumArtFolders.getAlbumArtFolder(false));
		albumArtFolderPref.setOnClickListener(this);

		vkFolderPref = (CompoundItemPref) view.findViewById(R.id.prefVkFolder);
		vkFolderPref.setSubTitle(StringUtils.getTracksFolder(false));
		vkFolderPref.setOnClickListener(this);

		vkLogoutPref = (CompoundItemPref) view.findViewById(R.id.prefVkLogout);

		scannerPref = (CompoundMainPref) view.findViewById(R.id.prefScanner);
		languagesPref = (CompoundListPref) view.findViewById(R.id.prefLanguages);
		encodingsPref = (CompoundListPref) view.findViewById(R.id.prefEncodings);

		scanFolderPref = (CompoundItemPref) view.findViewById(R.id.prefScanFolder);
		scanFolderPref.setOnClickListener(this);

		scanFolderPref.setSubTitle(getScanFolder());

		// Login state is read once here. Later changes arrive through showLoggedOut and
		// showUserName.
		if(AuthManager.getInstance().isLoggedIn()){
			String userName = AuthManager.getInstance().userName;
			vkLogoutPref.setTitle(getResources().getString(R.string.vk_logout));
			vkLogoutPref.setSubTitle(userName);
		}else{
			vkLogoutPref.setTitle(getString(R.string.authorization));
			vkLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
		}
		
		view.findViewById(R.id.prefEvaluateApp).setOnClickListener(this);
		view.findViewById(R.id.prefContact).setOnClickListener(this);
		view.findViewById(R.id.prefShareApp).setOnClickListener(this);
		view.findViewById(R.id.prefOnSite).setOnClickListener(this);
		view.findViewById(R.id.prefVkImport).setOnClickListener(this);
		view.findViewById(R.id.prefVkStellioImport).setOnClickListener(this);
		View licensesView = view.findViewById(R.id.prefLicenses);
		licensesView.setOnLongClickListener(this);
		licensesView.setOnClickListener(this);
		View policyView = view.findViewById(R.id.prefPolicy);
		view.findViewById(R.id.prefDropDb).setOnClickListener(this);
		view.findViewById(R.id.prefCoversDeleteCache).setOnClickListener(this);
		view.findViewById(R.id.prefVkDeleteCache).setOnClickListener(this);


		policyView.setOnClickListener(this);
		vkLogoutPref.setOnClickListener(this);

		view.findViewById(R.id.linearTrial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(IntentHelper.createMarketIntent(getActivity(), "com.elvaza.Stellio&referrer=utm_source%3DLiteBanner"));
			}
		});
		return view;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.bar_settings, menu);
	}
	/**
	 * Rate, buy on the site and the full-version banner: a device with nothing to take the intent
	 * gets the "not available" toast.
	 */
	@Override
	public void startActivity(Intent intent){
		try {
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toaster.show(R.string.fnct_not_available, getActivity());
		}
	}
	/**
	 * Only the main panels and the two list prefs are tinted. The CompoundItemPref rows are left
	 * as they are.
	 */
	private void applyColorFilterToPrefs(ColorFilter colorFilter){
		aboutPref.setColorFilter(colorFilter);
		audioPref.setColorFilter(colorFilter);
		vkPref.setColorFilter(colorFilter);
		coversPref.setColorFilter(colorFilter);
		othersPref.setColorFilter(colorFilter);
		scannerPref.setColorFilter(colorFilter);
		wearPref.setColorFilter(colorFilter);
		languagesPref.setColorFilter(colorFilter);
		encodingsPref.setColorFilter(colorFilter);
	}

	@Override
	public void applyColorFilter(ColorFilter colorFilter) {
		applyColorFilterToPrefs(colorFilter);
	}

	/**
	 * Unhooks this fragment from menuFragment's auth callbacks and the playback colour updates.
	 * Does nothing if the activity or menuFragment is already null.
	 */
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		MainActivity activity = getMainActivity();
		if(activity == null || activity.menuFragment == null){
			return;
		}
		activity.playbackFragment.setColorListener((ColorFilterTarget)null);
		activity.menuFragment.setAuthStateListener((AuthStateListener)null);
	}
	/**
	 * Returns only the charset part of the stored "Name - Charset" value. "Russian - Cp1251" gives
	 * "Cp1251", and a value without " - " ("Default", "UTF-8") gives null. With nothing stored, a "ru" language saves
	 * "Russian - Cp1251" and returns "Cp1251". Any other language returns null and saves nothing.
	 */
	public static String getEncoding(SharedPreferences preferences){
		String encoding = preferences.getString("encoding", null);
		if(encoding == null){
			String languages = preferences.getString("language", Locale.getDefault().getLanguage());
			// The language may itself be stored as "Name - code", e.g. "Russian - ru" becomes
			// "ru".
			if(languages.contains(" - ")) {
				languages = languages.split(" - ")[1];
			}
			if(languages.equals("ru")){
				preferences.edit().putString("encoding", "Russian - Cp1251").commit();
				encoding = "Cp1251";
			}
		}else{
			if(encoding.contains(" - ")) {
				encoding = encoding.split(" - ")[1];
			}else{
				encoding = null;
			}
		}
		return encoding;
	}
	/**
	 * Uses the same fallback as getEncoding but returns the whole display string for the subtitle,
	 * e.g. "Russian - Cp1251". "Default" is returned without being saved.
	 */
	public static String getEncodingOrDefault(SharedPreferences preferences){
		String encoding =  preferences.getString("encoding", null);
		if(encoding == null){
			String languages = preferences.getString("language", Locale.getDefault().getLanguage());
			if(languages.contains(" - ")) {
				languages = languages.split(" - ")[1];
			}
			if(languages.equals("ru")){
				preferences.edit().putString("encoding", "Russian - Cp1251").commit();
				encoding = "Russian - Cp1251";
			}else{
				encoding = "Default";
			}
		}
		return encoding;
	}
	@Override
	public void onActivityCreated(final Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		setActionBarTitle(getResources().getString(R.string.settings), R.drawable.icon_settings);
		final MainActivity activity = getMainActivity();
		// The panels start with the playback screen's current filter, and this fragment registers
		// for later filter changes.
		ColorFilter colorFilter = PlaybackFragment.currentColorFilter;
		applyColorFilterToPrefs(colorFilter);
		activity.playbackFragment.setColorListener(this);
		activity.menuFragment.setAuthStateListener(this);



		SharedPreferences preferences = SettingsFragment.getPrefs(activity);
		String languages = preferences.getString("language", Locale.getDefault().getLanguage());
		languagesPref.setSubTitle(languages);

		String encoding = getEncodingOrDefault(preferences);
		encodingsPref.setSubTitle(encoding);

		// Dialogs restored after recreation come back without their anonymous listeners, so they
		// are found by tag and rewired. These tags must match the ones used in onClick.
		if(savedInstanceState != null){
			FoldersChooserDialog foldersChooserDialog = (FoldersChooserDialog) getFragmentManager().findFragmentByTag("FoldersChooserDialog");
			if(foldersChooserDialog != null){
				foldersChooserDialog.setListener(this);
			}
			//при следующей перерисовке в диалог устанавливается новый коллбачок
			SureDialog sureDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
			if(sureDialog != null){
				// The dialog's pref key tells which cache the pending confirmation was for.
				String tag = sureDialog.getPrefKey();
				if("vkDeleteNoAsk".equals(tag)){
					sureDialog.setListener(new IndexSelectListener() {
						@Override
						public void onIndexSelected(int index) {
							clearVkCache();
						}
					});
				}else if("coversDeleteNoAsk".equals(tag)){
					sureDialog.setListener(new IndexSelectListener() {
						@Override
						public void onIndexSelected(int index) {
							clearCoversCache();
						}
					});
				}
			}
		}
		//отобразить панельки с небольшой задержкой
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs after a delay, so the fragment may be detached by then.
				if(isFragmentUnavailable()){
					return;
				}
				// Panels are reset only on a fresh start. After recreation they keep the state
				// they came back with.
				if(savedInstanceState == null){
					aboutPref.resetState();
					audioPref.resetState();
					coversPref.resetState();
					othersPref.resetState();
					vkPref.resetState();
					scannerPref.resetState();
					wearPref.resetState();
				}
				aboutPref.setVisibility(View.VISIBLE);
				audioPref.setVisibility(View.VISIBLE);
				coversPref.setVisibility(View.VISIBLE);
				othersPref.setVisibility(View.VISIBLE);
				vkPref.setVisibility(View.VISIBLE);
				scannerPref.setVisibility(View.VISIBLE);
				wearPref.setVisibility(View.VISIBLE);
				if(!isFragmentUnavailable()) {
					activity.getSlidingMenu().setTouchModeAbove(1);
				}
			}
		}, 1);
	}
	/**
	 * Uses THREAD_POOL_EXECUTOR so the work does not queue behind other AsyncTasks on the default
	 * serial executor. The toast is skipped if the fragment went away meanwhile.
	 */
	final void clearVkCache(){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				CacheHelper.getInstance().clearVkCache();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (!isFragmentUnavailable()) {
					Toaster.show(R.string.successfully, getActivity());
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Same pattern as clearVkCache, for the covers cache.
	 */
	final void clearCoversCache(){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				CacheHelper.getInstance().clearCoversCache();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if(!isFragmentUnavailable()){
					Toaster.show(R.string.successfully, getActivity());
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.prefVkLogout: {
				MainActivity activity = getMainActivity();
				// On logout the row goes back to the login prompt before menuFragment logs out.
				// Login leaves the row to the auth callbacks.
				if (AuthManager.getInstance().isLoggedIn()) {
					vkLogoutPref.setTitle(getString(R.string.authorization));
					vkLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
					activity.menuFragment.logout(activity);
				} else {
					activity.menuFragment.login();
				}
				break;
			}
			case R.id.prefVkImport:{
				MainActivity activity = getMainActivity();
				activity.importFromFolder(StringUtils.getImportFolder());
				break;
			}
			case R.id.prefVkStellioImport:{
				MainActivity activity = getMainActivity();
				File folder = new File(StringUtils.getTracksFolder(false));
				activity.importFromFolder(folder);
				break;
			}
			case R.id.prefVkFolder:{
				String preselect = StringUtils.getTracksFolder(false);
				// Request codes 235, 835, 925 and 974 must match the branches in onFolderChosen.
				FoldersChooserDialog dialog = FoldersChooserDialog.newInstance(235, preselect, true);
				dialog.setListener(this);
				dialog.show(getFragmentManager(), "FoldersChooserDialog");
				break;
			}
			case R.id.prefVkDeleteCache:{
				// Once "vkDeleteNoAsk" is true the cache is cleared without asking. The same key
				// identifies the dialog when it is restored.
				if (getPrefs(getActivity()).getBoolean("vkDeleteNoAsk", false)) {
					clearVkCache();
					break;
				} else {
					SureDialog sureDialog = SureDialog.newInstance("vkDeleteNoAsk", getString(R.string.DeleteVkCache), 0);
					sureDialog.setListener(new IndexSelectListener() {
						@Override
						public void onIndexSelected(int index) {
							clearVkCache();
						}
					});
					sureDialog.show(getFragmentManager(), "SureDialog");
					break;
				}
			}
			case R.id.prefAlbumArtFolder:{
				String preselect = AlbumArtFolders.getAlbumArtFolder(false);
				FoldersChooserDialog dialog = FoldersChooserDialog.newInstance(835, preselect, true);
				dialog.setListener(this);
				dialog.show(getFragmentManager(), "FoldersChooserDialog");
				break;
			}
			case R.id.prefCoversDeleteCache:{
				final SharedPreferences sharedPreferences = getPrefs(getActivity());
				if(sharedPreferences.getBoolean("coversDeleteNoAsk", false)){
					clearCoversCache();
					break;
				}
				SureDialog sureDialog = SureDialog.newInstance("coversDeleteNoAsk",
						getString(R.string.DeleteCoversCache), 0);
				sureDialog.setListener(new IndexSelectListener() {
					@Override
					public void onIndexSelected(int index) {
						clearCoversCache();
					}
				});
				sureDialog.show(getFragmentManager(), "SureDialog");
				break;
			}
			case R.id.prefScanFolder:{
				String preselect = getScanFolder();
				FoldersChooserDialog dialog = FoldersChooserDialog.newInstance(925, preselect, false);
				dialog.setListener(this);
				dialog.show(getFragmentManager(), "FoldersChooserDialog");
				break;
			}
			case R.id.prefDropDb:{
				// Dropping the database is refused while BackgroundThread is running.
				if(BackgroundThread.running){
					Toaster.show(R.string.please_wait, getActivity());
					return;
				}
				DatabaseHelper.getInstance().dropDatabase();
				Toaster.show(getString(R.string.successfully), getActivity());
				break;
			}
			case R.id.prefInitFolder:{
				String preselect = StringUtils.getBeginningFolder(false);
				FoldersChooserDialog dialog = FoldersChooserDialog.newInstance(974, preselect, false);
				dialog.setListener(this);
				dialog.show(getFragmentManager(), "FoldersChooserDialog");
				break;
			}
			case R.id.prefOnSite:{
				String url = "http://vendor.example/buy/?utm_source=app&utm_medium=app";
				Intent intent = IntentHelper.createBrowserIntent(url);
				startActivity(intent);
				break;
			}
			case R.id.prefShareApp:{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// This check runs before the text is added, so a device with no share target shows
				// an error instead of starting an intent nothing can handle.
				if (!IntentHelper.isIntentAvailable(getActivity(), intent)) {
					Toaster.show(R.string.error, getActivity());
					break;
				}
				intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.elvaza.StellioLite");
				startActivity(intent);
				break;
			}
			case R.id.prefEvaluateApp:{
				Intent intent = IntentHelper.createMarketIntent(getActivity(), "com.elvaza.StellioLite");
				startActivity(intent);
				break;
			}
			case R.id.prefLicenses:{
				LicenseDialog.newInstance(1).show(getFragmentManager(), "LicenseDialog");
				break;
			}
			case R.id.prefPolicy:{
				LicenseDialog.newInstance(2).show(getFragmentManager(), "LicenseDialog");
				break;
			}
			case R.id.prefContact:{
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"support@player.example" }); // recipients
				// There may be no mail client. The ActivityNotFoundException is caught and a short
				// toast is shown instead.
				try {
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), getString(R.string.fnct_not_available), Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	}

	@Override
	public void showLoggedOut() {
		vkLogoutPref.setTitle(getString(R.string.authorization));
		vkLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
	}

	@Override
	public void showUserName(String userName) {
		vkLogoutPref.setTitle(getString(R.string.vk_logout));
		vkLogoutPref.setSubTitle(userName);
	}

	@Override
	public void onFolderChosen(String filePath, int requestCode){
		if (requestCode == 974){// начальная папка
			getPrefs(getActivity()).edit().putString("beginningfolder", filePath).commit();
			initFolderPref.setSubTitle(filePath);
		}else if(requestCode == 835){
			getPrefs(getActivity()).edit().putString("folderalbumart", filePath).commit();
			albumArtFolderPref.setSubTitle(filePath);
		}else if(requestCode == 235){
			getPrefs(getActivity()).edit().putString("foldertracks", filePath).commit();
			vkFolderPref.setSubTitle(filePath);
		}else if(requestCode == 925){
			getPrefs(getActivity()).edit().putString("scanfolder", filePath).commit();
			scanFolderPref.setSubTitle(filePath);
			// Zeroing oldscantime drops the timestamp kept for the previous scan folder.
			getPrefs(getActivity()).edit().putLong("oldscantime", 0l).commit();
		}

	}

	@Override
	public boolean onLongClick(View v) {
		if(longClickCount >= 2){
			StellioAdApi.adUrl = "https://vendor.example/api/ad_228test.php";
			Toaster.show("УУУУУУУ", getActivity());
			getMainActivity().loadBanners();
		}else{
			longClickCount +=1;
		}
		return true;
	}
}
