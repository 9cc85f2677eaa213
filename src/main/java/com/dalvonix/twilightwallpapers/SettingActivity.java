/*
 * Settings screen with two actions. Clearing history calls the app database and confirms at once
 * on the UI thread. Clearing the image cache deletes files on a background task and confirms when
 * that task finishes.
 */
package com.dalvonix.twilightwallpapers;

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
		switch(v.getId())
		{
		case R.id.clearhistoryrecords:
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		case R.id.clearimagecache:
			// The Boolean argument is passed to the task, but doInBackground does not read it.
			new DeleteFileTask().execute(new Boolean[]{true});//删除网络图片缓存等文件
			break;
		}
	
	}
	/**
	 * Deletes only plain files directly inside the cache directory; subdirectories and their
	 * contents stay. It ignores the outcome of each delete and always returns true, so the success
	 * toast appears even when some files remain.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File dir = getCacheDir();
			if(dir.isDirectory()){
				File[] files = dir.listFiles();
				for(File file : files){
					if(file.isFile()){
						file.delete();
					}
				}
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
	
}
