/*
 * Settings screen with two buttons. One clears the history records in the app database right away.
 * The other deletes cache files on a background thread through an AsyncTask and shows a toast when
 * it finishes.
 */
package com.dalvonix.funnyquotespics;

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
		this.myApp = (DalvonixApp) this.getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	


	@Override
	public void onClick(View v) {
		int btn = v.getId();
		switch (btn) {
		case R.id.clearimagecache:
			DeleteFileTask deltask = new DeleteFileTask();
			// doInBackground never reads the boolean argument.
			deltask.execute(true);
			break;
		case R.id.clearhistoryrecords:
			// 4 is the history record type
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG)
					.show();
			break;
		default:
			break;
		}
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File fileDir = getCacheDir();

			// Only plain files directly inside the cache directory are deleted, and subdirectories
			// are left alone. delete results are not checked, so the task still returns true.
			if (fileDir.isDirectory()) {
				File[] files = fileDir.listFiles();
				for (File file : files) {
					if (file.isFile()) {
						file.delete();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, which is why the toast is shown here and not in
			// doInBackground.
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc,
					Toast.LENGTH_LONG).show();
		}
	}

}
