/*
 * Inflates the popup layout at full width and content height, then wires three click paths. The
 * two mode rows share mItemClickListener, which maps the tapped row to 0 or 1, dismisses and
 * reports the mode. A tap elsewhere on the content only dismisses. Every dismissal, however
 * caused, reaches onPopWindowDimiss through the dismiss listener. updateArmModeUI is called
 * separately to mark the current mode.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;

/**
 * Popup with the two arm modes, 0 home and 1 away, the current one highlighted. A tapped mode is
 * reported through ArmModeChangeListener after the popup closes.
 */
public class ArmModePopWindow extends PopupWindow {

    private static final String TAG = ArmModePopWindow.class.getSimpleName();

    private final View mHomeView;
    private final View mAwayView;

    private ArmModeChangeListener mListener = null;

    public static interface ArmModeChangeListener {
        public void onArmModeChange(int armMode);

        public void onPopWindowDimiss(PopupWindow popupWindow);
    }

    public ArmModePopWindow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.layout_arm_mode_popup, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View contentView = getContentView();
        // A tap on the content outside the rows dismisses the popup.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mHomeView = contentView.findViewById(R.id.arm_mode_home);
        mAwayView = contentView.findViewById(R.id.arm_mode_away);
        // mItemClickListener is a field initializer, so it is already set when the constructor
        // body runs, even though it is declared below.
        mHomeView.setOnClickListener(mItemClickListener);
        mAwayView.setOnClickListener(mItemClickListener);

        // This fires for each way the popup closes, including a mode tap, so a listener can get
        // onPopWindowDimiss as well as onArmModeChange.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // The listener is read when the event occurs, so setArmModeChangedListener may be
                // called after construction; with none set, events are dropped.
                if (mListener != null) {
                    mListener.onPopWindowDimiss(ArmModePopWindow.this);
                }
            }
        });
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the away row maps to 0.
            int armMode = (v == mAwayView) ? 1 : 0;
            SLog.i(TAG, "arm mode picked " + armMode);
            dismiss();
            if (mListener != null) {
                mListener.onArmModeChange(armMode);
            }
        }
    };

    public void setArmModeChangedListener(ArmModeChangeListener listener) {
        mListener = listener;
    }

    /**
     * Highlights the row of the mode; any other value highlights none.
     */
    public void updateArmModeUI(int armMode) {
        mHomeView.setBackgroundColor(armMode == 0 ? Color.LTGRAY : Color.WHITE);
        mAwayView.setBackgroundColor(armMode == 1 ? Color.LTGRAY : Color.WHITE);
    }
}
