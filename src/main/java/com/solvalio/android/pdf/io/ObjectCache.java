/*
 * Key-to-object cache through soft references. put wraps the value, and get returns null both for
 * an unknown key and for one whose value the garbage collector has cleared.
 */
package com.solvalio.android.pdf.io;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * Caches objects made from PDF objects (fonts, font programs) by key, keeping each only while
 * memory allows.
 */
public class ObjectCache {
	private final Hashtable<Object, SoftReference<Object>> cache = new Hashtable<Object, SoftReference<Object>>();

	public Object get(Object key) {
		SoftReference<Object> ref = cache.get(key);
		return ref == null ? null : ref.get();
	}

	public void put(Object key, Object value) {
		cache.put(key, new SoftReference<Object>(value));
	}
}
