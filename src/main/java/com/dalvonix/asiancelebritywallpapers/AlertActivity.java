/*
 * Shows a title-less screen that describes another app using values from the launching intent's
 * extras: its package, version, icon, title and description. The user can dismiss the screen or
 * open that app's store page. onCreate wires both buttons to onClick, fills the views and logs
 * every extra. onClick builds its market URI from the app field that onCreate stored, so it
 * depends on onCreate having run.
 */
package com.dalvonix.asiancelebritywallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener{
	TextView titleView;
	ImageView iconView;
	TextView message;
	String app=null;
	String app_version=null;
	String app_icon=null;
	String title=null;
	String description=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The feature request has to come before setContentView, because Android rejects window
		// feature requests once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView = (TextView)findViewById(R.id.title);
		iconView=(ImageView)findViewById(R.id.iconView);
		message=(TextView)findViewById(R.id.message);
		
		// Both buttons share this activity as their listener, and onClick tells them apart by view
		// id.
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// Each value is read by key, and a key that is absent gives null from getString.
		Bundle bundle=getIntent().getExtras();
		app=bundle.getString("app");
		app_version=bundle.getString("app_version");
		app_icon=bundle.getString("app_icon");
		title=bundle.getString("title");
		description=bundle.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		
		iconView.setImageBitmap(DalvonixTools.readImage(this, app_icon,true));
		
		AWLog.i(app);
		AWLog.i(app_version);
		AWLog.i(app_icon);
		AWLog.i(title);
		AWLog.i(description);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			StringBuffer url=new StringBuffer("market://details?id=");
			url.append(this.app);
			Uri uri = Uri.parse(url.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i(e.getMessage());
			}
			// This runs whether or not an activity handled the URI, so OK always closes the screen
			// once startActivity returns or throws ActivityNotFoundException.
			finish();
			break;
		}
	}
	
}
