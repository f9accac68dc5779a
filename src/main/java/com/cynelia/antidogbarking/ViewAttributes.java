package com.cynelia.antidogbarking;

/**
 * Attribute lists of the app's custom views, in the order each view reads them (aapt's
 * R.styleable sorts them by id instead).
 */
public final class ViewAttributes {

	private ViewAttributes() {
	}

	public static final class Styleable {

		private Styleable() {
		}

		/**
		 * 0 matchDimension (flags: width 1, height 2), 1 capHeightRatio, 2 capAncestor,
		 * 3 capWidthRatio.
		 */
		public static final int[] AspectRatioImageView = {
				R.attr.matchDimension,
				R.attr.capHeightRatio,
				R.attr.capAncestor,
				R.attr.capWidthRatio
		};
	}
}
