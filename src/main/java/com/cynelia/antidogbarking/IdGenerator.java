package com.cynelia.antidogbarking;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so pending intents are never merged.
 */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		// Starts at 1. After Integer.MAX_VALUE the count wraps to negative values.
		return lastId.incrementAndGet();
	}
}
