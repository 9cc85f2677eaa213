/*
 * Settings screen with two buttons. One clears history records from the app database during the
 * click. The other deletes cache files on a background task and shows a toast when it finishes.
 */
package com.dalvonix.nbawallpapers;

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
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:

			// This call runs on the UI thread, and the toast appears once it returns.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this,
					R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}

	}

	/**
	 * Deletes only plain files directly inside the cache directory, so subdirectories and their
	 * contents stay. The Boolean argument is not read, and the task always returns true, so the
	 * success toast is shown whatever the delete calls returned.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = getCacheDir();
			if (cache.isDirectory()) {
				File[] files = cache.listFiles();
				for (File file : files) {
					if (file.isFile()) {
						file.delete();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this,
					R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}

	}

}
