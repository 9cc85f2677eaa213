/*
 * Dialog-style screen that shows an app recommendation passed in by intent extras: it reads title,
 * description and icon into the views, and the OK button opens the store page for the named
 * package. Both buttons close the screen, so it never stays open after a choice.
 */
package com.dalvonix.funnyquotespics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;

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
		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// Runs after the views are looked up, since it writes the extras straight into them.
		getIntents();
	}

	private void getIntents() {
		// Reads the keys app, app_version, app_icon, title and description; any that are absent
		// come back as null.
		Bundle b = getIntent().getExtras();
		app = b.getString("app");
		app_version = b.getString("app_version");
		app_icon = b.getString("app_icon");
		title = b.getString("title");
		description = b.getString("description");
		titleView.setText(title);
		message.setText(description);
		// The icon comes from DalvonixTools.readImage with the app_icon value.
		iconView.setImageBitmap(DalvonixTools.readImage(AlertActivity.this,
				app_icon,true));
		AWLog.i(app);
		AWLog.i(app_version);
		AWLog.i(app_icon);
		AWLog.i(title);
		AWLog.i(description);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			StringBuffer sb=new StringBuffer("market://details?id=");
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
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}

	}

}
