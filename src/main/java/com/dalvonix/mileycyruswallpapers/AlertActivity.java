/*
 * Dialog-style screen that shows an app recommendation taken from the launching intent's extras: a
 * title, a description and an icon loaded through DalvonixTools.readImage. Cancel only closes the
 * screen. OK opens the Play Store page for the package named in the "app" extra and then closes,
 * whether or not that page could be opened.
 */
package com.dalvonix.mileycyruswallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DalvonixTools;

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
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.alertview);
		
		titleView =(TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		
		// getExtras returns null when the intent carries no extras, so this screen expects to be
		// started with them.
		Bundle bf = getIntent().getExtras();
		
		app = bf.getString("app");
		app_version = bf.getString("app_version");
		app_icon = bf.getString("app_icon");
		title = bf.getString("title");
		description = bf.getString("description");
		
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
			Intent it = new Intent( Intent.ACTION_VIEW, uri );
			try {
				startActivity( it );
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
