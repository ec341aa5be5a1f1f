package com.zalnomex.facecall.customViews;

import android.graphics.drawable.Drawable;

/**
 * One row of a {@link QuickAction} popup: an icon and a title. The action id is handed back to
 * the listener when the row is tapped.
 */
public class ActionItem {

    private final int mActionId;
    private final String mTitle;
    private final Drawable mIcon;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    int getActionId() {
        return mActionId;
    }

    String getTitle() {
        return mTitle;
    }

    Drawable getIcon() {
        return mIcon;
    }
}
