/*
 * Settings screen with two buttons routed to one onClick handler. One clears history records
 * through the application's database. The other deletes cached files on a background task and
 * shows a toast once that finishes.
 */
package com.dalvonix.funnyanimewallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements OnClickListener{
	
	DalvonixApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.settingview);
		// The application object is kept so that onClick can reach its database.
		myApp = (DalvonixApp) getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	
	/**
	 * clearhistoryrecords
	 * clearimagecache
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
        case R.id.clearimagecache:
        	// doInBackground never reads the true argument.
        	new DeleteFileTask().execute(true);
        	break;
        case R.id.clearhistoryrecords:	
        	// The deletion runs on the UI thread, so the toast appears only after deleteAll
        	// returns.
        	myApp.getDb().deleteAll(String.valueOf(4));
        	Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
        	break;
		}
	}
	
	/***
	 * 删除图片缓存
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Only plain files directly inside the cache directory are removed; subdirectories
			// stay. Failed deletes are ignored, so the task always reports true.
			File file = SettingActivity.this.getCacheDir();
			if(file.isDirectory()) {
				File[] files = file.listFiles();
				for(File f : files) {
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
			// onPostExecute runs on the UI thread, where the toast can be shown.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
}
