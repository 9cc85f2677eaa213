/*
 * Settings screen with two buttons. Clearing the image cache deletes files in a background
 * AsyncTask and shows a toast when it finishes. Clearing history deletes records through the app
 * database on the UI thread and confirms at once.
 */
package com.dalvonix.eminemwallpapers;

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
		
		myApp= (DalvonixApp) getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearimagecache:
			DeleteFileTask dft=new DeleteFileTask();
			dft.execute(true);
			break;
		case R.id.clearhistoryrecords:
			// 4 is the item type of history records
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(SettingActivity.this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cacheDir = getCacheDir();
			if(cacheDir.isDirectory()){
				File[] listFiles = cacheDir.listFiles();
				// Only plain files directly in the cache directory are deleted; subdirectories and
				// their contents stay.
				for(File file:listFiles){
					if(file.isFile()){
						file.delete();
					}
				}
			}
			// The result doesn't depend on whether each delete succeeded, so the success toast is
			// always shown.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}

}
