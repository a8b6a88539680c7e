/*
 * Process-wide store of JSON results keyed by integer ids. Callers take an id from allocateId, put
 * the result under it, and later check for it with contains or take it out with remove.
 */
package com.telleria.circlehome.model;

import android.util.SparseArray;

import org.json.JSONObject;

public class JsonResultCache {
	/**
	 * Guards the entries and the id counter.
	 */
	private static final Object lock = new Object();

	private static final SparseArray<JSONObject> entries = new SparseArray<JSONObject>();

	/**
	 * Starts at 0 and grows by one on each allocateId call.
	 */
	private static int nextId;

	static public boolean contains(int id) {
		synchronized (lock) {
			JSONObject v = entries.get(id);
			// A stored null counts as absent.
			return (v != null);
		}

	}

	static public void put(int id, JSONObject result) {
		synchronized (lock) {
			entries.append(id, result);
		}
	}

	static public JSONObject remove(int id) {
		synchronized (lock) {
			// Returns null when nothing is stored under the id.
			JSONObject result = entries.get(id);
			entries.delete(id);
			return result;
		}
	}

	static public int allocateId() {
		synchronized (lock) {
			return nextId++;
		}

	}

	public static void clear() {
		synchronized (lock) {
			entries.clear();;
		}

	}
}
