/*
 * Shows a recommendation screen filled from the launching intent's extras: title, description, an
 * icon and an app package name. OK opens a market details URI for that package and Cancel just
 * closes. The screen finishes in both cases.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener{
	String app = null;
	String app_version = null;
	String app_icon = null;
	String title = null;
	String description = null;
	TextView titleView;
	TextView message;
	ImageView iconView;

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
		
		// getExtras returns null for an intent without extras, so the launcher must supply them; a
		// missing key only yields a null string.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		app_version = extras.getString("app_version");
		app_icon = extras.getString("app_icon");
		title = extras.getString("title");
		description = extras.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		// The icon string is handed to DalvonixTools.readImage and the returned bitmap is shown.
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
	            AWLog.i("No activity found to open " + uri);
	        }
	        finish();
		break;
		default:
		break;
		}
	}
}
