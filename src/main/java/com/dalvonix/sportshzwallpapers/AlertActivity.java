/*
 * Shows a title-less screen that describes another app, filled in from intent extras, with buttons
 * to dismiss it or to open that app's store page. onCreate fills the views from the extras and
 * keeps only the package id in app, which onClick needs to build the market URI.
 */
package com.dalvonix.sportshzwallpapers;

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

import com.dalvonix.sportshzwallpapers.util.AWLog;
import com.dalvonix.sportshzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener {

	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// The launching intent must carry extras, because a null from getExtras() makes the next
		// line throw NullPointerException. app_version is only logged.
		Bundle extars = getIntent().getExtras();
		app = extars.getString("app");
		String app_version = extars.getString("app_version");
		String app_icon = extars.getString("app_icon");
		String title = extars.getString("title");
		String description = extars.getString("description");

		titleView.setText(title);
		message.setText(description);

		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));

		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(title + "\n");
		AWLog.i(description + "\n");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			// The package id from the "app" extra is appended after "details?id=", giving one URI
			// per target app.
			StringBuffer sb = new StringBuffer("market://details?id=");
			sb.append(app);

			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// If no app can handle the market scheme, the exception is only logged and the screen
			// still closes.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri + "\n");
			}
			finish();
			break;
		default:
			break;
		}
	}

}
