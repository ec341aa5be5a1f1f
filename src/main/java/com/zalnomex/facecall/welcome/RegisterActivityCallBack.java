package com.zalnomex.facecall.welcome;

import android.content.Context;

import com.zalnomex.facecall.i2conSyncAdapter.User;

/**
 * A basic callback interface that allows a Fragment to communicate
 * with the Activity it's embedded in.
 */
public interface RegisterActivityCallBack {
    /**
     * Called when this Fragment allows the embedding Activity
     * return the User instance
     */
    public User getRegisteringUser();
    /**
     * Called when this Fragment allows the embedding Activity
     * return the Application context
     */ 
    public Context getAppContext();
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
}
