/*
 * Settings screen with two buttons. One clears stored history records through the application's
 * database, and the other deletes files from the app cache directory on a background task. Each
 * action ends with a toast.
 */
package com.dalvonix.michaeljacksonwallpapers;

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

		// myApp is set here before the click listeners are attached, so onClick can rely on it.
		myApp = (DalvonixApp) getApplicationContext();
		
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearhistoryrecords:
			// The delete runs synchronously on the UI thread, and the success toast is shown as
			// soon as deleteAll returns.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(SettingActivity.this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		case R.id.clearimagecache:
			DeleteFileTask deletetask = new DeleteFileTask();
			// The Boolean passed to execute is never read by doInBackground.
			deletetask.execute(true);
			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Only plain files directly inside the cache directory are deleted. Subdirectories and
			// their contents are left in place, and failed deletes are not counted, so the task
			// always returns true.
			File fo = getCacheDir();
			if (fo.isDirectory()) {
				File[] files = fo.listFiles();
				for (File file : files) {
					if (file.isFile()) file.delete();
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, which lets the toast be shown from here.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}

	}

}
