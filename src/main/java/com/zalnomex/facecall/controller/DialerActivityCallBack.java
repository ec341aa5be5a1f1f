/*
 * The callbacks a dialer screen needs from its host: reacting to a gesture, opening a drawer, and
 * returning the PhotoContactManager.
 */
package com.zalnomex.facecall.controller;

import com.zalnomex.facecall.model.PhotoContactManager;

public interface DialerActivityCallBack {
	void onDetectGesture();
	void openCLDrawer();
	/*
	 * return photoContactManager object
	 */
	PhotoContactManager getPhotoContactManager();
}
