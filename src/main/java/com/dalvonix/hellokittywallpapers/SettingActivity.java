package com.dalvonix.hellokittywallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Settings screen with two buttons: one clears history records through the app database, and the
 * other deletes cached image files on a background task and then shows a toast.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	DalvonixApp myApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		myApp = (DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.clearhistoryrecords:
				// The string "4" picks which records deleteAll removes; the toast shows right
				// after the call returns.
				myApp.getDb().deleteAll(String.valueOf(4));
				Toast.makeText(this,R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
				break;
			case R.id.clearimagecache:
				// The deletion runs off the UI thread, and the Boolean argument is not read by the
				// task.
				new DeleteFileTask().execute(true);
				break;
		}
		
	}
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File file = getCacheDir();
			if (file.isDirectory())
			{
				File[] files = file.listFiles();
				// Only plain files directly in the cache directory are deleted; subdirectories and
				// their contents stay.
				for(File f : files)
				{
					if (f.isFile())
					{
						f.delete();
					}
				}
			}
			// Always reports true, whatever each delete returned.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the toast can be shown from here.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}
}
