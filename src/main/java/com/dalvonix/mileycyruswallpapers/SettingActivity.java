/*
 * Settings screen with two buttons. Clearing the image cache deletes files in a background
 * DeleteFileTask. Clearing history deletes database records of type "4" on the UI thread. Each
 * action ends with a toast.
 */
package com.dalvonix.mileycyruswallpapers;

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

	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.clearimagecache:
			DeleteFileTask task = new DeleteFileTask();
			task.execute(true);
			break;

		case R.id.clearhistoryrecords:

			// 4 is the record type used for history entries
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG)
					.show();
			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Only plain files directly inside the cache directory are deleted, and subdirectories
			// are left in place. Delete results are ignored, so the success toast appears even if
			// some files remain.
			File cacheDir = getCacheDir();
			if (cacheDir.isDirectory()) {
				for (File f : cacheDir.listFiles()) {
					if (f.isFile())
						f.delete();
				}
			}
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
