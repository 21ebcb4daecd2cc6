/*
 * A banner that slides in from the top to show one connection or pairing message at a time, using
 * either the red panel (title plus optional content line) or the gray panel (one text line). Each
 * public state method first cancels any pending hide, then redraws and animates only when the
 * tracked status differs from the new one, and records the new status either way. hide() slides
 * the banner out and posts setInvisibleTask to set it GONE after the configured slide-out
 * duration; any state call made before then cancels that task. toGeneral() only resets the status,
 * so the next state call always redraws.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.data.QuasavoData;

public class ConnectivityUI extends LinearLayout {

    private static final String TAG = ConnectivityUI.class.getSimpleName();

    private Context mContext;

    /**
     * In the layout editor preview nothing is inflated and mContext stays null.
     */
    public ConnectivityUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as root attaches the inflated children directly to this LinearLayout, which
        // is what lets the later findViewById calls on this view find them.
        inflater.inflate(R.layout.layout_connectivity_ui, this);
        View closeBtn = findViewById(R.id.connectivity_close);
        closeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides at once with no animation and leaves mErrorStatus unchanged, so a later
                // call with the same status skips the redraw and the banner stays hidden.
                setVisibility(GONE);
            }
        });
    }

    /**
     * Shows only the panel whose id equals showId and hides the other, then makes the whole banner
     * visible. For example, showId = connectivity_ui_gray gives red GONE and gray VISIBLE. The
     * null checks let a layout lacking either panel still work.
     */
    private void initErrorUI(int showId) {
        View ui = findViewById(R.id.connectivity_ui_red);
        if (ui != null) {
            ui.setVisibility(R.id.connectivity_ui_red == showId ? VISIBLE : GONE);
        }
        ui = findViewById(R.id.connectivity_ui_gray);
        if (ui != null) {
            ui.setVisibility(R.id.connectivity_ui_gray == showId ? VISIBLE : GONE);
        }
        setVisibility(VISIBLE);
    }

    public void noConnectivity() {
        // Cancels a slide-out posted by hide(), so that task cannot set the banner GONE just after
        // it is shown again.
        removeCallbacks(setInvisibleTask);
        if (mErrorStatus != ErrorStatus.NO_CONNECTIVITY) {
            SLog.d(TAG, "No connectivity");
            initErrorUI(R.id.connectivity_ui_red);
            TextView title = (TextView) findViewById(R.id.connectivity_title);
            title.setText(R.string.connectivity_network_not_available);
            // This message has only a title, so the content line left over from quasavoOffline or
            // noQuasavoPaired is hidden.
            findViewById(R.id.connectivity_content).setVisibility(GONE);
            Animation show = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
            startAnimation(show);
        }
        mErrorStatus = ErrorStatus.NO_CONNECTIVITY;
    }

    public void quasavoOffline() {
        removeCallbacks(setInvisibleTask);
        if (mErrorStatus != ErrorStatus.QUASAVO_NOT_CONNECTED) {
            SLog.d(TAG, "Quasavo is offline");
            initErrorUI(R.id.connectivity_ui_red);
            TextView title = (TextView) findViewById(R.id.connectivity_title);
            title.setText(R.string.connectivity_quasavo_not_connected_title);
            TextView txt = (TextView) findViewById(R.id.connectivity_content);
            txt.setText(R.string.connectivity_quasavo_not_connected_content);
            txt.setVisibility(VISIBLE);
            Animation show = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
            startAnimation(show);
        }
        mErrorStatus = ErrorStatus.QUASAVO_NOT_CONNECTED;
    }

    public void connectToQuasavo(String quasavoId) {
        removeCallbacks(setInvisibleTask);
        QuasavoManager quasavoManager = QuasavoManager.getInstance(mContext);
        QuasavoData data = quasavoManager.getQuasavoData(quasavoId);
        String name = "Quasavo";
        if (data != null) {
            name = data.getQuasavoName();
        }
        // The text is refreshed on every call, even when the status does not change, so a
        // different quasavoId's name replaces the old one. With no QuasavoData the name is "Quasavo".
        String txt = getResources().getString(R.string.connectivity_quasavo_connecting) + name;
        // The gray panel itself is the TextView that carries the connecting text.
        TextView content = (TextView) findViewById(R.id.connectivity_ui_gray);
        content.setText(txt);
        if (mErrorStatus != ErrorStatus.QUASAVO_CONNECTING) {
            SLog.d(TAG, "Connecting to quasavo");
            initErrorUI(R.id.connectivity_ui_gray);
            Animation show = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
            startAnimation(show);
        }
        mErrorStatus = ErrorStatus.QUASAVO_CONNECTING;
    }

    public void failedToGetPairedQuasavo() {
        removeCallbacks(setInvisibleTask);
        if (mErrorStatus != ErrorStatus.FAILED_GET_PAIRED_QUASAVO) {
            SLog.d(TAG, "Get paired quasavo failed");
            initErrorUI(R.id.connectivity_ui_red);
            TextView title = (TextView) findViewById(R.id.connectivity_title);
            title.setText(R.string.service_unavailable);
            // As in noConnectivity, the content line from an earlier message is hidden.
            findViewById(R.id.connectivity_content).setVisibility(GONE);

            Animation show = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
            startAnimation(show);
        }
        mErrorStatus = ErrorStatus.FAILED_GET_PAIRED_QUASAVO;
    }

    public void noQuasavoPaired() {
        removeCallbacks(setInvisibleTask);
        if (mErrorStatus != ErrorStatus.NO_QUASAVO_PARIED) {
            SLog.d(TAG, "No quasavo !");
            initErrorUI(R.id.connectivity_ui_red);
            TextView title = (TextView) findViewById(R.id.connectivity_title);
            title.setText(R.string.connectivity_quasavo_no_paired_quasavo);
            TextView txt = (TextView) findViewById(R.id.connectivity_content);
            txt.setText(R.string.connectivity_quasavo_not_paired_senri_content);
            txt.setVisibility(VISIBLE);

            Animation show = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
            startAnimation(show);
        }
        mErrorStatus = ErrorStatus.NO_QUASAVO_PARIED;
    }

    public void hide() {
        SLog.d(TAG, "Hide , visibility = " + getVisibility());
        // The slide-out and the delayed GONE run only for a visible banner. The delay equals the
        // slide-out duration resource, so the view disappears as the animation ends. mErrorStatus
        // is not reset here.
        if (getVisibility() == VISIBLE) {
            Animation show = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_top);
            startAnimation(show);
            postDelayed(setInvisibleTask,
                    mContext.getResources().getInteger(R.integer.anim_slide_out_duration));
        }
    }

    /**
     * Returns the enum constant's name, for example "QUASAVO_CONNECTING".
     */
    public String getStatus() {
        return mErrorStatus.name();
    }

    public void toGeneral() {
        // Non-UI operation ,do the content-filling work when UI shown.
        mErrorStatus = ErrorStatus.GENERAL;
    }

    /**
     * The same instance is posted by hide() and removed by each state method, because
     * removeCallbacks matches by reference.
     */
    private Runnable setInvisibleTask = new Runnable() {

        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    /**
     * Starts at GENERAL, so the first call to any state method draws and animates.
     */
    private ErrorStatus mErrorStatus = ErrorStatus.GENERAL;

    /**
     * GENERAL means no message is recorded, and each other constant is set by exactly one public
     * state method.
     */
    private static enum ErrorStatus {
        GENERAL,
        NO_CONNECTIVITY,
        QUASAVO_CONNECTING,
        QUASAVO_NOT_CONNECTED,
        NO_QUASAVO_PARIED,
        FAILED_GET_PAIRED_QUASAVO,
    }
}
