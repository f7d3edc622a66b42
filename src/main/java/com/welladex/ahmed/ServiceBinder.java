/*
 * Holds the service reference for its lifetime; getService returns that same instance, not a copy
 * or proxy.
 */
package com.welladex.ahmed;

import android.os.Binder;

/**
 * The binder that a service returns from onBind; a bound client in the same process gets the
 * service from it.
 */
public class ServiceBinder<T> extends Binder {

	private final T m_service;

	public ServiceBinder(T service) {
		m_service = service;
	}

	public T getService() {
		return m_service;
	}
}
