package com.dalvonix.snowwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DalvonixTools;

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
		// requestWindowFeature has to come before setContentView, or Android refuses the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView=(TextView)findViewById(R.id.title);
		iconView=(ImageView)findViewById(R.id.iconView);
		message=(TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// read the alert extras
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, or extras is null at this point. The "app" value
		// read here is what the OK button later puts into the market link.
		app = extras.getString("app");
		app_version = extras.getString("app_version");
		app_icon = extras.getString("app_icon");
		title = extras.getString("title");
		description = extras.getString("description");
	 
		titleView.setText(title);
		message.setText(description);
		// The icon is loaded through DalvonixTools from the address in the extras.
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
			StringBuffer sb =new StringBuffer("market://details?id=");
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

		}

	}
}
