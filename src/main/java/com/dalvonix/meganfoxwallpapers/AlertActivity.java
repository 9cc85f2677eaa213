/*
 * Shows a screen built from five intent extras and offers to open an app's store page. onCreate
 * reads the extras, fills in the title, message and icon, and logs all five values. Cancel just
 * closes the screen, while OK starts an ACTION_VIEW on a market details URI built from the app
 * extra and then closes.
 */
package com.dalvonix.meganfoxwallpapers;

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

import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener {
	/**
	 * Filled once in onCreate; only app is read again, by the OK button.
	 */
	String app = null;
	String app_version = null;
	String app_icon = null;
	String title = null;
	String description = null;
	TextView titleView ;
	ImageView iconView;
	TextView message;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		
		titleView = (TextView)findViewById(R.id.title);
		iconView = (ImageView)findViewById(R.id.iconView);
		message = (TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		 // getExtras returns null when the intent carries no extras, so this screen must be
		 // started with them; a missing key only gives a null string.
		 Bundle bundle = getIntent().getExtras();
		 app = bundle.getString("app");
		 app_version = bundle.getString("app_version");
		 app_icon = bundle.getString("app_icon");
		 title = bundle.getString("title");
		 description = bundle.getString("description");
		 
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
				StringBuffer sb = new StringBuffer("market://details?id=");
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
