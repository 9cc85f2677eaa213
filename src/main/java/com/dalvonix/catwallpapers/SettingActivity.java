/*
 * Settings screen with two buttons: one clears the history records in the app database, the other
 * deletes cached files on a background thread and reports when done.
 */
package com.dalvonix.catwallpapers;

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
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);

	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			// The true argument is not read by the task.
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// Runs on the UI thread, and the toast is shown without checking any result from
			// deleteAll.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(SettingActivity.this, R.string.deletehistorysucc,
					Toast.LENGTH_LONG).show();
			break;

		}
	}

	/**
	 * doInBackground runs off the UI thread; onPostExecute then runs on the UI thread to show the
	 * toast.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File file = SettingActivity.this.getCacheDir();
			if (file.isDirectory()) {
				File[] subFiles = file.listFiles();
				// Only plain files directly in the cache folder are deleted; subfolders and their
				// contents remain, and failed deletes are ignored because true is always returned.
				for (File f : subFiles) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}
	}
}
