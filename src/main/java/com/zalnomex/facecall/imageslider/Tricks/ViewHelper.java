package com.zalnomex.facecall.imageslider.Tricks;

import android.view.View;

/**
 * Static forms of the View property setters the page transformers use.
 */
public final class ViewHelper {

	private ViewHelper() {
	}

	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static void setPivotX(View view, float pivotX) {
		view.setPivotX(pivotX);
	}

	public static void setPivotY(View view, float pivotY) {
		view.setPivotY(pivotY);
	}

	public static void setRotationY(View view, float rotationY) {
		view.setRotationY(rotationY);
	}

}
