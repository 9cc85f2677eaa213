/*
 * Settings screen with two buttons: one deletes history records through the app database, and one
 * clears cached image files on a background task and confirms with a toast once it finishes.
 */
package com.dalvonix.quoteswallpapers;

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
		case R.id.clearimagecache:
			// Deletion runs off the main thread, and the toast is shown from onPostExecute after
			// all files are processed.
			DeleteFileTask dft=new DeleteFileTask();
			dft.execute(true);
			break;
		case R.id.clearhistoryrecords:
			// 4 is the history record type
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, 1).show();
			break;			
		default:
			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		protected Boolean doInBackground(Boolean... params) {
			File cache=getCacheDir();
			if (cache.isDirectory()){
				// Only regular files directly in the cache directory are deleted, and
				// subdirectories and their contents are left in place.
				for (File file:cache.listFiles()){
					if (file.isFile()){
						file.delete();
					}
				}
			}
			// Reports success no matter what the individual delete calls return.
			return true;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, 1).show();
		}
	}	
}
