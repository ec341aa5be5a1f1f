/*
 * Describes one image to load: its source type from the constants below, a URL or URI, a display
 * name, a disk file name and a resource id. For the HTTP type, a FaceCallContact must be attached
 * before isReadyToFetch is true. A contact without an E.164 number, or a conversion call, turns
 * the type into HTTP_PLACEHOLDER.
 */
package com.zalnomex.facecall.bitmap.util;

import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;

public class ImageInfo {
	public static final int CONTACT_PROVIDER = 0;
	public static final int CONTACT_PLACEHOLDER = 1;
	public static final int CALL_LOGS_CONTACT_PROVIDER = 2;
	public static final int CALL_LOGS_CONTACT_PLACEHOLDER = 3;
	public static final int CALL_LOGS_NUMBER = 4;
	public static final int HTTP = 5;
	public static final int HTTP_PLACEHOLDER = 6;
	public static final int WEB_SEARCH = 7;
	public static final int IMAGE_SLIDER_CONTACT_PROVIDER = 8;

	private String mphotoURI = null;
	private String mdiskFileName = null;
	private int contactType;
	public final String photoUrl;
	private String displayName;
	private int resId = 0;

	private FaceCallContact mPCContact = null;

	public ImageInfo(final int contact_type, final String photourl, final String displayName) {
		this.contactType = contact_type;
		this.photoUrl = photourl;
		this.displayName = displayName;
	}

	public ImageInfo(final int contact_type, final String photourl, final FaceCallContact fcc) {
		// fcc must be non-null, because its national mobile number becomes the display name before
		// setHTTPContact runs.
		this(contact_type,photourl,fcc.getMobileNational());
		setHTTPContact(fcc);
	}

	public final int getContactType() {
		return contactType;
	}

	public boolean isReadyToFetch() {
		// False only for the HTTP type with no contact yet; every other type is ready at once.
		return !(contactType == HTTP && mPCContact == null);
	}

	public final FaceCallContact getHTTPContact() {
		return mPCContact;
	}

	public void setHTTPContact(FaceCallContact fcc) {
		if (fcc != null) {
			// A contact lacking an E.164 number is not stored and the type falls back to
			// HTTP_PLACEHOLDER; a null contact changes nothing.
			if (fcc.getMobileE164() == null) {
				contactType = HTTP_PLACEHOLDER;
			} else {
				mPCContact = fcc;
			}
		}
	}

	public void converHttpToPlaceholderHttp() {	
		// Only an HTTP image that has a contact converts, and its display name is replaced by the
		// contact's display name.
		if(contactType == HTTP && mPCContact != null) {
			contactType = HTTP_PLACEHOLDER;
			displayName = mPCContact.getDisplayName();
		}
	}

	public String getIconKey() {
		return mPCContact == null ? null :  mPCContact.getImageKey();
	}

	public void setPhotoURI(final String photouri) {
		mphotoURI = photouri;
	}

	public String getPhotoURI() { // falls back to photoUrl when no photo URI was set
		return mphotoURI != null ? mphotoURI : this.photoUrl;
	}

	public String getdisplayName() {
		return displayName;
	}

	public void commitDiskFileName(final String filename) {
		mdiskFileName = filename;
	}

	public String getDiskFileName() {
		return mdiskFileName;
	}

	public void setResId(int id) {
		resId = id;
	}
	public int getResId() {
		return resId;
	}
}
