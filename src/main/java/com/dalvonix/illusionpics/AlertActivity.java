/*
 * Shows a recommended app's title, description and icon, all taken from the launching intent's
 * extras. OK opens that app's store page, and either button closes the screen.
 */
package com.dalvonix.illusionpics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DalvonixTools;

/**
 * The fields are filled once in onCreate, and app is read again in onClick.
 */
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
		// The intent must carry extras. Any key that is absent reads as null, and app must hold
		// the package name the OK button needs.
		Bundle b = getIntent().getExtras();
		app = b.getString("app");
		app_version = b.getString("app_version");
		app_icon = b.getString("app_icon");
		title = b.getString("title");
		description = b.getString("description");
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readImage(this, app_icon,true));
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
				AWLog.i("no activity to open " + uri);
			}
			finish();
			break;
		}
	}
}
