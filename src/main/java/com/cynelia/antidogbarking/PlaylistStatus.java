package com.cynelia.antidogbarking;

/**
 * The playlist manager's state, kept in its shared preferences under the constant's name.
 */
public enum PlaylistStatus {
	/**
	 * Values are saved by name, so renaming a constant changes what is stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING
}
