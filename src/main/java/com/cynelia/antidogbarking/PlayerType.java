package com.cynelia.antidogbarking;

/**
 * How the player reaches its tracks. The screen passes STREAM to the service as 0.
 */
public enum PlayerType {
	/**
	 * Its ordinal is 0, the value the screen passes. A constant added before it would change that.
	 */
	STREAM
}
