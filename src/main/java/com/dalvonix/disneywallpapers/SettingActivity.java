/*
 * Settings screen with two actions: one deletes stored history records through the application's
 * database, the other removes cached files on a background AsyncTask and shows a toast when
 * finished.
 */
package com.dalvonix.disneywallpapers;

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

		myApp = (DalvonixApp) this.getApplicationContext();

		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			// A new task is created per click because an AsyncTask instance can execute only once.
			DeleteFileTask task = new DeleteFileTask();
			task.execute(true);
			break;

		case R.id.clearhistoryrecords:

			// Runs on the UI thread and confirms with a toast straight after.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(SettingActivity.this, R.string.deletehistorysucc,
					Toast.LENGTH_LONG).show();

			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cacheFile = getCacheDir();
			if (cacheFile.isDirectory()) {
				File[] files = cacheFile.listFiles();
				for (File f : files) {
					// Only top-level plain files are removed; subdirectories stay, and delete
					// results are ignored, so the task reports true regardless.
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

			// onPostExecute runs on the main thread, where the toast can be shown.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}
	}
}
