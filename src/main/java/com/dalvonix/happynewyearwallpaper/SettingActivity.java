/*
 * Settings screen with two buttons: one clears saved history records from the app database, and
 * the other deletes cached files on a background task. Each action ends with a long toast.
 */
package com.dalvonix.happynewyearwallpaper;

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
		case R.id.clearhistoryrecords:
			// 4 is the history page type
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.clearimagecache:
			// Runs on a worker thread so file I/O stays off the UI thread; the true argument is
			// not read by the task.
			new DeleteFileTask().execute(true);
			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = getCacheDir();
			if (cache.isDirectory()) {
				// Only plain files directly inside the cache directory are deleted; subdirectories
				// and their contents are left as they are.
				for (File file : cache.listFiles()) {
					if (file.isFile()) {
						file.delete();
					}
				}
			}
			// The result is always true, and onPostExecute shows the success toast on the UI
			// thread whatever happened to the individual deletes.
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
