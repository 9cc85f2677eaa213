/*
 * Handles two settings buttons. One clears history records through the app database on the UI
 * thread and shows a toast at once. The other deletes cached files in a background AsyncTask and
 * shows a toast when that task finishes.
 */
package com.dalvonix.lovequoteswallpapers;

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
		myApp=(DalvonixApp) getApplicationContext();
		//设置清空记录按钮
		View clearrecords = findViewById(R.id.clearhistoryrecords);
		clearrecords.setOnClickListener(this);
		//设置清除缓存按钮
		View clearcache = findViewById(R.id.clearimagecache);
		clearcache.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			// The task does not read its boolean argument.
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Only plain files directly inside the cache directory are deleted; subdirectories and
			// their contents stay. Delete results are not checked, so the task returns true once
			// the loop finishes, and the success toast follows.
			File dir = getCacheDir();
			if(dir.isDirectory()){
				File[] files = dir.listFiles();
				for(File f:files){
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
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}

}
