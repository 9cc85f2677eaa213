/*
 * Shows a title, message and icon taken from the starting intent's extras, with no window title
 * bar. Cancel just closes the screen. OK opens the store details page for the package named in the
 * "app" extra and then closes the screen, whether or not an app handled that request.
 */
package com.dalvonix.lomowallpapers;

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

import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener {
	TextView titleView,message;
	ImageView iconView;
	String app=null; 
	String app_version=null;
	String app_icon=null;
	String title=null;
	String description=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView=(TextView)findViewById(R.id.title);
		iconView=(ImageView)findViewById(R.id.iconView);
		message=(TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// getExtras returns null for an intent with no extras, so this screen must be started with
		// them.
		Bundle bd=this.getIntent().getExtras();
		app=bd.getString("app");
		app_version=bd.getString("app_version");
		app_icon=bd.getString("app_icon");
		title=bd.getString("title");
		description=bd.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readImage(this,app_icon,true));
		
		AWLog.i(app);
		AWLog.i(app_version);
		AWLog.i(app_icon);
		AWLog.i(title);
		AWLog.i(description);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			StringBuffer sb=new StringBuffer();
			// The package name is appended as given, with no encoding.
			sb.append("market://details?id=");
			sb.append(app);
			Uri lo=Uri.parse(sb.toString());
			final Intent intent=new Intent(Intent.ACTION_VIEW, lo);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// When no app can handle the market URI, the error is only logged and the screen
				// still closes.
				AWLog.i(e.getMessage());
			}
			finish();
			
			break;
		}
	}
	
}
