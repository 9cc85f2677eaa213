/*
 * Shows a title-less screen about a recommended app, filled from the launching intent's extras:
 * app, app_version, app_icon, title and description. The title and description go into text views,
 * and the icon is loaded with DalvonixTools.readImage using app_icon. The OK button opens the
 * market details page for the package named by app and then closes the screen, while Cancel only
 * closes it.
 */
package com.dalvonix.nflwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;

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
		 // requestWindowFeature must come before setContentView, or Android throws an
		 // AndroidRuntimeException.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// getExtras returns null when the intent has no extras, so this screen must be started
		// with them.
		Bundle bd = this.getIntent().getExtras();
		app = bd.getString("app");
		app_version = bd.getString("app_version");
		app_icon = bd.getString("app_icon");
		title = bd.getString("title");
		description = bd.getString("description");
		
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
			this.finish();
			break;
		case R.id.btn_ok:

			StringBuffer buffer = new StringBuffer("market://details?id=");
			buffer.append(app);
			Uri uri = Uri.parse(buffer.toString());

			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i(e.getMessage());
			}
			// Reached in both the success and the failure case.
			this.finish();
			break;
		}

	}

}
