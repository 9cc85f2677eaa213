/*
 * Settings screen with two actions: clearing history records from the app database and clearing
 * the image cache directory. History is cleared on the UI thread, while cache files are deleted in
 * a background task that shows a toast when done.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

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
		myApp = (DalvonixApp) getApplicationContext();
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
				// Runs synchronously on the UI thread, and the success toast follows without
				// checking the outcome of the delete.
				myApp.getDb().deleteAll(String.valueOf(4));
				Toast.makeText(SettingActivity.this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File catchPath = getCacheDir();
			File[] files=null;
			File tempFile = null;
			// Only plain files directly in the cache directory are deleted; subdirectories and
			// their contents stay, and the task returns true even when a delete fails.
			if(catchPath.isDirectory()){
				files = catchPath.listFiles();
				for(int i=0;i<files.length;i++){
					tempFile = files[i];
					if(tempFile.isFile()){
						tempFile.delete();
					}
				}
			}
			return true;
		}
		
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}
}
