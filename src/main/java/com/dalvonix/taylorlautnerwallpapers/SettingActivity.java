/*
 * Settings screen with two buttons: clearing history deletes the history records from the app
 * database on the UI thread and toasts at once, while clearing the image cache deletes files in a
 * background task and toasts when it ends.
 */
package com.dalvonix.taylorlautnerwallpapers;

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
		// The application context is cast to DalvonixApp to reach its database through getDb.
		myApp=(DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.clearimagecache:
				new DeleteFileTask().execute(true);
				break;
			case R.id.clearhistoryrecords:
				// 4: history records
				myApp.getDb().deleteAll(String.valueOf(4));
				Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * Deletes only plain files directly inside the cache directory, leaving subdirectories and
	 * their contents; failed deletions are ignored and the task always returns true, so the
	 * success toast always shows.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			File root=getCacheDir();
			if(root.isDirectory()){
				File[] files=root.listFiles();
				for(File f:files){
					if(f.isFile()){
						f.delete();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the deletion loop, so the toast follows the deletions.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
	

}
