/*
 * Settings screen with two buttons. One clears history records through the app's database helper.
 * The other deletes files in the app's cache directory on a background thread, then shows a toast.
 */
package com.dalvonix.ladygagawallpapers;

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
			// The AsyncTask keeps file deletion off the UI thread; the true argument is never read
			// by doInBackground.
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// Runs on the UI thread, unlike the cache clear, and the toast follows without
			// checking any result.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG)
					.show();
			break;

		default:
			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = getCacheDir();
			// Only plain files directly in the cache directory are deleted; subdirectories stay,
			// failed deletes go unreported, and true is always returned.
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
			// onPostExecute runs on the UI thread, so the toast can be shown here.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}

	}
}
