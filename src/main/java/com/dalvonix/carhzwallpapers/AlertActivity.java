/*
 * Shows a screen without a title bar, built from the launching intent's extras: a title, a
 * description and an icon for another app. Cancel only closes it. OK opens a market details URI
 * for that app's package and then closes, even when no activity can handle the link. onCreate
 * stores the package name that onClick later reads.
 */
package com.dalvonix.carhzwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.carhzwallpapers.util.AWLog;
import com.dalvonix.carhzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements View.OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because once content is added the window's features can
		// no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.alertview);

		TextView title = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// getExtras returns null when the intent carries no extras, so the reads below depend on
		// the launcher supplying them.
		Bundle b = getIntent().getExtras();

		app = b.getString("app");
		String app_version = b.getString("app_version");
		String app_icon = b.getString("app_icon");
		String p_title = b.getString("title");
		String p_message = b.getString("description");

		title.setText(p_title);
		message.setText(p_message);
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));

		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(p_title + "\n");
		AWLog.i(p_message + "\n");
	}

	private String app;

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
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
		default:
			break;
		}
	}

}
