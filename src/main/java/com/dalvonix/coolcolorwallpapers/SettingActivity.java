/*
 * Settings screen with two buttons, each confirmed by a long toast. One clears the app's cache
 * directory on a background AsyncTask. The other deletes history records through the application's
 * database helper on the UI thread. The application object is read in onCreate, and onClick relies
 * on it for the history case.
 */
package com.dalvonix.coolcolorwallpapers;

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
        // 获取myapp对象
        myApp = (DalvonixApp)this.getApplicationContext();
        findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
        findViewById(R.id.clearimagecache).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearimagecache:
                // File deletion runs off the UI thread. The toast is shown from onPostExecute on
                // the UI thread once the task has finished.
                new DeleteFileTask().execute(true);
                break;
            case R.id.clearhistoryrecords:
                // Passes the string "4" to deleteAll and shows the success toast straight
                // afterwards, without checking any result.
                myApp.getDb().deleteAll(String.valueOf(4));
                Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
                break;
        }
    }

    class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Only plain files directly inside the cache directory are deleted, and subdirectories
            // are left as they are. Each delete result is ignored, so the task always reports
            // true.
            File file = SettingActivity.this.getCacheDir();
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File item : files) {
                    if (item.isFile()) {
                        item.delete();
                    }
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
