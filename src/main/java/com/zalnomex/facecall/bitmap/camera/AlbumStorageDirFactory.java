/*
 * Contract for an album directory: create it by name, create image files inside, then close it.
 */
package com.zalnomex.facecall.bitmap.camera;

import java.io.File;
import java.io.IOException;

public abstract class AlbumStorageDirFactory {
	public abstract boolean createAlbumDir(final String albumName);
	public abstract File createImageFile() throws IOException;
	public abstract void closeAlbumDir();
}
