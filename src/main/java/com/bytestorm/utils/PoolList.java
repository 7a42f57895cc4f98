package com.bytestorm.utils;

import java.util.ArrayList;

/**
 * A fixed set of reusable elements: addNewChecked() takes a free one and remove() gives it back.
 * Used from several threads at once, so every call holds the pool's lock.
 */
public class PoolList<T> {
	private final ArrayList<T> free;
	private final ArrayList<T> inUse;

	public PoolList(int capacity) {
		free = new ArrayList<T>(capacity);
		inUse = new ArrayList<T>(capacity);
	}

	public synchronized void addPoolElement(T element) {
		free.add(element);
	}

	/**
	 * Returns a free element, now in use, or null when all of them are in use.
	 */
	public synchronized T addNewChecked() {
		if (free.isEmpty()) {
			return null;
		}
		T element = free.remove(free.size() - 1);
		inUse.add(element);
		return element;
	}

	/**
	 * Puts an element in use back into the pool; returns false for one that is not in use.
	 */
	public synchronized boolean remove(T element) {
		if (!inUse.remove(element)) {
			return false;
		}
		free.add(element);
		return true;
	}
}
