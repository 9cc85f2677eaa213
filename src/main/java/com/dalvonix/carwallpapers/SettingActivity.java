/*
 * Settings screen whose two buttons, both handled by this activity's onClick, clear history
 * records through the application's database or delete cached files on a background task.
 */
package com.dalvonix.carwallpapers;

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
        
        // The application context is cast to DalvonixApp so onClick can reach getDb.
        myApp = (DalvonixApp)getApplicationContext();
        
        this.findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
        this.findViewById(R.id.clearimagecache).setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.clearhistoryrecords:
			//清除历史
			
			//更新数据库
			myApp.getDb().deleteAll(String.valueOf(4));
			
			// The toast follows the synchronous deleteAll call on the UI thread without checking
			// its outcome.
			Toast.makeText(SettingActivity.this, R.string.deletehistorysucc,
					Toast.LENGTH_LONG).show();

			break;
			
		case R.id.clearimagecache:
			//删除cache下文件
			DeleteFileTask del = new DeleteFileTask();
			// The true argument is not read by doInBackground.
			del.execute(true);
			
			break;

		default:
			break;
		}
		
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = getCacheDir();
			// Only plain files directly in the cache directory are removed; subdirectories stay
			// and the results of delete are ignored.
			if(cache.isDirectory()){
				File[] files = cache.listFiles();
				for (File file : files) {
					if(file.isFile()){
						file.delete();
					}
				}
			}

			// The result is always true, so once the loop finishes the success toast is shown.
			return true;
		}

		/**
		 * 加载完成后处理
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}
	}
	

}
