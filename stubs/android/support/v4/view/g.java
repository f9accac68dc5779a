// A small replacement of the support library's menu item helper this app calls (short names as the app calls them).
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

	/** Starts the refresh animation: a spinning progress wheel in place of the item. */
	public static void b(MenuItem item) {
		item.setActionView(new ProgressBar(ActivityThread.currentApplication(), null,
				android.R.attr.progressBarStyleSmall));
	}

	/** Stops the refresh animation. */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
