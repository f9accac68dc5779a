// A small replacement of the ad network lookup this app calls: no ad network is configured.
package com.cynelia.antidogbarking;

import android.app.Activity;

public final class AdNetwork {

	/** null: there is no ad provider. */
	public static AdNetwork getProvider(Activity activity) {
		return null;
	}
}
