package com.cynelia.antidogbarking;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every delay ms while running. The caller posts runnable and sets running to
 * start, and removes it and clears running to stop.
 */
public final class ProgressBlinker {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long delay = 500;
	final Runnable runnable;
	boolean running;

	ProgressBlinker(final Runnable step) {
		runnable = new Runnable() {

			@Override
			public final void run() {
				step.run();
				// This is checked after the step, so a step that clears running ends the blinking
				// without another post. Steps are 500 ms apart.
				if (running)
					handler.postDelayed(this, delay);
			}
		};
	}
}
