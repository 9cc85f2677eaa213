/*
 * Settings screen with two buttons: one clears history records in the app database, the other
 * deletes the app's cache files on a background thread and then shows a toast.
 */
package com.dalvonix.graffitiwallpapers;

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
        // The application object is cast to DalvonixApp to reach the database used by the history
        // button.
        myApp = (DalvonixApp) getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.clearimagecache:
				new DeleteFileTask().execute(true);
				break;
			case R.id.clearhistoryrecords:
                // History is cleared on the UI thread, before the toast is shown.
                myApp.getDb().deleteAll(String.valueOf(4));
				Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
				break;
		}
	}
	
	/**
	 * Deletes only plain files directly inside the cache directory; subdirectories and their
	 * contents are left in place. onPostExecute runs on the UI thread, so the toast appears there
	 * once the loop ends, whatever each delete returned.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = getCacheDir();
			if (cache.isDirectory()) {
				File[] files = cache.listFiles();
				for(File file:files){
					if(file.isFile())
						file.delete();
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
