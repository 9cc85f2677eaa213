/*
 * Shows a dialog-style screen without a title bar that describes another app, using intent extras,
 * and on OK opens that app's store details page. onCreate reads the extras "app", "app_version",
 * "app_icon", "title" and "description". It keeps only the package name in a field, because
 * onClick later builds the store URI from it. Cancel just finishes the activity. OK tries to open
 * the store page and finishes whether or not that worked.
 */
package com.dalvonix.abstracthzwallpapers;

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

import com.dalvonix.abstracthzwallpapers.util.AWLog;
import com.dalvonix.abstracthzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener{

	private String app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The window feature must be requested before setContentView, because Android refuses
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//去掉标题栏
		setContentView(R.layout.alertview);
		TextView title = (TextView)findViewById(R.id.title); 
		ImageView iconView = (ImageView) findViewById(R.id.iconView); 
		TextView message = (TextView)findViewById(R.id.message); 
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		//初始化控件
		Bundle bundle = getIntent().getExtras();
		app = bundle.getString("app");//app:包名
		String app_version = bundle.getString("app_version");//版本
		String app_icon = bundle.getString("app_icon");//icon
		String _title = bundle.getString("title");//标题
		String description = bundle.getString("description");//描述                  
		//获取参数
		title.setText(_title);
		message.setText(description);
		// The app_icon extra is handed to DalvonixTools.readCategoryImage, and the bitmap it
		// returns fills the icon view.
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(_title+"\n");
		AWLog.i(description+"\n");
	}

	@Override
	public void onClick(View view) {
	    switch (view.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			// The store URI is the fixed details prefix followed by the package name saved in
			// onCreate; for example, app "com.example.x" ends in "id=com.example.x".
			StringBuffer sb=new StringBuffer("market://details?id=");
	        sb.append(app);
	        Uri uri=Uri.parse(sb.toString());//market
	        Intent it=new Intent(android.content.Intent.ACTION_VIEW,uri);	        
	        // If no installed activity handles the URI, the exception is only logged, and finish
	        // below still closes the screen.
	        try {
	            startActivity(it);//启动android market
	        } catch (ActivityNotFoundException e) {
	            AWLog.i("no activity to open " + uri + "\n");
	        }
	        finish();
			break;
		default:
			break;
		}
	}

}
