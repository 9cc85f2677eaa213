/*
 * Settings screen with two buttons, one that clears history records in the app database and one
 * that deletes cached image files. Each action is confirmed by a long toast. History is cleared
 * directly on the click, while cache deletion runs in a background AsyncTask and toasts from
 * onPostExecute once it finishes.
 */
package com.dalvonix.taylorswiftwallpapers;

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
		this.findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		this.findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.clearimagecache:
				new DeleteFileTask().execute(true);
				break;
			case R.id.clearhistoryrecords:
				// Runs on the UI thread, and the success toast follows regardless of what
				// deleteAll did.
				myApp.getDb().deleteAll(String.valueOf(4));
				Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
				break;
		}
	}
	/**
	 * 图片缓存清理
	 *
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = SettingActivity.this.getCacheDir();
			if(cache.isDirectory()){
				File[] files = cache.listFiles();
				// Only plain files directly inside the cache directory are deleted, so
				// subdirectories and their contents remain.
				for(File file : files){
					if(file.isFile()){
						file.delete();
					}
				}
			}
			// Returns true whatever File.delete reported, so the success toast is always shown.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}

	}
}
