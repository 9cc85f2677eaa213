/*
 * Settings screen whose two buttons clear stored data: one deletes history records through the
 * application's database on the UI thread, the other removes files from the cache directory on a
 * background task. The activity registers itself as the click listener for both buttons in
 * onCreate and dispatches on the view id.
 */
package com.dalvonix.asiancelebritywallpapers;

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
		// Throws ClassCastException unless the application object is an DalvonixApp.
		myApp = (DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.clearimagecache:
			// The Boolean passed here is not read by doInBackground.
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// 4 is the record type of history entries
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>
	{
		@Override
		protected Boolean doInBackground(Boolean... params) {
			File file = getCacheDir();
			if(file.isDirectory())
			{
				File[] files = file.listFiles();
				for(File f:files)
				{
					// Only regular files directly under the cache directory are removed;
					// subdirectories and their contents stay.
					if(f.isFile())
						f.delete();
				}
			}
			// Returns true whatever each delete call returned, so the success toast always
			// follows.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
}
