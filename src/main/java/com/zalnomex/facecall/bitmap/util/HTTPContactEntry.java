/*
 * Holds fixed contact fields plus a mutable contact type that defaults to 0; the second
 * constructor builds an entry that has no contact data, only a type.
 */
package com.zalnomex.facecall.bitmap.util;

import com.zalnomex.facecall.model.FCCDataCache;

/*
 * Stores the contact's id, lookup_key, display name, photo URI and cached FaceCall data
 */
public class HTTPContactEntry {
	public final long id;
	public final String lookup_key;
	public final String displayName;
	public final String photoURI;
	private int contactType = 0;
	private final FCCDataCache fccDataCache;

	public HTTPContactEntry(long id, String lookup_key, String displayName, String photoUri,
			FCCDataCache fccDataCache) {
		super();
		this.id = id;
		this.lookup_key = lookup_key;
		this.displayName = displayName;
		this.photoURI = photoUri;		
		this.fccDataCache = fccDataCache;
	}
	public HTTPContactEntry(final int contactType) {
		// Sets id to 0 and every reference field, including the cache, to null, so getFCCData
		// returns null for such entries.
		this(0,null,null,null,null);
		this.contactType = contactType;
	}
	
	public int getContactType() {
		return contactType;
	}
	public FCCDataCache getFCCData() {
		return fccDataCache;
	}
	public void setContactType(int type) {
		this.contactType = type;
	}



}
