package com.dalvonix.lilwaynewallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {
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
        // requestWindowFeature has to precede setContentView, otherwise the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);
        titleView = (TextView) findViewById(R.id.title);
        iconView = (ImageView) findViewById(R.id.iconView);
        message = (TextView) findViewById(R.id.message);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        Intent it = getIntent();
        // getExtras returns null for an intent with no extras, so the sender must always supply
        // this bundle.
        Bundle b = it.getExtras();
        app = b.getString("app");
        app_version = b.getString("app_version");
        app_icon = b.getString("app_icon");
        title = b.getString("title");
        description = b.getString("description");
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
        case R.id.btn_cancel:
            finish();
            break;
        case R.id.btn_ok:
            StringBuffer sb = new StringBuffer("market://details?id=");
            sb.append(app);
            Uri uri = Uri.parse(sb.toString());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                AWLog.i("No activity found to open " + uri);
            }
            finish();
            break;
        }
    }
}
