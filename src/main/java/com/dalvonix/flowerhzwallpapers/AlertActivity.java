/*
 * Shows a title-less screen describing another app, with its icon, title and description taken
 * from the launching intent's extras. Cancel closes it; OK opens that app's store page through a
 * market URI and then closes, whether or not any activity could handle the URI. The package name
 * read in onCreate is kept in a field for onClick.
 */
package com.dalvonix.flowerhzwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.flowerhzwallpapers.util.AWLog;
import com.dalvonix.flowerhzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener{
	private String app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView titleView=(TextView)findViewById(R.id.title);
		ImageView iconView =(ImageView)findViewById(R.id.iconView);
		TextView message =(TextView)findViewById(R.id.message);
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// getExtras must be non-null here, so the launching intent is expected to carry the app,
		// app_version, app_icon, title and description strings.
		Bundle extras=getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String title =  extras.getString("title");
		String description =  extras.getString("description");
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(title + "\n");
		AWLog.i(description + "\n");
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			StringBuffer sb = new StringBuffer();
			sb.append("market://details?id=");
			sb.append(app);
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				// Devices with no activity for market URIs land here; the screen still finishes.
				AWLog.i("no activity to open " + uri + "\n");
			}
			finish();
			break;
		}
		
	}
}
