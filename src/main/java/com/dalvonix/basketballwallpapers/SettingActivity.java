/*
 * Settings screen with two buttons: one clears stored history records through the app's database,
 * and the other deletes cached files in the background, then shows a toast when done.
 */
package com.dalvonix.basketballwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener {
	DalvonixApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		myApp = (DalvonixApp) getApplicationContext();
		this.findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		this.findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			DeleteFileTask task = new DeleteFileTask();
			task.execute(true);
			break;
		case R.id.clearhistoryrecords:
			// This runs synchronously on the UI thread: deleteAll receives the text "4", and the
			// toast appears right after the call returns.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc,
					Toast.LENGTH_LONG).show();
			break;
		default:
			break;

		}

	}

	/**
	 * Deletes only plain files directly inside the app cache directory, leaving subdirectories and
	 * their contents in place. It returns true whatever each individual delete returns.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File file = getCacheDir();
			if (file.isDirectory()) {
				File[] delfiles = file.listFiles();
				for (File delfile : delfiles) {
					if (delfile.isFile())
						delfile.delete();
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, which is why the toast is shown here and not in
			// doInBackground.
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}

	}

}
