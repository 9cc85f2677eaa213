package com.dalvonix.funnyanimewallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {
    TextView titleView;
    ImageView iconView;
    TextView message;
    String app = null;
    String app_version = null;
    String app_icon = null;
    String title = null;
    String description = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);
        titleView = (TextView) findViewById(R.id.title);
        iconView = (ImageView) findViewById(R.id.iconView);
        message = (TextView) findViewById(R.id.message);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        // The intent must carry extras; any key that is missing simply reads as null.
        Bundle extras = getIntent().getExtras();
        app = extras.getString("app");
        app_version = extras.getString("app_version");
        app_icon = extras.getString("app_icon");
        title = extras.getString("title");
        description = extras.getString("description");
        titleView.setText(title);
        message.setText(description);
        // app_icon is passed to DalvonixTools.readImage to get the bitmap shown.
        iconView.setImageBitmap(DalvonixTools.readImage(this, app_icon, true));
        AWLog.i(app);
        AWLog.i(app_version);
        AWLog.i(app_icon);
        AWLog.i(title);
        AWLog.i(description);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                this.finish();
                break;
            case R.id.btn_ok:
                StringBuffer sb = new StringBuffer("market://details?id=");
                sb.append(app);
                Uri uri = Uri.parse(sb.toString());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    AWLog.i("No activity found to open " + sb.toString());
                }
                // Runs after both outcomes of the launch, so the screen closes once OK has been
                // pressed.
                this.finish();
                break;
            default:
                break;
        }
    }
}
