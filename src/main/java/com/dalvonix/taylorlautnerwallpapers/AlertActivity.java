/*
 * Shows a title-less screen describing another app, built from strings passed in the launching
 * intent's extras. Cancel just closes it. OK tries to open a market details page for the package
 * named in the app extra, and closes the screen whether or not that worked.
 */
package com.dalvonix.taylorlautnerwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener{
	String app=null;
	String app_version=null;
	String app_icon=null;
	String title=null;
	String description=null;
	TextView titleView;
	ImageView iconView;
	TextView message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.alertview);
		
		
		titleView=(TextView)findViewById(R.id.title);
		iconView=(ImageView)findViewById(R.id.iconView);
		message=(TextView)findViewById(R.id.message);
		
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		this.findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The launching intent must carry extras; any missing key leaves its field null.
		Bundle bundle=this.getIntent().getExtras();
		app=bundle.getString("app");
		app_version=bundle.getString("app_version");
		app_icon=bundle.getString("app_icon");
		title=bundle.getString("title");
		description=bundle.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readImage(this, app_icon, true));
		
		AWLog.i(app);
		AWLog.i(app_version);
		AWLog.i(app_icon);
		AWLog.i(title);
		AWLog.i(description);
	
	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			this.finish();
			break;
		case R.id.btn_ok:
			// The app extra becomes the id parameter, e.g. app a.b.c yields a URI ending in
			// id=a.b.c.
			StringBuffer sb=new StringBuffer("market://details?id=");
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
