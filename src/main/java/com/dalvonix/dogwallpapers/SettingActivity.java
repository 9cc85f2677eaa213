/*
 * Settings screen with two buttons: one deletes cached image files on a background thread, the
 * other removes history records from the app's database. A toast confirms each action.
 */
package com.dalvonix.dogwallpapers;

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
		this.setContentView(R.layout.settingview);
		// The application context holds the shared database used for history.
		myApp = (DalvonixApp) this.getApplicationContext();
		this.findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		this.findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			// Deletion runs in an AsyncTask to keep file I/O off the UI thread. The confirmation
			// toast appears only after it finishes.
			DeleteFileTask task = new DeleteFileTask();
			task.execute(true);
			break;
		case R.id.clearhistoryrecords:
			// history records are stored under type 4
			myApp.getDb().deleteAll(
					String.valueOf(4));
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
			final File file = getCacheDir();
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// Only regular files directly inside the cache directory are deleted.
				// Subdirectories and their contents stay.
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
			// Returns true whatever each delete returned.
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
