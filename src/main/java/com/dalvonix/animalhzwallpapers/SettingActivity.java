/*
 * Runs a settings screen with two actions. Clearing history calls the shared database's deleteAll
 * with the history status code as a string, on the main thread. Clearing the image cache deletes
 * the app's private files, except those starting with "cate_", in a background AsyncTask. Each
 * action ends with a toast. The cast of getApplicationContext() relies on the application object
 * being a DalvonixApp.
 */
package com.dalvonix.animalhzwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.dalvonix.animalhzwallpapers.util.AWLog;

public class SettingActivity extends Activity implements OnClickListener {

    DalvonixApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settingview);
        myApp = (DalvonixApp) getApplicationContext();

        this.findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
        this.findViewById(R.id.clearimagecache).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearimagecache:
                new DeleteFileTask().execute(true);
                break;
            case R.id.clearhistoryrecords:
                // The delete runs synchronously, so the toast on the next line only appears after
                // deleteAll returns.
                myApp.getDb().deleteAll(String.valueOf(DalvonixApp.APP_STATUS_HISTORY));
                Toast.makeText(SettingActivity.this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
                break;
        }
    }

    class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Context.fileList lists the app's private files directory, which is separate from the
            // getCacheDir path stored in CACHE_PATH.
            String[] files = fileList();
            if (files != null && files.length > 0) {
                for (String filepath : files) {
                    AWLog.i(":" + filepath);
                    // category images are kept
                    if(!filepath.startsWith("cate_")){
                        deleteFile(filepath);
                    }
                }
            }
            // The task always reports true, so the same success toast appears even if no file was
            // deleted.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, which is why the toast is shown here rather
            // than in doInBackground.
            Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
        }

    }

}
