/*
 * Settings screen with two buttons: one clears history records through the application's database
 * helper, the other deletes cached files on a background task; each shows a confirmation toast.
 */
package com.dalvonix.lionelmessiwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * 设置activity
 * 
 */
public class SettingActivity extends Activity implements View.OnClickListener {

    DalvonixApp myApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingview);

        myApp = (DalvonixApp) getApplicationContext();
        
        findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
        findViewById(R.id.clearimagecache).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearimagecache:
            	new DeleteFileTask().execute(true);
                break;
            case R.id.clearhistoryrecords:
            	 // Runs on the main thread, and the success toast is shown whatever deleteAll
            	 // does.
            	 myApp.getDb().deleteAll(String.valueOf(4));
                Toast.makeText(SettingActivity.this, R.string.deletehistorysucc,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }
    
    /**
     * Deletes only plain files directly inside the cache directory, leaving subdirectories and
     * their contents, and returns true regardless of whether each delete succeeded.
     */
    class DeleteFileTask extends AsyncTask<Boolean ,Boolean,Boolean>{
    	@Override
		protected Boolean doInBackground(Boolean... params) {
			File file = getCacheDir();
			if(file.isDirectory()){
				File[] files = file.listFiles();
				for (File file2 : files) {
					if(file2.isFile())
						file2.delete();
				}
			}
			return true;
		}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
                    Toast.LENGTH_LONG).show();
    	}
    }
}
