/*
 * Settings screen with two buttons. Clearing history deletes the history records through the app's
 * database on the UI thread. Clearing the image cache runs DeleteFileTask, which deletes files in
 * the background and then shows a confirmation toast on the UI thread.
 */
package com.dalvonix.christmaswallpapers;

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
		this.setContentView(R.layout.settingview);
		myApp = (DalvonixApp)this.getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearimagecache:
			DeleteFileTask delTask = new DeleteFileTask();
			// doInBackground never reads the Boolean argument.
			delTask.execute(new Boolean[]{true});
			break;
		case R.id.clearhistoryrecords:
			// 4 is the record type of history entries
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, 1).show();
			break;
		}
		
	}
	
	class DeleteFileTask extends AsyncTask<Boolean,Boolean,Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File file = getCacheDir();
			if(file.isDirectory()){
				File[] files = file.listFiles();
				for(File f:files){
					if(f.isFile()){
						f.delete();
					}
				}
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, 1).show();
		}
		
	}

}
