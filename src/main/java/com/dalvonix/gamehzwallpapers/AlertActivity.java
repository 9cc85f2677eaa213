/*
 * Dialog-style screen that shows a title, a description and an icon passed in its launch extras,
 * then either closes or opens a market page for the package named in the "app" extra. The package
 * name is kept in a field between onCreate and the click handler, which builds the market URI from
 * it.
 */
package com.dalvonix.gamehzwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.gamehzwallpapers.util.AWLog;
import com.dalvonix.gamehzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener{
	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// remove the title bar
		setContentView(R.layout.alertview);
		TextView titleView = (TextView) this.findViewById(R.id.title);
		ImageView iconView = (ImageView) this.findViewById(R.id.iconView);
		TextView message = (TextView) this.findViewById(R.id.message);
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		this.findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The launching intent must carry extras; the keys read here are app, app_version,
		// app_icon, title and description.
		Bundle bundle = this.getIntent().getExtras();
		this.app = bundle.getString("app");
		String app_version = bundle.getString("app_version");
		String app_icon = bundle.getString("app_icon");
		String title = bundle.getString("title");
		String description = bundle.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		
		// The icon bitmap comes from DalvonixTools using the app_icon string.
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(title + "\n");
		AWLog.i(description + "\n");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel:
			this.finish();
			break;
		case R.id.btn_ok:
			StringBuffer markurl = new StringBuffer("market://details?id=");
			markurl.append(app);
			Uri uri = Uri.parse(markurl.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				this.startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri + "\n");
			}
			this.finish();
			break;
		default:
			break;
		}
		
	}
	
	

}
