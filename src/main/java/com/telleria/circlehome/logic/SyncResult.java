/*
 * Collects the outcome of a sync: any exceptions raised plus named result values, which
 * ComponentHost passes to its components.
 */
package com.telleria.circlehome.logic;

import app.wifi.LogUtil;
import app.wifi.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SyncResult {
    private static final String TAG = "com.telleria.circlehome.logic.f";

	private List<Exception> exceptions = new ArrayList<>();
	private Map<String, Object> results = new HashMap<>();
	
	public void addException(Exception e) {
		LogUtil.debug(TAG, "addException");
		exceptions.add(e);
	}
	
	/**
	 * True once any exception has been added, even a null one.
	 */
	public boolean hasExceptions() {
		return !exceptions.isEmpty();
	}

	public void addResult(String id, Object value) {
		
		// Blank ids and null values are dropped with a warning instead of being stored; a repeated
		// id overwrites the earlier value.
		if (!TextUtil.isNonBlank(id)) {
			LogUtil.warn(TAG, "addResult null key");
			return;
		}
		if (value == null) {
			LogUtil.warn(TAG, "addResult null value");
			return;
		}
		LogUtil.debug(TAG, String.format(Locale.ENGLISH, "addException {%s, %s}", id, value.toString()));
		results.put(id, value);
	}
	
	@Override
	public String toString() {
		StringBuilder strBuff = new StringBuilder();
		// Entries are appended with no separator between them, and results follow HashMap
		// iteration order, which is unspecified.
		for (Exception e : exceptions) {
			strBuff.append("exception: ");
			strBuff.append(e == null ? null : e.getMessage());
		}
		
		for (String k : results.keySet()) {
			strBuff.append("result: ");
			strBuff.append(k);
			strBuff.append(", ");
			strBuff.append(results.get(k));
		}
		return strBuff.toString();
	}
}
