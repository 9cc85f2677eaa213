/*
 * Settings screen with two buttons. One deletes the history records from the app database at once
 * on the UI thread. The other clears the cache directory in a background AsyncTask and shows a
 * toast when it finishes.
 */
package com.dalvonix.illusionpics;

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
		// The application context is cast to DalvonixApp to reach its database.
		myApp = (DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			new DeleteFileTask().execute(new Boolean[]{true});
			break;
		case R.id.clearhistoryrecords:
			// 4 is the history record type
			myApp.getDb().deleteAll(String.valueOf(DalvonixApp.APP_STATUS_HISTORY));
			Toast.makeText(SettingActivity.this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}	
		
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = getCacheDir();
			// Only plain files at the top of the cache directory are deleted; subfolders and their
			// contents stay.
			if (cache.isDirectory()) {
				File files[] = cache.listFiles();
				for (File file : files) {
					if(file.isFile()){
						file.delete();
					}
				}
			}
			// The result is always true, so the success toast appears even if a delete fails.
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
}
