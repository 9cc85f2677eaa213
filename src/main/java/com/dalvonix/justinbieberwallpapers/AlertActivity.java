/*
 * Shows a dialog-style screen built from the starting intent's extras: title, description, an icon
 * read through DalvonixTools and an app id. Cancel just closes it; OK opens the market details
 * page for that app id and then closes it. The fields filled in onCreate are what onClick reads
 * later.
 */
package com.dalvonix.justinbieberwallpapers;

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

import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;

/**
 * Alert view
 * **/
public class AlertActivity extends Activity implements OnClickListener{
	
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
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The starting intent must carry an extras bundle; each missing key then reads as null.
		Bundle b = getIntent().getExtras();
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
		switch(v.getId()){
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_ok:
				// open the recommended app in the market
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
