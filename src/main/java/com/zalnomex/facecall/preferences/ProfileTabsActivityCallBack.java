package com.zalnomex.facecall.preferences;

import android.os.Bundle;

/**
 * A basic callback interface that allows a Fragment to communicate
 * with the Activity it's embedded in.
 */
public interface ProfileTabsActivityCallBack {
    /**
     * Called when this Fragment allows the embedding Activity to
     * browse in storage system for a profile image
     */
    public void browsePicture();
    /**
     * Called when this Fragment allows the embedding Activity to
     * take a profile picture
     */
    public void photographPicture();
    /**
     * Called when this Fragment passes updated tab data (tab position and
     * a key/value pair) to the embedding Activity
     */
    public void updateTabData(int position, String key, String value);
    /**
     * Returns the updated profile data if the picture was changed, otherwise null
     */
    public Bundle isPictureChanged();
}
