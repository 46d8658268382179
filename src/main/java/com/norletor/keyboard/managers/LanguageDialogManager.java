/*
 * Shows a single-choice dialog of language names using the input-method dialog window type, and
 * closes it once another activity comes to the front. show builds the adapter and dialog, records
 * the current top activity, shows the dialog and starts a poller that checks the top task every
 * 300 ms on the Handler's thread. The poller calls hide when the top activity changes. The
 * dialog's dismiss listener removes the poller's pending callback, so polling ends whenever the
 * dialog is dismissed.
 */
package com.norletor.keyboard.managers;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

public class LanguageDialogManager {
	private ActivityRunnable mActivityRunnable;
	private AlertDialog mAlertDialog;
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that builds this
	 * manager.
	 */
	private Handler mHandler = new Handler();

	public void show(Context context, List<String> languages,
			final DialogInterface.OnClickListener clickListener) {
		ArrayAdapter<String> adapter = buildAdapter(context, languages);
		// Each call builds a fresh dialog and poller, and hide acts only on the latest pair.
		this.mAlertDialog = buildLanguageDialog(context, adapter, clickListener);
		// The top activity is captured here, before the dialog is shown, as the reference that
		// later checks compare against.
		mActivityRunnable = new ActivityRunnable(context);
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivityRunnable.stop();
			}
		});
		mAlertDialog.show();
		// The first check runs 300 ms after show, and each check that finds no change posts the
		// next one.
		mActivityRunnable.enqueue();
	}

	public void hide() {
		if (mAlertDialog != null) {
			// dismiss() removes the dialog's window and fires the dismiss listener, which stops
			// polling.
			mAlertDialog.dismiss();
		}
	}

	private ArrayAdapter<String> buildAdapter(Context context, List<String> languages) {
		ArrayAdapter<String> arrayAdapter = new LanguageArrayAdapter(
				context, android.R.layout.select_dialog_singlechoice);
		arrayAdapter.addAll(languages);
		return arrayAdapter;
	}

	private AlertDialog buildLanguageDialog(
			Context context, ArrayAdapter<String> adapter,
			final DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose Keyboard Language");
		builder.setAdapter(adapter, clickListener);
		AlertDialog dialog = builder.create();
		// Set before show, since the window type is read when the window is added.
		dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG);
		return dialog;
	}

	private class ActivityRunnable implements Runnable {
		private ActivityManager mActivityManager;
		private ComponentName mTopActivity;

		ActivityRunnable(Context context) {
			mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			mTopActivity = getTopActivity();
		}

		@Override
		public void run() {
			ComponentName current = getTopActivity();
			// A null result, meaning no task info, counts as no change and keeps polling.
			if (current != null && !current.equals(mTopActivity)) {
				hide();
			} else {
				enqueue();
			}
		}

		void enqueue() {
			mHandler.postDelayed(this, 300);
		}

		void stop() {
			mHandler.removeCallbacks(this);
		}

		private ComponentName getTopActivity() {
			List<ActivityManager.RunningTaskInfo> taskList = mActivityManager
					.getRunningTasks(1);
			if (taskList != null && taskList.size() > 0) {
				return taskList.get(0).topActivity;
			} else {
				return null;
			}
		}
	}

	private class LanguageArrayAdapter extends ArrayAdapter<String> {
		private int itemResId;
		private Context context;

		public LanguageArrayAdapter(Context context, int resource) {
			super(context, resource);
			this.itemResId = resource;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so layout params from the row's root are not applied.
				itemView = inflater.inflate(itemResId, null);
			}

			String item = getItem(position);
			if (item != null) {
				TextView itemText = itemView.findViewById(android.R.id.text1);

				// The row is checked when its position equals the static currentLanguage, which
				// lines up because getAvailableLanguages lists names in enabledSubtypes order; the
				// cast relies on the single-choice row layout holding a CheckedTextView.
				if (itemText != null) {
					itemText.setText(item);
					((CheckedTextView) itemText)
							.setChecked(KeyboardSubTypeManager
									.isCurrentSubtype(position));
				}
			}

			return itemView;
		}
	}
}
