package com.zalnomex.facecall.imageslider.Transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the slider's page transformers. The pager's own sliding is cancelled, so each page stays
 * in place and only what {@link #onTransform(View, float)} does moves it, e.g. a flip around the
 * page's centre.
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

	/**
	 * @param view the page to change
	 * @param position the page's position relative to the current one: 0 is centred, -1 one page
	 *                 to the left, 1 one page to the right
	 */
	protected abstract void onTransform(View view, float position);

	@Override
	public void transformPage(View view, float position) {
		view.setTranslationX(-view.getWidth() * position);
		onTransform(view, position);
	}

}
