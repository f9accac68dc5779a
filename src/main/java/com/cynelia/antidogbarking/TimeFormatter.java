package com.cynelia.antidogbarking;

import java.util.Locale;

/**
 * Formats playback times as the player bar shows them.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * m:ss, or h:mm:ss from an hour up; for example 75000 ms gives "1:15". Negative times read as
	 * 0:00.
	 */
	public static String format(long ms) {
		// Rounds down to whole seconds, so 1999 ms shows "0:01". 3725000 ms gives "1:02:05".
		long seconds = Math.max(ms, 0) / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
