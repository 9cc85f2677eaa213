/*
 * Shows a title-less alert built from the starting intent's extras: a title, a description and an
 * icon read through DalvonixTools.readImage from the app_icon value. Cancel just closes the
 * screen. Ok opens the market details page for the package named in the app extra, then closes
 * whether or not that page opened.
 */
package com.dalvonix.creativewallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {

    /**
     * All five are set once in onCreate from the extras; app is read again when ok is tapped.
     */
    String app = null;
    String app_version = null;
    String app_icon = null;
    String title = null;
    String description = null;
    TextView titleView;
    ImageView iconView;
    TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must come after requestWindowFeature, because a window feature can no longer be
        // requested once content is set.
        setContentView(R.layout.alertview);

        titleView = (TextView) this.findViewById(R.id.title);
        iconView = (ImageView) this.findViewById(R.id.iconView);
        message = (TextView) this.findViewById(R.id.message);

        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
        this.findViewById(R.id.btn_ok).setOnClickListener(this);

        // The lines below dereference this, so the starting intent must carry extras; any missing
        // key just reads as null.
        Bundle extras = getIntent().getExtras();

        app = extras.getString("app");
        app_version = extras.getString("app_version");
        app_icon = extras.getString("app_icon");
        title = extras.getString("title");
        description = extras.getString("description");

        titleView.setText(title);
        message.setText(description);
        iconView.setImageBitmap(DalvonixTools.readImage(this, app_icon, true));

        AWLog.i(app);
        AWLog.i(app_version);
        AWLog.i(app_icon);
        AWLog.i(title);
        AWLog.i(description);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_cancel: {
            finish();
            break;
        }
        case R.id.btn_ok: {
            StringBuffer sb = new StringBuffer("market://details?id=");
            // A null app puts the literal text null in the id.
            sb.append(app);
            Uri uri = Uri.parse(sb.toString());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                AWLog.i(e.getMessage());
            }
            finish();
            break;
        }
        }
    }

}
