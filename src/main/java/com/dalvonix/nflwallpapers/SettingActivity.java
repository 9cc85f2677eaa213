/*
 * Settings screen with two buttons. One deletes stored history records through the application's
 * database on the UI thread. The other starts a background task that removes files from the app
 * cache directory, and each action confirms with a toast.
 */
package com.dalvonix.nflwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener{
	DalvonixApp myApp=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		// This cast needs the application class to be DalvonixApp.
		myApp=(DalvonixApp)getApplicationContext();
		this.findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		this.findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearhistoryrecords:
			// history records are stored under type 4
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		case R.id.clearimagecache:
			 // File deletion runs on the AsyncTask worker thread. The toast waits for
			 // onPostExecute, which runs on the UI thread.
			 new DeleteFileTask().execute(true);
			break;
		}
	}
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			File dirFile =getCacheDir();
			if (dirFile.isDirectory()) {
				File[] files = null;
				files = dirFile.listFiles();
				// Only top-level files are removed, and subdirectories stay. Failed deletes are
				// ignored, and the task reports true either way.
				for (File f : files) {
					if(f.isFile())	f.delete();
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
