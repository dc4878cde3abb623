/*
 * Shows an offer from the CpaGameData passed in the arguments and acts on its type. For "mail" it
 * checks and saves the entered email, then runs a CpaMailTask on the thread pool, with the
 * pull-to-refresh header as the progress indicator. For any other type it opens the action link in
 * a browser. Every valid click is also reported through notifyServer on its own thread. The task
 * reports back through the TaskCallback methods, which stop the progress and either dismiss or
 * show a toast. Order matters: onCreate loads gameData before onCreateView uses it, and
 * onCreateView builds pullToRefresh before onActivityCreated may switch it on.
 */
package com.elvaza.StellioLite.Dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvaza.StellioLite.Datas.CpaGameData;
import com.elvaza.StellioLite.Fragments.PlaybackFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.ParamRunnable;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.ActivityTask;
import com.elvaza.StellioLite.Tasks.TaskCallback;
import com.elvaza.StellioLite.Utils.IntentHelper;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.api.StellioAdApi;

import java.io.IOException;

public class CpaGameDialog extends DialogFragment implements View.OnClickListener, TaskCallback {

	private EditText emailField;
	private CpaGameData gameData;
	/**
	 * Attached over ptr_container, its refreshing state shows that a mail request is in flight; it
	 * is switched on when a task starts or is reattached, and off in handleResult or onError.
	 */
	private uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;

	@Override
	public void onResult(Object result) {
		// The task must deliver a Boolean or null; any other type throws ClassCastException here.
		handleResult((Boolean) result);
	}

	/**
	 * The data travels in the arguments under "cpa_game", so a recreated dialog gets it back in
	 * onCreate; build the dialog only through this method.
	 */
	public static CpaGameDialog newInstance(CpaGameData data) {
		CpaGameDialog dialog = new CpaGameDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("cpa_game", data);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onCreateView, which dereferences gameData, and before any click.
		gameData = getArguments().getParcelable("cpa_game");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_cpa_game, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView textTitle = (TextView) v.findViewById(R.id.textTitle);
		TextView textGetKey = (TextView) v.findViewById(R.id.textGetKey);
		TextView textDescription = (TextView) v.findViewById(R.id.textDescription);
		emailField = (EditText) v.findViewById(R.id.editNewPlaylist);
		ImageView image = (ImageView) v.findViewById(R.id.imageGame);
		Button buttonCheck = (Button) v.findViewById(R.id.buttonCheck);
		buttonCheck.setOnClickListener(this);
		// Three branches by type: "mail" keeps the email input, "browser" and every other value
		// hide it, and the two differ only in the button label; both take the browser path in
		// onClick. A null type would throw here.
		if (gameData.getType().equals("mail")) {
			buttonCheck.setText("Выслать");
			SharedPreferences prefs = SettingsFragment.getPrefs(getActivity());
			// Prefills the address saved by the last successful validation in onClick, or empty on
			// first use.
			String lastEmail = prefs.getString("cpa_email", "");
			emailField.setText(lastEmail);
			emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Any of these four keyboard actions acts like pressing the button, and
					// returning true stops the keyboard's default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
							|| actionId == EditorInfo.IME_ACTION_GO) {
						onClick(buttonCheck);
						handled = true;
					}
					return handled;
				}
			});
		} else if(gameData.getType().equals("browser")){
			v.findViewById(R.id.textEnterEmail).setVisibility(View.GONE);
			emailField.setVisibility(View.GONE);
			buttonCheck.setText("Открыть");
		} else {
			v.findViewById(R.id.textEnterEmail).setVisibility(View.GONE);
			emailField.setVisibility(View.GONE);
			buttonCheck.setText("Установить");
		}

		ImageLoader imageLoader = MainActivity.getImageLoader(getActivity());

		textTitle.setText(gameData.getTitle());
		textDescription.setText(gameData.getDescription());
		imageLoader.displayImage(gameData.getImageUrl(), image);
		// The key hint is hidden for every offer type.
		textGetKey.setVisibility(View.GONE);

		uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer header = new uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer();
		pullToRefresh = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(getActivity(),
				new uk.co.senab.actionbarpulltorefresh.library.Options.Builder().headerTransformer(header).headerLayout(R.layout.dialog_header).build(),
				(FrameLayout) v.findViewById(R.id.ptr_container));
		// A colour of 0 is treated as unset, so the header keeps its default progress colour.
		if (PlaybackFragment.currentColor != 0) {
			header.setProgressBarColor(PlaybackFragment.currentColor);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Reattach to a mail request that is still running after recreation
			ActivityTask currentTask = MyApplication.getInstance().getCurrentTask();
			// The instanceof check leaves any other kind of running task alone; setListener sends
			// the pending result to this new instance instead of the destroyed one.
			if (currentTask != null && currentTask instanceof CpaMailTask) {
				currentTask.setListener(this);
				pullToRefresh.setRefreshing(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (gameData.getType().equals("mail")) {
			final String email = emailField.getText().toString();
			// The check is loose: at least 4 characters containing "@" and "." anywhere, so "a@b."
			// passes and "ab.c" gets the toast.
			if (email.length() >= 4 && email.contains("@") && email.contains(".")) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
				final String aid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				SettingsFragment.getPrefs(getActivity()).edit().putString("cpa_email", email).commit();

				CpaMailTask task = new CpaMailTask(getActivity());
				task.setListener(this);
				// Task parameters are, in order, device id, email and offer id; the thread pool
				// executor lets the request run alongside other AsyncTasks.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aid, email, String.valueOf(gameData.getId()));
				pullToRefresh.setRefreshing(true);
				// The click is reported whether or not the mail request later succeeds.
				notifyServer();
			} else {
				Toaster.show("Пожалуйста проверьте введенный email", getActivity());
			}
		} else {
			notifyServer();
			// The action link carries an [AndroidID] placeholder for the device id
            startActivity(IntentHelper.createBrowserIntent(gameData.getAction().replace("[AndroidID]", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID))));
		}
	}

	/**
	 * Reports the click on its own thread; IO failures are ignored, so the user never
	 * sees them.
	 */
	private void notifyServer(){
		// The offer id is handed to the runnable at creation and read back as param on the worker
		// thread.
		new Thread(new ParamRunnable(gameData.getId()) {
			@Override
			public void run() {
				try {
					StellioAdApi.trackClick(String.valueOf(param));
				} catch (IOException e) {
				}
			}
		}).start();
	}

	public void handleResult(Boolean result) {
		// Ignores a late callback once the dialog is detached or being removed, since
		// pullToRefresh and the activity are no longer usable.
		if (getActivity() == null || isRemoving()) return;
		pullToRefresh.setRefreshing(false);
		// Null and false are both treated as failure; on success dismissAllowingStateLoss lets the
		// dialog close even if the result arrives after state was saved.
		if (result != null && result) {
			Toaster.show("Сообщение успешно отправлено", getActivity());
			dismissAllowingStateLoss();
		} else {
			Toaster.show("Неизвестная ошибка, попробуйте отправить заново", getActivity());
		}
	}

	@Override
	public void onError(String error) {
		// Same guard as handleResult, so a late error is dropped silently.
		if (getActivity() == null || isRemoving()) return;
		Toaster.show("Ошибка: " + error, getActivity());
		pullToRefresh.setRefreshing(false);
	}


}
