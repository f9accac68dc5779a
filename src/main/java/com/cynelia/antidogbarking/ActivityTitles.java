package com.cynelia.antidogbarking;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, as the manifest labels them.
 */
public final class ActivityTitles {

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private ActivityTitles() {
	}

	/**
	 * The label of the activity at that index of activity_000_classes. An index out of range or
	 * an activity the manifest lacks gives the app's label.
	 */
	public static String getTitle(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			// The manifest names each activity by its full class name, so the package is put in
			// front of the relative name from the array.
			ComponentName component = new ComponentName(context,
					context.getPackageName() + "." + classes[index]);
			try {
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's label
			}
		}
		// Also the answer when the index is negative or the array is empty.
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
