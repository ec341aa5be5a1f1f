package com.zalnomex.facecall.welcome;

import com.zalnomex.facecall.i2conSyncAdapter.User;

/**
 * This interface used to notify each fragment on which position the view pager is stand to.
 * Each fragment is responsible for updating its part of the user data into the User object.
 */
public interface SaveUserData {

    /**
     * Called when the view pager switches between the fragments.
     * @param toPosition the new position to which the view pager goes.
     * @param user the updatable user object which goes between all the fragments.
     */
    void onSlideSwitched(int toPosition, User user);
}
