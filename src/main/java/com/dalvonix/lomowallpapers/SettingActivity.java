package com.dalvonix.lomowallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Settings screen with two actions. Clearing history calls the app database directly on the main
 * thread. Clearing the image cache runs on an AsyncTask, and each action then confirms with a
 * toast.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	
	DalvonixApp myApp;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		myApp=(DalvonixApp)this.getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
		
	}

	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.clearimagecache:
			
			 new DeleteFileTask().execute(true);
			 break;
			
		case R.id.clearhistoryrecords:
			// The deletion is called before the toast, so the success message appears after
			// deleteAll returns.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
				
			
			
		}
		
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>
	{
		

		@Override
		protected Boolean doInBackground(Boolean... params) {
			
			// Deletes only plain files directly inside the cache directory. Subdirectories and
			// their contents are left in place.
			File dir=SettingActivity.this.getCacheDir();
			if(dir.isDirectory())
			{
				File[] files=dir.listFiles();
				for(File file:files)
				{
					if(file.isFile())
						file.delete();
				}
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread once the loop finishes. The toast appears
			// whether or not each delete succeeded, since doInBackground always returns true.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
		
	}

}
