/*
 * Base for profile slides: each reports its tab position and whether it consumed a back press.
 */
package com.zalnomex.facecall.preferences;

import android.support.v4.app.Fragment;

public abstract class ProfileSlideFragmentBase extends Fragment {
	public abstract int getSlidePosition();
	public abstract boolean OnBackPressedListener();
}
