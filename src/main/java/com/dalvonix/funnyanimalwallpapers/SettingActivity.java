/*
 * Settings screen with two buttons. One clears history records through the app database on the UI
 * thread. The other deletes cached files on a background task. Each action confirms with a long
 * toast.
 */
package com.dalvonix.funnyanimalwallpapers;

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
		
		this.setContentView(R.layout.settingview);
		
		myApp = (DalvonixApp)getApplicationContext();
		
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		
		int cid = v.getId();
		switch(cid){
	    case R.id.clearhistoryrecords:
	    	// Runs synchronously on the UI thread, passing the number 4 as a string to deleteAll.
	    	myApp.getDb().deleteAll(String.valueOf(4));
	    	Toast.makeText(SettingActivity.this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
	    	break;
	    	
	    case R.id.clearimagecache:
	    	// Deletion runs off the UI thread; the true argument is not read by doInBackground.
	    	new DeleteFileTask().execute(true);
	    	break;
	    	
		}
	
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean ,Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {

			File cache = SettingActivity.this.getCacheDir();
			if(cache.isDirectory()){
				File[] files = cache.listFiles();
				for(File file : files){
					// Only plain files directly inside the cache directory are removed;
					// subdirectories stay, and each delete result is ignored.
					if(file.isFile()){
						file.delete();
					}
				}
			}

			// Always reports success, so the toast appears however many deletions failed.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
	
}
