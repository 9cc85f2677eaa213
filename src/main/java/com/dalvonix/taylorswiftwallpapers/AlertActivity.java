/*
 * Shows a dialog-style screen for a recommended app described by intent extras: a title, a
 * description and an icon read through DalvonixTools.readImage. Cancel closes the screen. OK opens
 * the market details page for the app package and then closes the screen, whether or not any app
 * could handle the link.
 */
package com.dalvonix.taylorswiftwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;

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

		titleView = (TextView) this.findViewById(R.id.title);
		iconView = (ImageView) this.findViewById(R.id.iconView);
		message = (TextView)this.findViewById(R.id.message);
		
		View cancel = findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(this);
		View ok = findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);

		// Assumes the starting intent carries extras; getExtras returns null otherwise and this
		// line throws.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		app_version = extras.getString("app_version");
		app_icon = extras.getString("app_icon");
		title = extras.getString("title");
		description = extras.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		Bitmap b = DalvonixTools.readImage(this, app_icon, true);
		iconView.setImageBitmap(b);
		
		// These lines write output only when AWLog.isDebug is true.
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
			StringBuffer appurl = new StringBuffer();
			appurl.append("market://details?id=");
			appurl.append(app);
			Uri uri = Uri.parse(appurl.toString());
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
