package com.zalnomex.facecall.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A flat button: a text label with no raised frame (the framework's borderless button style).
 */
public class ButtonFlat extends Button {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }
}
