/*
 * Shows a small untitled screen that promotes another app. Its title, description and icon come
 * from the extras of the launching intent. OK opens the store page for the package named in the
 * "app" extra, and Cancel just closes the screen. Either button ends the activity.
 */
package com.dalvonix.celebrityhzwallpapers;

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

import com.dalvonix.celebrityhzwallpapers.R;
import com.dalvonix.celebrityhzwallpapers.util.AWLog;
import com.dalvonix.celebrityhzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener {
	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView title = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// Expects the launching intent to carry extras; the keys read below are app, app_version,
		// app_icon, title and description.
		Bundle bundle = getIntent().getExtras();
		// Kept in a field because onClick needs it later to build the store link.
		app = bundle.getString("app");
		String app_version = bundle.getString("app_version");
		String app_icon = bundle.getString("app_icon");
		String app_title = bundle.getString("title");
		String app_message = bundle.getString("description");
		title.setText(app_title);
		message.setText(app_message);
		// The icon bitmap is produced by DalvonixTools.readCategoryImage from the app_icon value.
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(app_title + "\n");
		AWLog.i(app_message + "\n");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			StringBuffer marketSB = new StringBuffer();
			marketSB.append("market://details?id=").append(app);
			Uri marketUri = Uri.parse(marketSB.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, marketUri);
			try {
				AlertActivity.this.startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + marketUri + "\n");
			}
			finish();
			break;
		}
	}
}
