/*
 * Shows a title-less alert screen filled from intent extras: a title, a description and an icon
 * loaded through DalvonixTools, and it logs each extra. Cancel only closes the screen. OK opens a
 * market details link for the package name that onCreate stored in the app field, then closes the
 * screen whether or not any activity could open the link.
 */
package com.dalvonix.animehzwallpapers;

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

import com.dalvonix.animehzwallpapers.util.AWLog;
import com.dalvonix.animehzwallpapers.util.DalvonixTools;

public class AlertActivity extends Activity implements OnClickListener {
	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws at
		// runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.alertview);

		TextView titleTV = (TextView) this.findViewById(R.id.title);
		ImageView iconIV = (ImageView) findViewById(R.id.iconView);
		TextView messageTV = (TextView) this.findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// The launching intent must carry extras, since getExtras is dereferenced without a check.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String title = extras.getString("title");
		String description = extras.getString("description");
		titleTV.setText(title);
		messageTV.setText(description);
		iconIV.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));

		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(title + "\n");
		AWLog.i(description + "\n");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			this.finish();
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
			this.finish();
			break;
		default:
			break;
		}
	}

}
