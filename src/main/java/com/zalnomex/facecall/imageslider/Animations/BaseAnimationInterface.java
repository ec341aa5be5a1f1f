/*
 * Callbacks a slider animation implements to act on the leaving item's view and the entering
 * item's view, both when preparing and when it disappears or appears.
 */
package com.zalnomex.facecall.imageslider.Animations;

import android.view.View;

public interface BaseAnimationInterface {
	public void onPrepareCurrentItemLeaveScreen(View current);
	public void onPrepareNextItemShowInScreen(View next);
	public void onCurrentItemDisappear(View current);
	public void onNextItemAppear(View next);
}
