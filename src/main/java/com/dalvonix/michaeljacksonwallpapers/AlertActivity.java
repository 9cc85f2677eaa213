/*
 * Shows a prompt about another app, built from five string extras of the launching intent. The
 * title and description go into text views, and the icon bitmap comes from DalvonixTools using the
 * app_icon extra. Cancel only closes the screen. OK tries to open a market details page for the id
 * in the app extra and then closes the screen whether or not that worked.
 */
package com.dalvonix.michaeljacksonwallpapers;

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

import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener {
	String app = null;
	String app_version = null;
	String app_icon = null;
	String title = null;
	String description = null;

	TextView titleView;
	ImageView iconView;
	TextView message;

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

		// getExtras must not return null here, so the launching intent has to carry these extras.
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
		case R.id.btn_cancel: {
			this.finish();
		}
			break;
		case R.id.btn_ok: {
			// The app extra is appended as the id parameter without encoding.
			StringBuffer url = new StringBuffer("market://details?id=");
			url.append(app);
			Uri uri = Uri.parse(url.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i(e.getMessage());
			}
			this.finish();

		}
			break;
		}
	}

}
