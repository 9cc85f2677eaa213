/*
 * Shows a dialog-style prompt built from the launching intent's extras (title, description, icon)
 * and, on OK, opens the market details page for the package named in the app extra; both buttons
 * close the screen.
 */
package com.dalvonix.hzwallpapers3d;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.hzwallpapers3d.util.AWLog;
import com.dalvonix.hzwallpapers3d.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {

	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉dialog的标题
		setContentView(R.layout.alertview);

		TextView title = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		Intent intent = getIntent();
		// The intent must carry extras; app is kept for onClick and app_version is only logged.
		Bundle bl = intent.getExtras();
		app = bl.getString("app");
		String app_version = bl.getString("app_version");
		String app_icon = bl.getString("app_icon");
		String tl = bl.getString("title");
		String description = bl.getString("description");

		title.setText(tl);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));

		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(tl + "\n");
		AWLog.i(description + "\n");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The uri targets whatever store app handles market: links, with app as the package
			// id.
			StringBuffer sb = new StringBuffer("market://details?id=");
			sb.append(app);
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri + "\n");
			}
			finish();
			break;

		case R.id.btn_cancel:
			finish();
			break;
		}
	}
}
