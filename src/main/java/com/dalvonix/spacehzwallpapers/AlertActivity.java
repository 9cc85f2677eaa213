package com.dalvonix.spacehzwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.spacehzwallpapers.util.AWLog;
import com.dalvonix.spacehzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener{
	private String app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws an
		// AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView title = (TextView)this.findViewById(R.id.title);
		ImageView app_icon = (ImageView)this.findViewById(R.id.iconView);
		TextView message = (TextView)this.findViewById(R.id.message);
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		this.findViewById(R.id.btn_ok).setOnClickListener(this);
		
		Bundle data = getIntent().getExtras();
		// app is kept in a field because onClick later builds the store link from it.
		app = data.getString("app");
		String app_version = data.getString("app_version");
		String app_icon_url = data.getString("app_icon");
		String alert_title = data.getString("title");
		String alert_message = data.getString("description");
		
		title.setText(alert_title);
		message.setText(alert_message);
		Bitmap bm = DalvonixTools.readCategoryImage(this, app_icon_url);
		app_icon.setImageBitmap(bm);
		
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon_url + "\n");
		AWLog.i(alert_title + "\n");
		AWLog.i(alert_message + "\n");
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			this.finish();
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
				AWLog.i("no activity to open " + uri + "\n");
			}
			this.finish();
			break;
		}
		
	}

}
