/*
 * Shows a title-less screen describing an app, filled from the launching intent's extras: a title,
 * a description and an icon read through DalvonixTools. Cancel just closes it. OK opens the market
 * details page for the package named in the "app" extra, then closes the screen.
 */
package com.dalvonix.lovequoteswallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {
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
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// Assumes the intent carries extras; with none, getExtras returns null and the reads below
		// throw.
		Bundle bundle = getIntent().getExtras();
		app = bundle.getString("app");
		app_version = bundle.getString("app_version");
		app_icon = bundle.getString("app_icon");
		title = bundle.getString("title");
		description = bundle.getString("description");

		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readImage(this, app_icon, true));

		// These lines log only when AWLog.isDebug is on, and app_version is read only for them.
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
			this.finish();
			break;
		case R.id.btn_ok:
			StringBuffer url = new StringBuffer();
			url.append("market://details?id=");
			url.append(app);
			Uri marketURI = Uri.parse(url.toString());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketURI);
			try {
				startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
				// With no app able to handle a market: link, the error is only logged and the
				// screen still closes below.
				AWLog.i(e.getMessage());
			}
			this.finish();
			break;
		default:
			break;
		}
	}

}
