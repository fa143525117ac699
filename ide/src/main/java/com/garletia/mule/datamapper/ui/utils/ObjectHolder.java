package com.garletia.mule.datamapper.ui.utils;

/**
 * A value that an inner class or another thread can set and read back.
 */
public class ObjectHolder<T> {

	/**
	 * Volatile makes a value set on one thread visible to a later get on another.
	 */
	private volatile T value;

	public ObjectHolder() {
	}

	public ObjectHolder(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	public boolean notNull() {
		return value != null;
	}
}
