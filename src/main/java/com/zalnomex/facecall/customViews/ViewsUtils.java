package com.zalnomex.facecall.customViews;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

/**
 * Used to manage all the classes related to custom views of the app
 * This class provides methods to convert dp to px and to get the relative
 * coordinates (left and top) of the specified view
 */
public class ViewsUtils {
	/**
	 * Converts dips to pixels 
	 * @param dp, dips to convert to pixels
	 * @param r, can be context.getResources()
	 * @return the value in pixels
	 */
	public static int dpToPx(float dp, Resources r) {
	    float px = TypedValue.applyDimension(
	        TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	    // The cast truncates toward zero, e.g. 1.5 dp at density 1.5 gives 2.25 px, returned as 2.
	    return (int) px;
	}
	
	
	/**
	 * Get the top relative position of a view respect to the root view with id android.R.id.content
	 * @param myView, must be the view for which are calculated the relative coordinates
	 * @return the top relative coordinate of a view in pixels
	 */
	public static int getRelativeTop(View myView) {
	    // Recursion stops only at the android.R.id.content view, so myView must be inside it.
	    // Otherwise the walk reaches a parent that is null or not a View.
	    if (myView.getId() == android.R.id.content)
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	}
	/**
	 * Get the left relative position of a view respect to the root view with id android.R.id.content
	 * @param myView, must be the view for which are calculated the relative coordinates
	 * @return the left relative coordinate of a view in pixels
	 */
	public static int getRelativeLeft(View myView) {
	    // This is the same walk as getRelativeTop, summing left offsets, e.g. lefts 10 and 20
	    // along the chain give 30.
	    if (myView.getId() == android.R.id.content)
	        return myView.getLeft();
	    else
	        return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}
	
}
