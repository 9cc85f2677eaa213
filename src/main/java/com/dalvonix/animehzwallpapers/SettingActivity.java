/*
 * Settings screen with two actions. One deletes history rows through the application's DBOperate.
 * The other deletes the app's private files on a background AsyncTask, keeping those whose names
 * start with "cate_", and shows a toast when done.
 */
package com.dalvonix.animehzwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.dalvonix.animehzwallpapers.util.AWLog;

public class SettingActivity extends Activity implements OnClickListener{
	DalvonixApp myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		
		// This cast requires the application object to be a DalvonixApp.
		myApp = (DalvonixApp)getApplicationContext();
		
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
			// History rows are selected by the history status code passed as text, "4".
			SettingActivity.this.myApp.getDb().deleteAll(String.valueOf(DalvonixApp.APP_STATUS_HISTORY));
			Toast.makeText(SettingActivity.this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// fileList returns the names of files in the app's private files directory, which
			// deleteFile then removes one by one.
			String[] files = SettingActivity.this.fileList();
			if(files!=null&&files.length>0){
				for(String file:files){
					AWLog.i(":"+file);
					if(file.startsWith("cate_")) continue;
						SettingActivity.this.deleteFile(file);
				}
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so showing a toast here is allowed.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}
}
