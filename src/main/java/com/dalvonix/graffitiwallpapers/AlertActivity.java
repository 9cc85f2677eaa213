/*
 * Shows a small untitled screen that recommends another app, filled entirely from the launching
 * intent's extras. The app extra is a package name. The OK button opens that package's details
 * page through a market: link and closes the screen. Cancel only closes it.
 */
package com.dalvonix.graffitiwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {
	
	ImageView iconView;
	TextView titleView;
	TextView message;
	
	String app = null;
	String app_version = null;
	String app_icon = null;
	String title = null;
	String description = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.alertview);
		
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message  = (TextView) findViewById(R.id.message);
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// getExtras returns null when the intent carries no extras, so callers must always supply
		// them.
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
			StringBuffer  sb = new StringBuffer("market://details?id=");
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
