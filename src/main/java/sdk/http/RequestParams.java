package sdk.http;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 参数类
 * 
 */
public class RequestParams {

	/**
	 * These are parallel lists of equal length: keys.get(i) pairs with values.get(i). Duplicate
	 * keys are allowed, since put always appends.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();

	/**
	 * Returns the index of the specified key in the keys, -1 if not found.
	 * 
	 * @param key
	 *            the key to search for
	 * @return the index of the specified key in the keys, -1 if not found
	 */
	private int indexOfKey(String key) {
		// When a key was added more than once, this returns the first match.
		return keys.contains(key) ? keys.indexOf(key) : -1;
	}

	/**
	 * Adds a key/value string pair to the request.
	 * 
	 * @param key
	 *            the key name for the new param
	 * @param value
	 *            the value string for the new param
	 */
	public void put(String key, String value) {
		// A null or empty key or value is dropped silently, so the pair never reaches the request.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			keys.add(key);
			values.add(value);
		}
	}

	/**
	 * 
	 * 根据指定的关键字 移除相应的值
	 */
	public void remove(String key) {
		// Removes only the first pair with this key.
		int idx = keys.indexOf(key);
		if (idx >= 0) {
			keys.remove(idx);
			values.remove(idx);
		}
	}

	/**
	 * Adds a key/value integer pair to the request.
	 * 
	 * @param key
	 *            the key name for the new param
	 * @param value
	 *            the value integer for the new param
	 */
	public void put(String key, int value) {
		if (!TextUtils.isEmpty(key)) {
			keys.add(key);
			values.add(String.valueOf(value));
		}
	}

	/**
	 * 根据位置 获取指定值
	 */
	public String getValueAt(int i) {
		return i < 0 || i >= size() ? null : values.get(i);
	}

	/**
	 * 获取参数的个数
	 */
	public int size() {
		return keys.size();
	}

	/**
	 * Adds a key/value long pair to the request.
	 * 
	 * @param key
	 *            the key name for the new param
	 * @param value
	 *            the value long for the new param
	 */
	public void put(String key, long value) {
		if (!TextUtils.isEmpty(key)) {
			keys.add(key);
			values.add(String.valueOf(value));
		}
	}

	/**
	 * Adds a key/value double pair to the request.
	 * 
	 * @param key
	 *            the key name for the new param
	 * @param value
	 *            the value double for the new param
	 */
	public void put(String key, double value) {
		if (!TextUtils.isEmpty(key)) {
			keys.add(key);
			values.add(String.valueOf(value));
		}
	}

	public String getKeyAt(int i) {
		// An out-of-range index gives "" rather than null, and put then ignores it.
		return i < 0 || i >= size() ? "" : keys.get(i);
	}

	public String getValue(String key) {
		int i = indexOfKey(key);

		return i < 0 || i >= size() ? null : values.get(i);
	}

	/**
	 * addAll
	 */
	public void putAll(RequestParams requestParams) {
		for (int i = 0; i < requestParams.size(); i++) {
			// Copies pairs in order; duplicate keys are appended, not merged.
			this.put(requestParams.getKeyAt(i), requestParams.getValueAt(i));
		}
	}

	public void clear() {
		keys.clear();
		values.clear();
	}
}
