package com.P.Squaremusic.sansinternet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: a bound caller in the same process reads the service
 * from serviceReference.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(final T service) {
		this.serviceReference = new WeakReference<T>(service);
	}
}
