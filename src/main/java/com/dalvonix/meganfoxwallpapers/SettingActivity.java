/*
 * Settings screen with two buttons. One clears the history records in the app's database. The
 * other deletes cached files on a background thread and reports back with a toast.
 */
package com.dalvonix.meganfoxwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener{
	DalvonixApp myApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		myApp=(DalvonixApp) this.getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			// delete all cached image files
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// History is cleared directly on the UI thread, and the toast is shown right after the
			// call returns.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}

	}
	
	/**
	 * Runs the file deletion off the UI thread, and onPostExecute shows the toast on the UI thread
	 * once it finishes.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{
		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = getCacheDir();
			if (cache.isDirectory()) {
				File[] files = cache.listFiles();
				// Only plain files directly inside the cache directory are deleted; subdirectories
				// and their contents are left in place.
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
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
}
