package com.pos.sdk.utils;

import com.pos.sdk.PosLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed parameters kept as key=value pairs. {@link #flatten()} writes them as
 * "key1=value1;key2=value2" in the order they were first set, the form a service takes, and
 * {@link #unflatten(String)} reads that form back. Neither a key nor a value may hold '=' or ';'.
 */
public class PosParameters {
	private static final String TAG = "PosParameters";

	private final Map<String, String> mMap = new LinkedHashMap<String, String>();

	/**
	 * A key or value holding '=' or ';' would not read back from the flattened form, so it is
	 * refused and logged, and the pair is left as it was.
	 */
	public void set(String key, String value) {
		if (key.indexOf('=') >= 0 || key.indexOf(';') >= 0 || value.indexOf('=') >= 0
				|| value.indexOf(';') >= 0) {
			PosLog.e(TAG, "set:: '=' or ';' not allowed: " + key + "=" + value);
			return;
		}
		mMap.put(key, value);
	}

	public void set(String key, int value) {
		set(key, Integer.toString(value));
	}

	public void set(String key, boolean value) {
		set(key, Boolean.toString(value));
	}

	/**
	 * @return the value, null when the key is not set
	 */
	public String get(String key) {
		return mMap.get(key);
	}

	/**
	 * @return the value as a number, -1 when the key is not set or its value is no number
	 */
	public int getInt(String key) {
		try {
			return Integer.parseInt(mMap.get(key));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return true only when the value is "true"
	 */
	public boolean getBoolean(String key) {
		return "true".equals(mMap.get(key));
	}

	public String flatten() {
		StringBuilder flattened = new StringBuilder();
		for (Map.Entry<String, String> entry : mMap.entrySet()) {
			if (flattened.length() > 0) {
				flattened.append(';');
			}
			flattened.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return flattened.toString();
	}

	/**
	 * Replaces all pairs with those of the flattened form. Null or an empty string leaves none; a
	 * part without '=' is skipped.
	 */
	public void unflatten(String flattened) {
		mMap.clear();
		if (flattened == null) {
			return;
		}
		for (String pair : flattened.split(";")) {
			int pos = pair.indexOf('=');
			if (pos > 0) {
				mMap.put(pair.substring(0, pos), pair.substring(pos + 1));
			}
		}
	}
}
