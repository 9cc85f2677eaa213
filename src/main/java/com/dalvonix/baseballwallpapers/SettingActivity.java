/*
 * Settings screen with two buttons. One clears history records from the app database right away.
 * The other deletes cached files on an AsyncTask worker thread, and both show a toast when done.
 */
package com.dalvonix.baseballwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity  implements View.OnClickListener{
	DalvonixApp myApp;//全局里面的内容
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		myApp = (DalvonixApp)getApplicationContext();
		this.findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		this.findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.clearhistoryrecords:
				// Runs on the UI thread, and the success toast follows right after deleteAll
				// returns.
				myApp.getDb().deleteAll(String.valueOf(4));
				Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
				break;
			case R.id.clearimagecache:
				// Deleting files runs on a worker thread so the screen stays responsive while the
				// cache is cleared.
				new DeleteFileTask().execute(true);//执行删除文件操作
				break;
		}
	}
	
	/**
	 * 删除文件线程类
	 *
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Only plain files directly inside the cache directory are deleted; subdirectories and
			// their contents stay. Delete results are not checked, so the task always reports
			// true.
			File dir = getCacheDir();
			if(dir.isDirectory()){
				File files[] = dir.listFiles();
				for(File f : files){
					if(f.isFile())
						f.delete();
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean b){
			super.onPostExecute(b);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
	
	
}
