/*
 * Shows a dialog-style screen built from intent extras: a title, description and icon for another
 * app. Cancel just closes it; OK opens that app's market page, then closes.
 */
package com.dalvonix.funnypics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Package id placed in the market URI on OK; app_version is only logged.
	 */
	String app =null;
	String app_version = null;
	String app_icon =null;
	String title = null;
	String description = null;
	
	
	TextView titleView;
	ImageView iconView;
	TextView message;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);
        
        titleView = (TextView)findViewById(R.id.title);
        iconView = (ImageView)findViewById(R.id.iconView);
        message = (TextView)findViewById(R.id.message);
        
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        
        // getExtras returns null when the intent carries none, so this screen must be started with
        // extras.
        Bundle extra = getIntent().getExtras();
        
        app = extra.getString("app");
        app_version =extra.getString("app_version");
        app_icon = extra.getString("app_icon");
        title =extra.getString("title");
        description =extra.getString("description");
        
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
			{
			finish();
			}
			break;
		case R.id.btn_ok:
			{
			StringBuffer sb = new StringBuffer("market://details?id=");
			sb.append(app);
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				// Without a market handler the click is only logged, and the screen still
				// finishes.
				AWLog.i("No activity found to open " + uri);
			}
			finish();
			}
			break;
		default:
			break;
		}
	}

    
}
