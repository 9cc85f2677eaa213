/*
 * Shows a title-less prompt screen filled from the launching intent's extras: a title, a
 * description, an icon loaded by name, and a target package id. The id is kept in a field so that
 * onClick can use it later. Both buttons close the screen. Confirming first sends a VIEW intent
 * for a market details URI built from the package id. The intent must carry extras, because the
 * bundle is dereferenced without a check.
 */
package com.dalvonix.animalhzwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.animalhzwallpapers.util.AWLog;
import com.dalvonix.animalhzwallpapers.util.DalvonixTools;

/**
 * 升级提示
 *
 */
public class AlertActivity extends Activity implements OnClickListener {

    /**
     * Package id read from the "app" extra in onCreate, and appended to the market URI in onClick.
     */
    private String app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);

        TextView titleView = (TextView) findViewById(R.id.title);
        ImageView iconView = (ImageView) findViewById(R.id.iconView);
        TextView message = (TextView) findViewById(R.id.message);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        Bundle bundle = this.getIntent().getExtras();
        app = bundle.getString("app");
        String app_version = bundle.getString("app_version");
        String app_icon = bundle.getString("app_icon");
        String title = bundle.getString("title");
        String description = bundle.getString("description");


        titleView.setText(title);
        message.setText(description);
        // The icon is whatever DalvonixTools.readCategoryImage returns for the app_icon name, read
        // with this activity as the context.
        iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
        AWLog.i(app + "\n");
        AWLog.i(app_version + "\n");
        AWLog.i(app_icon + "\n");
        AWLog.i(title + "\n");
        AWLog.i(description + "\n");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_ok:
                // open the app's page in the market
                StringBuffer sb = new StringBuffer(
                        "market://details?id=");
                sb.append(app);
                Uri uri = Uri.parse(sb.toString());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    AWLog.i("no activity to open " + uri + "\n");
                }
                finish();
                break;
        }

    }
}
