/*
 * Fills a title-less screen from five string extras: app, app_version, app_icon, title and
 * description. onCreate binds the title, message and icon views, loads the icon through
 * DalvonixTools.readImage with the app_icon value, and makes this activity the click listener of
 * both buttons. Either button finishes the activity, and OK first tries to view a market details
 * link for the app extra.
 */
package com.dalvonix.nbawallpapers;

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

import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DalvonixTools;

// Prompt for a recommended app; OK opens its market page
public class AlertActivity extends Activity implements OnClickListener {
	ImageView iconView;
	TextView titleView;
	TextView message;
	String app=null;
	String app_version=null;
	String app_icon=null;
	String title=null;
	String description=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which Android enforces by
		// throwing.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		titleView = (TextView)findViewById(R.id.title);
		iconView = (ImageView)findViewById(R.id.iconView);
		message = (TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// getExtras returns null for an intent without extras, and the next line would then throw,
		// so the launching intent must carry them.
		Bundle extras = this.getIntent().getExtras();
		app = extras.getString("app");
		app_version = extras.getString("app_version");
		app_icon = extras.getString("app_icon");
		title = extras.getString("title");
		description = extras.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readImage(AlertActivity.this, app_icon, true));
		AWLog.i(app);
		AWLog.i(app_version);
		AWLog.i(app_icon);
		AWLog.i(title);
		AWLog.i(description);
	}

	@Override
	public void onClick(View src) {
		switch (src.getId()) {
		case R.id.btn_cancel:
			this.finish();
			break;
		case R.id.btn_ok:
			StringBuffer sb = new StringBuffer("market://details?id=");
			sb.append(app);
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				// Without a handler for the link only a log line results, and finish below still
				// closes the screen.
				AWLog.i(e.getMessage());
			}
			this.finish();
			break;
		}
		
	}

}
