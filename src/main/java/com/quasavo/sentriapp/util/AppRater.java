/*
 * Gates the rating dialog on two stored values: setFirstLaunchTime writes the start time once,
 * shouldShow reads it together with the opt-out flag, and both dialog buttons set that flag
 * through neverAgain. show() is the only entry point that displays anything, and it returns
 * quietly when the prompt is not due. The first-launch time must be recorded before show() can
 * ever prompt, because shouldShow treats a missing time as not due. resetDefault removes both
 * values, so the countdown starts over from the next setFirstLaunchTime.
 */
package com.quasavo.sentriapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.sentriapp.R;

/**
 * Asks the user to rate the app in the store. The prompt waits until DAYS_UNTIL_PROMPT days after
 * the first launch and stops for good once the user rates or declines; closing it otherwise asks
 * again next time. Kept in its own preferences file, which sign-out resets.
 */
public class AppRater {
    private static final String TAG = AppRater.class.getSimpleName();

    private static final String PREFS_NAME = "app_rater";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
    private static final long DAYS_UNTIL_PROMPT = 3;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public AppRater(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call is kept.
     */
    public void setFirstLaunchTime(long time) {
        // The contains check keeps the earliest time, so later launches do not push the prompt
        // back. After resetDefault the key is gone and the next call records a fresh start.
        if (!mPrefs.contains(KEY_FIRST_LAUNCH)) {
            mPrefs.edit().putLong(KEY_FIRST_LAUNCH, time).apply();
        }
    }

    public void resetDefault() {
        // Clearing drops the first-launch time as well as the opt-out flag. Until
        // setFirstLaunchTime runs again, shouldShow reads 0 and returns false.
        mPrefs.edit().clear().apply();
    }

    private boolean shouldShow() {
        if (mPrefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) return false;
        long first = mPrefs.getLong(KEY_FIRST_LAUNCH, 0);
        // 0 is the default when no time was stored, so a missing first launch never prompts.
        if (first == 0) return false;
        // The delay is computed in long because DAYS_UNTIL_PROMPT is long: 3 * 24 * 60 * 60 * 1000
        // = 259,200,000 ms. A launch recorded at t prompts from t + 259,200,000 onward.
        return System.currentTimeMillis() - first >= DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000;
    }

    private void neverAgain() {
        mPrefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
    }

    public void show() {
        if (!shouldShow()) {
            SLog.d(TAG, "rate prompt not due");
            return;
        }
        final CustomDialog builder = new CustomDialog(mContext);
        // The dialog is created here so both button listeners below can capture it and dismiss it.
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(mContext.getString(R.string.app_rater_title));
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_message, null);
        ((TextView) view.findViewById(R.id.message_text)).setText(R.string.app_rater_message);
        builder.addContentView(view);
        builder.setLeftBtnText(mContext.getString(R.string.app_rater_no_thanks));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before dismissing, so declining stops every later prompt.
                neverAgain();
                dialog.dismiss();
            }
        });
        builder.setRightBtnText(mContext.getString(R.string.app_rater_rate));
        builder.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                neverAgain();
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Const.PLAY_STORE_URI);
                // startActivity needs FLAG_ACTIVITY_NEW_TASK when mContext is not an Activity, as
                // it can be here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.VISIBLE);
        dialog.show();
    }
}
