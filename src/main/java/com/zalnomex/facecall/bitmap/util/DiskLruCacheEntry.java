package com.zalnomex.facecall.bitmap.util;

/*
 * Stores a phone number and its last update date
 */
public class DiskLruCacheEntry {
	public final String phone;
	public final String lastUpdate;

	/**
	 * key is stored as phone and date as lastUpdate. Neither is checked.
	 */
	public DiskLruCacheEntry(final String key, final String date) {
		this.phone = key;
		this.lastUpdate = date;
	}
}
