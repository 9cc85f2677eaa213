/*
 * Settings screen with two buttons. One clears viewing history in the app database; the other
 * deletes cached files on a background AsyncTask and shows a toast when done.
 */
package com.dalvonix.cristianoronaldowallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity  implements View.OnClickListener{
	DalvonixApp  myApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		myApp =(DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.clearimagecache:
				new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// 4 is the history record type
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	
	/**
	 * Deletes only regular files directly inside the app cache directory, leaving subdirectories
	 * and their contents. It always reports true.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File path = SettingActivity.this.getCacheDir();
			if(path.isDirectory()) {
				File[] tmpFile = path.listFiles();
				for(File f : tmpFile) {
					if(f.isFile())
						f.delete();
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the toast can be shown here.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
		
	}

}
