/*
 * Settings screen with two actions: clearing stored history records through the app's database,
 * and deleting cached image files in a background task. Each action is confirmed by a toast.
 */
package com.dalvonix.creativewallpapers;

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
			// 4: 历史记录
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.clearimagecache:
			new DeleteFileTask().execute(true);
			break;
		}
	}

	/**
	 * Deletes the regular files directly inside the app cache directory off the main thread;
	 * subdirectories and their contents are kept, and the result is always true.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File dir = getCacheDir();
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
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
			// A duration of 1 equals Toast.LENGTH_LONG.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, 1)
					.show();

		}

	}
}
