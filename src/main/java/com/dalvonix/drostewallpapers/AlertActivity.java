package com.dalvonix.drostewallpapers;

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

import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener {
	String app = null;
	String app_version = null;
	String app_icon = null;
	String title = null;
	String description = null;
	TextView message;
	TextView titleView;
	ImageView iconView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);
	
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		this.findViewById(R.id.btn_ok).setOnClickListener(this);
		// Assumes the launching Intent carries extras; getExtras returns null otherwise, and the
		// calls below would then throw NullPointerException.
		Bundle bd = this.getIntent().getExtras();
		app = bd.getString("app");
		app_version = bd.getString("app_version");
		app_icon = bd.getString("app_icon");
		title = bd.getString("title");
		description = bd.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readImage(this, app_icon, true));
		

		// These lines print only while AWLog.isDebug is true.
		AWLog.i(app);
		AWLog.i(app_version);
		AWLog.i(app_icon);
		AWLog.i(title);
		AWLog.i(description);

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ok:
			StringBuffer sb = new StringBuffer("market://details?id=");
			sb.append(app);
			Uri uri = Uri.parse(sb.toString());  
			Intent it = new Intent(Intent.ACTION_VIEW, uri);  
			// If nothing on the device handles market URIs, the ActivityNotFoundException is
			// logged and the alert still closes.
			try {
				this.startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i(e.getMessage());
			}
			this.finish();
			break;
		case R.id.btn_cancel:
			this.finish();
			break;
		}
	}
}
