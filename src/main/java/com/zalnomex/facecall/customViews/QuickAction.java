package com.zalnomex.facecall.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup of action rows (icon and title, in the order they were added) shown under an anchor
 * view. A tap on a row tells the listener and then dismisses the popup.
 */
public class QuickAction extends PopupWindow {

    /**
     * Receives the tapped row: pos is its index in add order, actionId the ActionItem's id.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final LinearLayout mTrack;
    private OnActionItemClickListener mItemClickListener;

    /**
     * @param orientation LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1) for the rows
     */
    public QuickAction(Context context, int orientation) {
        super(context);
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation);
        mTrack.setBackgroundColor(Color.WHITE);
        setContentView(mTrack);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Focusable and outside-touchable, so a tap elsewhere or back closes the popup.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        final int pos = mTrack.getChildCount();
        final int actionId = action.getActionId();
        Context context = mTrack.getContext();
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);

        TextView row = new TextView(context);
        row.setText(action.getTitle());
        row.setTextColor(0xFF212121);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
        row.setCompoundDrawablePadding(padding);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null)
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                dismiss();
            }
        });
        mTrack.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Shows the popup just below the anchor, aligned with its left edge.
     */
    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
