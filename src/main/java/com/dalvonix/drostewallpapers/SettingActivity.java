/*
 * Settings screen with two actions. One deletes the stored history records through the app
 * database; the other deletes the files in the app cache directory on a background task and shows
 * a toast when that finishes.
 */
package com.dalvonix.drostewallpapers;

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
		case R.id.clearhistoryrecords:
			// 4 is the history record type
			myApp.getDb().deleteAll(
					String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.clearimagecache:
			// The deletion runs off the UI thread, and the Boolean argument passed here is never
			// read.
			new DeleteFileTask().execute(true);
			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File imageDir = getCacheDir();
			// Only plain files directly inside the cache directory are deleted; subdirectories and
			// their contents are left in place.
			if (imageDir.isDirectory()) {
				File[] imageFiles = imageDir.listFiles();
				for (File file : imageFiles) {
					if (file.isFile())
						file.delete();
				}
			}
			// The result is true whether or not each delete succeeded, so the success toast is
			// shown every time.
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
