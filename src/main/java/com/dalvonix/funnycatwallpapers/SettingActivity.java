/*
 * Settings screen with two actions, each confirmed with a long toast. One clears history records
 * through the application's database. The other deletes cached image files on a background thread.
 */
package com.dalvonix.funnycatwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * 设置
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	DalvonixApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		// The cast throws ClassCastException unless the application object is a DalvonixApp.
		myApp = (DalvonixApp) getApplicationContext();

		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			new DeleteFileTask()
					.execute(new Boolean[] { new Boolean(true) });
			break;
		case R.id.clearhistoryrecords:
			// 4 = 历史记录类型
			myApp
					.getDb()
					.deleteAll(
							String.valueOf(4));
			Toast.makeText(SettingActivity.this,
					R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * 删除缓存图片
	 *
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File file = SettingActivity.this.getCacheDir();
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// Only plain files directly in the cache directory are deleted; subdirectories and
				// their contents stay. The task returns true regardless of whether each delete
				// succeeds.
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// This runs on the UI thread after the background delete, so showing a toast here is
			// allowed.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}
	}
}
