// A small replacement of the support library's ActivityCompat members this app calls.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}

	/** Before Android 6 permissions are granted at install, so there is nothing to ask. */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Below 23 no result callback follows, unlike the support library, which reports results.
		if (Build.VERSION.SDK_INT >= 23) activity.requestPermissions(permissions, requestCode);
	}
}
