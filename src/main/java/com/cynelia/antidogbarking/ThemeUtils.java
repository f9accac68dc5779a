package com.cynelia.antidogbarking;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour the theme gives the attribute, or -1 (no colour, as the callers read it) when
	 * the theme lacks it.
	 */
	public static int resolveColor(Context context, int attr) {
		// -1 is also opaque white, so a white theme colour reads as missing too.
		return themeColor(context, attr, -1);
	}

	/**
	 * The resource the theme's attribute refers to, or 0 when the theme lacks it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With references left unresolved, a reference returns its id in data. Other values give
		// the id they came from.
		if (!context.getTheme().resolveAttribute(attr, value, false))
			return 0;
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
	}

	public static Context themedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getTextColor(Context context) {
		return themeColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getSecondaryTextColor(Context context, int fallback) {
		return themeColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int themeColor(Context context, int attr, int fallback) {
		// Recycled in finally because the array goes back to a shared pool and must not be read
		// afterwards.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
