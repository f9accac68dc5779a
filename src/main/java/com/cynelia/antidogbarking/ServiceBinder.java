package com.cynelia.antidogbarking;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return. It holds its service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() yields null once the service has been collected, so each use needs a null check.
	 */
	public final WeakReference<T> serviceRef;

	ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
