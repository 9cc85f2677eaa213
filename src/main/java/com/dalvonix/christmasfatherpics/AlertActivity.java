/*
 * Shows a dialog-style screen whose title, message and icon come from string extras of the
 * starting intent, and logs each extra. The OK button opens the store details page for the package
 * named in the "app" extra, and Cancel just closes the screen.
 */
package com.dalvonix.christmasfatherpics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;

public class AlertActivity extends Activity implements  View.OnClickListener{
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
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView=(TextView)findViewById(R.id.title);
		iconView=(ImageView)findViewById(R.id.iconView);
		message=(TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// The app_version extra is only logged; the other extras feed the views or the OK action.
		Intent mIntent = this.getIntent();
		Bundle ex = mIntent.getExtras();
		app = ex.getString("app");
		app_version = ex.getString("app_version");
		app_icon = ex.getString("app_icon");
		title = ex.getString("title");
		description = ex.getString("description");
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
			// Builds the store URI from the "app" extra, so OK only leads somewhere if that extra
			// holds a package name.
			StringBuffer sb = new StringBuffer("market://details?id=");
		    sb.append(app);
		    Uri uri = Uri.parse(sb.toString());
		    Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    // If no installed app handles the URI, the error is only logged and the screen still
		    // closes below.
		    try {
				startActivity(it);
		    } catch (ActivityNotFoundException e) {
				AWLog.i(e.getMessage());
		    }
		    finish();
			break;
        default:break;
		}

	}

}
