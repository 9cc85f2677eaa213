/*
 * Runs the settings screen's two actions. Clearing the image cache runs DeleteFileTask off the UI
 * thread, deleting files in the app's private files directory whose names do not start with
 * "cate_", then shows a toast. Clearing history deletes database rows for APP_STATUS_HISTORY
 * through the DBOperate held by DalvonixApp and shows a toast straight away.
 */
package com.dalvonix.abstracthzwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.dalvonix.abstracthzwallpapers.util.AWLog;

public class SettingActivity extends Activity   implements OnClickListener{
	 DalvonixApp myApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		// This cast requires DalvonixApp to be the application class.
		myApp = (DalvonixApp) getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);


	}
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearimagecache: 
			 new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords: 
			// The status is passed as text, so history rows are matched with "4".
			myApp.getDb().deleteAll(String.valueOf(DalvonixApp.APP_STATUS_HISTORY));
		    Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
	        break;
		
	}
	}
	  class DeleteFileTask extends  AsyncTask <Boolean, Boolean, Boolean>{

		  protected Boolean doInBackground(Boolean... v) {
			  // fileList and deleteFile both work on the app's private files directory.
			  String filepaths[]  = fileList();
			  if(filepaths!=null&&filepaths.length>0){
				  for(String filepath:filepaths){
					  AWLog.i(":"+filepath);
					  // category files are kept
					  if(!filepath.startsWith("cate_"))  deleteFile(filepath);
				  }
			  }
			  // The result is always true, whatever was deleted.
			  return true;
		  }
		  /**
		   * onPostExecute runs on the UI thread, where the toast is shown.
		   */
		  protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				   Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		  
		  }
		  
		
	}
}
