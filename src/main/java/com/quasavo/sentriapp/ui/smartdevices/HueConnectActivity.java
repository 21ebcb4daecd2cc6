/*
 * Screen shown while the controller from AbstractSmartDevicesActivity pairs the "hue" provider for
 * mQuasavoId. Authentication starts on every resume and is stopped on pause and when the cancel
 * footer button is pressed. Auth-state callbacks for "hue" finish the screen on DONE, logging a
 * success event first. On FAIL they show a one-button dialog whose OK closes both the dialog and
 * the screen. Title and footer text and listeners are supplied to the base class through its
 * getter hooks; the right footer gets null for both.
 */
package com.quasavo.sentriapp.ui.smartdevices;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quasavo.lib.smartdevices.content.AuthState;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.util.MobileDataCollector;

public class HueConnectActivity extends AbstractSmartDevicesActivity {
	
    @Override
	protected int getLayoutId() {
		return R.layout.hue_connect_activity;

	}

	@Override
	protected String getFooterLeftString() {
    	return getResources().getString(R.string.btn_cancel);
	}

	@Override
	protected String getFooterRightString() {
		return null;
	}

	@Override
	protected String getTitleString() {
		return getResources().getString(R.string.title_activity_hue_connect);
	}

	@Override
	protected View.OnClickListener getTitleOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	protected View.OnClickListener getFooterLeftOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the pending pairing before finishing. The onPause that follows sends a
				// second stop.
				mController.requestStopAuthenticateSmartDevice(mQuasavoId, "hue");
				finish();
			}
		};
	}

	@Override
	protected View.OnClickListener getFooterRightOnClickListener() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // 认证开始
        mController.requestStartAuthenticateSmartDevice(mQuasavoId, "hue");
        
        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Enter.Device.HUE_CONNECT");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 认证中止
        mController.requestStopAuthenticateSmartDevice(mQuasavoId, "hue");
    }

    private void showAuthFailDialog() {
        SLog.d(TAG, "showAuthFailDialog");
        CustomDialog builder = new CustomDialog(HueConnectActivity.this);
        // The dialog is created before its title, content and button are set on the builder, so
        // the OK listener can capture it and dismiss it.
        final AlertDialog dialog = builder.create();
        // Title
        builder.setCustomTitle(getResources()
                .getString(R.string.smart_device_fail_dialog_title));
        // Content
        View view = LayoutInflater.from(HueConnectActivity.this).inflate(
                R.layout.layout_dialog_message, null);
        TextView massage = (TextView) view.findViewById(R.id.message_text);
        massage.setText(getResources().getString(R.string.smart_device_fail_dialog_message));
        builder.addContentView(view);
        builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        // Shows only the left (OK) button and hides the right one.
        builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
        dialog.show();
    }

    @Override
    public void onSmartDeviceAuthStateChanged(String providerName, AuthState authState) {
        super.onSmartDeviceAuthStateChanged(providerName, authState);
        // The provider match ignores case. States other than DONE and FAIL, and other providers,
        // reach only the base handler.
        if ("hue".equalsIgnoreCase(providerName)) {
            if (authState == AuthState.DONE) {
            	MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Success.ADD_HUE_DEVICE");
            	finish();
            } else if (authState == AuthState.FAIL) {
                showAuthFailDialog();
            }
        }
    }
}
