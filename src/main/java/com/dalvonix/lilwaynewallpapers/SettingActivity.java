/*
 * A settings screen with two buttons. One deletes the history records from the app database on the
 * UI thread and shows a toast. The other starts a background task that deletes the files in the
 * cache directory and shows a toast when it finishes.
 */
package com.dalvonix.lilwaynewallpapers;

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
		// The application context is cast to DalvonixApp, which supplies the database accessor
		// used by onClick.
		myApp = (DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.clearhistoryrecords:
			// 4: history record type
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		case R.id.clearimagecache:
			new DeleteFileTask().execute(true);
			break;
		}
	}

	class DeleteFileTask extends AsyncTask<Boolean ,Boolean,Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Only plain files directly inside the cache directory are deleted; subdirectories and
			// their contents are left. Individual delete results are ignored, so the task always
			// returns true and the success toast always appears.
			File imgCache = getCacheDir();
		    File[] iamgefiles = null;
		    if(imgCache.isDirectory())
		    {
		    	iamgefiles = imgCache.listFiles();
		    	for(File f : iamgefiles)
		    	{
		    		if(f.isFile())
		    		{
		    			f.delete();
		    		}
		    	}
		    }
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, which is why the toast is shown here rather
			// than in doInBackground.
			Toast.makeText(SettingActivity.this,R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}
}
