/*
 * Shows a dialog-style prompt built from the launching Intent's extras: a title, a description,
 * and an icon loaded through DalvonixTools.readImage. onCreate copies the extras into fields that
 * onClick uses later. Cancel just closes the screen. OK opens the app-store details page for the
 * package named in the "app" extra and closes the screen whether or not that page could be opened.
 */
package com.dalvonix.catwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {
	TextView titleView;
	ImageView iconView;
	TextView message;
	String app = null, app_version = null, app_icon = null, title = null,
			description = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// getExtras returns null for an Intent without extras, so this activity must be started
		// with them.
		Bundle data = getIntent().getExtras();
		app = data.getString("app");
		app_version = data.getString("app_version");
		app_icon = data.getString("app_icon");
		title = data.getString("title");
		description = data.getString("description");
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
