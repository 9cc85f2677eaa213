// Stand-in for the AdWhirl ad SDK, which is not rebuilt here: a plain placeholder banner
// in place of the ads, and only what the apps call.
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdWhirlLayout extends RelativeLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	/**
	 * Ignores keyAdWhirl, which AdWhirl uses to fetch the app's ad configuration.
	 */
	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		TextView banner = new TextView(context);
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0x44, 0x55, 0x66));
		banner.setGravity(Gravity.CENTER);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
