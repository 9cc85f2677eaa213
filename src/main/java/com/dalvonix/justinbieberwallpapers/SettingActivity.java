/*
 * Settings screen with two buttons: one deletes the history records from the app database on the
 * main thread, the other deletes the app's cache files in a background AsyncTask. Each shows a
 * success toast once its work has run.
 */
package com.dalvonix.justinbieberwallpapers;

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
		// The application context is cast to DalvonixApp, which supplies the database used by the
		// history button.
		this.myApp = (DalvonixApp) this.getApplicationContext();
		this.findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		this.findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.clearimagecache:
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// 4 marks the history records
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG)
					.show();
			break;
		}
	}

	/**
	 * Deletes the regular files directly inside the cache directory; subdirectories and their
	 * contents are left in place.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File file = SettingActivity.this.getCacheDir();
			if (file.isDirectory()) {
				File[] files = file.listFiles();
					for (File f : files) {
						if (f.isFile()) {
							f.delete();
						}
					}
				
			}

			// Returns true whatever the individual deletes did, so the toast always follows.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}
	}
}
