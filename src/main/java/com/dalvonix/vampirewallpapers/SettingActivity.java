/*
 * Settings screen with two actions: clearing history records deletes them from the app database on
 * the UI thread, and clearing the image cache deletes files from the app cache directory on a
 * background AsyncTask, then shows a toast.
 */
package com.dalvonix.vampirewallpapers;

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
		
		// The cast requires the application object to be a DalvonixApp.
		myApp = (DalvonixApp)getApplicationContext();
		
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.clearimagecache:				
				// The Boolean argument is not read by doInBackground.
				new DeleteFileTask().execute(true);
				break;
			case R.id.clearhistoryrecords:
				
				// 4: history records type
				myApp.getDb().deleteAll(String.valueOf(4));
				// Shown right after deleteAll returns.
				Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
				
				break;
		}
		
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {

			File cacheDir = getCacheDir();
			// Only plain files directly in the cache directory are deleted; subdirectories are
			// kept and failed deletions are ignored, so the task returns true whenever it
			// completes.
			if (cacheDir.isDirectory()) {
				File[] files = cacheDir.listFiles();
				for (File file : files) {
					if(file.isFile())
						file.delete();
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);			
			// Runs on the UI thread once the background work ends, whatever the result.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();			
		}

	}

}
