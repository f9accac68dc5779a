// A small replacement of the support library's AppCompatActivity members this app calls.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

	/** null when the window has no action bar. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		// A new wrapper on each call; AppCompat returns the same one.
		return bar == null ? null : new ActionBar(bar);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
