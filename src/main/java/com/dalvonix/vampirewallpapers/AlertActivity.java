/*
 * Shows a title-less prompt whose title, text and icon come from the extras of the starting intent
 * (app, app_version, app_icon, title, description). The cancel button simply closes the screen.
 * The OK button opens the market details page for the package named in "app" and then closes. The
 * extras are read once in onCreate into fields, and onClick later uses them.
 */
package com.dalvonix.vampirewallpapers;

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

import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener {
	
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
		// Must come before setContentView; asking for a window feature after the content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.alertview);
		
		
		titleView = (TextView)findViewById(R.id.title);
		iconView = (ImageView)findViewById(R.id.iconView);
		message = (TextView)findViewById(R.id.message);
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// Expects the starting intent to carry extras; any key that is missing reads as null.
		Bundle bundle = getIntent().getExtras();
		app = bundle.getString("app");
		app_version = bundle.getString("app_version");
		app_icon = bundle.getString("app_icon");
		title = bundle.getString("title");
		description = bundle.getString("description");
		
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
