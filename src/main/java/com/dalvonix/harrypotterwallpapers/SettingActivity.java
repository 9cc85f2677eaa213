/*
 * Settings screen with two buttons. One clears history records from the app database. The other
 * empties the app cache directory on a background thread and confirms with a toast.
 */
package com.dalvonix.harrypotterwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener {
    DalvonixApp myApp;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingview);

        // The application context is cast to DalvonixApp to reach its database.
        myApp = (DalvonixApp) getApplicationContext();

        findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
        findViewById(R.id.clearimagecache).setOnClickListener(this);
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.clearimagecache:
            // Cache deletion runs off the main thread, so the file work does not hold up the
            // screen.
            new DeleteFileTask().execute(true);
            break;
        case R.id.clearhistoryrecords:
            // 4 is the history record type
            myApp.getDb().deleteAll(
                    String.valueOf(4));
            // The history delete runs on the main thread, and the toast is shown right after it
            // returns.
            Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG)
                    .show();
            break;
        default:
            break;
        }
    }
    
    /**
     * Deletes only plain files at the top level of the cache directory; subdirectories and their
     * contents are left in place. onPostExecute runs on the main thread once the deletions finish,
     * which is where the toast is shown.
     */
    class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
        @Override  
        protected Boolean doInBackground(Boolean... params) {
            File f = getCacheDir();
            if(f.isDirectory()) {
                File[] files = f.listFiles();
                for(File cf:files) {
                    if(cf.isFile()) cf.delete();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG)
            .show();
        }
        
    }
    
}
