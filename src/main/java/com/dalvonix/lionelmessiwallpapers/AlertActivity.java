/*
 * Dialog-like screen that shows one recommended app's title, description and icon, all read from
 * the launching intent's extras. Cancel closes it. OK opens the market details page for the
 * package in the "app" extra, then closes the screen whether or not any market handler was found.
 */
package com.dalvonix.lionelmessiwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;

/**
 * 一个特殊的窗口，类似 dialog
 * 主要显示当前推荐的 application 介绍
 * 
 */

public class AlertActivity extends Activity implements View.OnClickListener {

	TextView titleView, message;
	ImageView iconView;
	String app = null;
	String app_version = null;
	String app_icon = null;
	String title = null;
	String description = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, or the window feature request is refused.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alertview);

		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// getExtras returns null for an intent without extras, so whatever launches this screen
		// must supply them.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		app_version = extras.getString("app_version");
		app_icon = extras.getString("app_icon");
		title = extras.getString("title");
		description = extras.getString("description");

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
				AWLog.i(e.getMessage());
			}

			finish();

			break;

		default:
			break;
		}
	}

}
