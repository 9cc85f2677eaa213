/*
 * Settings screen with two buttons: one clears history records through the application's database
 * on the main thread, and the other starts a background task that empties the cache directory and
 * shows a toast when it finishes.
 */
package com.dalvonix.christmasfatherpics;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener {
	
	 /**
	  * Set in onCreate before the click listeners are registered, so onClick can rely on it being
	  * non-null.
	  */
	 DalvonixApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settingview);
		 
		// The cast requires the application context to be an DalvonixApp, otherwise it throws
		// ClassCastException.
		myApp = (DalvonixApp)this.getApplicationContext();
		 
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.clearimagecache:{
			// The Boolean argument is not read by doInBackground.
			new DeleteFileTask().execute(true);
			
			break;
		}
		case R.id.clearhistoryrecords:{
			
			 // Runs synchronously on the main thread, so the toast appears only after deleteAll
			 // returns.
			 myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
		   default:
			   break;
		}
		
	}
	
	// Deletes the plain files in the app's cache directory in the background
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{


		@Override
		protected Boolean doInBackground(Boolean... params) {
			
			File localFilePath = getCacheDir();
            if (localFilePath.isDirectory()){
                File[] filePaths = localFilePath.listFiles();
                for(File path : filePaths)
                {
                	// Subdirectories are skipped, and the boolean result of delete is ignored.
                	if(path.isFile())
                	path.delete();
                }
            }
			// Returns true even when some deletions fail.
			return true;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread once doInBackground has returned.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}
 
	
}
