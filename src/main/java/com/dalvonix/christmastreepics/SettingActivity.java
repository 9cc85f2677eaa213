/*
 * Settings screen with two buttons. One deletes the history records from the app database at once
 * on the main thread. The other deletes cached files on a background task and shows a toast when
 * that task finishes.
 */
package com.dalvonix.christmastreepics;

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
		myApp = (DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:	
			// The deletion runs off the main thread, and the Boolean passed in is never read by
			// the task.
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// category type 4 holds the history records
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc,
					Toast.LENGTH_LONG).show();
			break;
		}
	}
	 class DeleteFileTask extends AsyncTask<Boolean,Boolean,Boolean>{
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache  = SettingActivity.this.getCacheDir();
			if(cache.isDirectory()){
				File files[] = cache.listFiles();
				// Only plain files directly in the cache directory are deleted, and subdirectories
				// are left in place. Each delete's result is ignored, so the task always returns
				// true.
				for(File f : files){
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
			// onPostExecute runs on the main thread, which is where the toast is shown.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}

		
		 
	 }

}
