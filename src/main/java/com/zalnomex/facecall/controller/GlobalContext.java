package com.zalnomex.facecall.controller;

import android.app.Application;

import com.zalnomex.facecall.model.PhotoContactManager;

/*
 * GlobalContext holds the PhotoContactManager instance
 * It's loaded on application startup
 */
public class GlobalContext extends Application {	
	/**
	 * This stays null until setManager is called. Android creates one Application per process, so
	 * every component sees the same manager.
	 */
	private PhotoContactManager manager;

	/**
	 * Return manager
	 * @return the PhotoContactManager in use
	 */
	public PhotoContactManager getManager() {
		return manager;
	}

	/**
	 * Set the manager
	 * @param manager, the PhotoContactManager to use
	 */
	public void setManager(PhotoContactManager manager) {
		this.manager = manager;
	}

}
