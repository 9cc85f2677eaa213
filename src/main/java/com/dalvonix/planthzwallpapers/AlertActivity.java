package com.dalvonix.planthzwallpapers;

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

import com.dalvonix.planthzwallpapers.util.AWLog;
import com.dalvonix.planthzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener{
	
	private String app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		TextView titleView = (TextView)findViewById(R.id.title);
		ImageView iconView = (ImageView)findViewById(R.id.iconView);
		TextView message = (TextView)findViewById(R.id.message);
		
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		this.findViewById(R.id.btn_ok).setOnClickListener(this);
		
		Intent it = getIntent();
		Bundle b = it.getExtras();
		
		app = b.getString("app");
		String app_version = b.getString("app_version");
		String app_icon = b.getString("app_icon");
		String title = b.getString("title");
		String description = b.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		// The icon extra is handed to DalvonixTools.readCategoryImage, and the returned bitmap is
		// shown as is.
		Bitmap bmp = DalvonixTools.readCategoryImage(this, app_icon);
		iconView.setImageBitmap(bmp);
		
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(title+"\n");
		AWLog.i(description+"\n");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_cancel:
				this.finish();
				break;
			case R.id.btn_ok:
				StringBuffer sb = new StringBuffer();
				sb.append("market://").append("details?id=").append(app);
				Uri uri = Uri.parse(sb.toString()); 
				Intent it1 = new Intent(Intent.ACTION_VIEW,uri);
				try {
					startActivity(it1); 
				} catch (ActivityNotFoundException e) {
					AWLog.i("no activity to open " + uri + "\n");
				}
				this.finish();
				break;
		}
	}
}
