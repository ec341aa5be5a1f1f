package com.zalnomex.facecall.controller;

import android.database.Cursor;

/*
 * Manager of onFastDialResult response
 * Callback to be invoked when fast dial results are available.
 */
public interface FastDialResolverCallBack {
		/**
		 * The column index array tells the implementer where each field sits in data.
		 */
		public void onFastDialResult(String lookup, Cursor data, int[] contactContentColumns);
}
