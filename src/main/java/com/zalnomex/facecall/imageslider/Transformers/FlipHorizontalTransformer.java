/*
 * Flips pages around their vertical centre line, hiding each page once it has turned past edge-on.
 */
package com.zalnomex.facecall.imageslider.Transformers;

import android.view.View;

import com.zalnomex.facecall.imageslider.Tricks.ViewHelper;

public class FlipHorizontalTransformer extends BaseTransformer {

	@Override

	protected void onTransform(View view, float position) {

		// Position -1..1 maps to -180..180 degrees. For example, 0.25 gives 45 degrees.
		final float rotation = 180f * position;

		// Past ±90 degrees the page faces away, so it is hidden. For example, position 0.6 gives
		// 108 degrees and alpha 0.
		ViewHelper.setAlpha(view, rotation > 90f || rotation < -90f ? 0 : 1);

		ViewHelper.setPivotY(view, view.getHeight() * 0.5f);

		ViewHelper.setPivotX(view, view.getWidth() * 0.5f);

		ViewHelper.setRotationY(view, rotation);

	}

}
