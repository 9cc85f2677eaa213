/*
 * Shows a dialog-like screen with cancel and ok buttons, filled from the title, description and
 * icon extras of the intent that started it. Cancel just closes it. Ok opens the market details
 * page for the package named in the app extra and then closes, whether or not any store app could
 * take the link.
 */
package com.dalvonix.basketballwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;

/**
 * 消息提示的Activity界面，由AlertReceiver启动来做显示
 *
 */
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
		// This has to run before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.iconView);
		message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		Intent intent = getIntent();
		// getExtras is used without a check, so the launching intent has to carry a bundle.
		Bundle data = intent.getExtras();
		app = data.getString("app");
		app_version = data.getString("app_version");
		app_icon = data.getString("app_icon");
		title = data.getString("title");
		description = data.getString("description");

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
			StringBuffer buff = new StringBuffer("market://details?id=");
			buff.append(app);
			Uri uri = Uri.parse(buff.toString());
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
