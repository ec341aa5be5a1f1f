package com.zalnomex.facecall.bitmap.util;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView of the image grid tiles, which {@link ImageWorker} loads in the background.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }
}
