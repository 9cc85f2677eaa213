/*
 * Shows a small screen promoting another app, filled from intent extras: a title, a description
 * and an icon read through DalvonixTools.readImage. Cancel just closes it. OK opens a market
 * details link for the app's package and then closes the screen, even when no installed app can
 * open the link.
 */
package com.dalvonix.funnycatwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {

	String app = null;
	String app_version = null;
	String app_icon = null;
	String title = null;
	String description = null;
	ImageView iconView;
	TextView titleView;
	TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.alertview);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// getExtras returns null when the intent has none, so this screen must be started with
		// extras; a missing key leaves its view showing nothing.
		Bundle data = getIntent().getExtras();
		app = data.getString("app");
		app_version = data.getString("app_version");
		app_icon = data.getString("app_icon");
		title = data.getString("title");
		description = data.getString("description");
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readImage(this, app_icon, true));

		// These logs appear only when AWLog.isDebug is set.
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
			StringBuffer buffer = new StringBuffer("market://details?id=");
			buffer.append(app);
			Uri uri = Uri.parse(buffer.toString());
			Intent in = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(in);
			} catch (ActivityNotFoundException e) {
				AWLog.i("No activity found to open " + uri);
			}
			finish();
			break;
		}
	}

}
