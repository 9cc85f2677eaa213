/*
 * Settings screen with two buttons, dispatched by view id in onClick. One clears history records
 * from the app database on the UI thread. The other deletes cached files on a background task and
 * then shows a toast.
 */
package com.dalvonix.snowwallpapers;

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
		myApp = (DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	public void onClick(View v) {
		int rid = v.getId();
		switch(rid)
		{
		case R.id.clearimagecache:
		{
			// Deletion runs off the UI thread, and the toast waits for onPostExecute, which runs
			// on the main thread once deletion ends.
			DeleteFileTask task = new DeleteFileTask();
			task.execute(true);
			break;
		}
		case R.id.clearhistoryrecords:
		{
			// 4 is the record type of the history entries
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
		}
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>
	{
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Deletes only plain files directly inside the cache directory, leaving subdirectories
			// and their contents in place. Results of delete are ignored, so the task always
			// returns true and the success toast always shows.
			File cache = SettingActivity.this.getCacheDir();
			if(cache.isDirectory())
			{
				File files[]=cache.listFiles();
				for(File tem:files)
				{
					if(tem.isFile())
					{
						tem.delete();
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
