package com.cynelia.antidogbarking;

public final class ObjectsUtil {

	private ObjectsUtil() {
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean areEqual(Object a, Object b) {
		return a == b || a != null && a.equals(b);
	}
}
