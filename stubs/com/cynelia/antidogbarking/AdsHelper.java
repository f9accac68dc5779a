// A small replacement of the ad loading this app calls: no ad network is configured, so no ad is shown.
package com.cynelia.antidogbarking;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdsHelper {

	/** There is no ad to load: the ad layout stays gone. */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout != null) layout.setVisibility(View.GONE);
	}

	/** Nothing is loaded, so there is nothing to reset. */
	public static void reset() {
	}
}
