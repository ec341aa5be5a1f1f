/*
 * Declares the fragment type through which a tab page's arguments can be replaced by position.
 */
package com.zalnomex.facecall.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class ProfileSlidingTabsFragmentBase extends Fragment {
	public abstract void invalidateView(int position, Bundle args);
}
