/*
 * Settings screen with two actions. Clearing the image cache deletes files in the app cache
 * directory on a background thread and then shows a toast. Clearing history deletes history
 * records through the app database on the UI thread and shows a toast right away.
 */
package com.dalvonix.funnypics;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * 设置界面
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache: {
			// Deletion runs in doInBackground off the UI thread, and the toast is shown from
			// onPostExecute on the UI thread.
			new DeleteFileTask().execute(true);
		}
			break;
		case R.id.clearhistoryrecords: {
			// 4 为历史记录类型
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(SettingActivity.this, R.string.deletehistorysucc,
					Toast.LENGTH_LONG).show();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 清除cache目录文件
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = getCacheDir();
			if (cache.isDirectory()) {
				File[] files = cache.listFiles();
				// Only plain files directly inside the cache directory are deleted; subdirectories
				// and their contents stay.
				for (File file : files) {
					if (file.isFile())
						file.delete();
				}
			}
			// The results of delete are ignored, so the success toast always appears.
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
