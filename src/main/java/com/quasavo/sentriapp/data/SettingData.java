/*
 * Holds the arm and night-vision modes of one Quasavo, both -1 until first set. The plain setters
 * change only the stored value. The AndBroadcast variants also send the new value through the
 * controller singleton with the bound Quasavo id, but only when it differs from the current one.
 */
package com.quasavo.sentriapp.data;

import android.content.Context;

import com.quasavo.sentriapp.ctrl.QuasavoController;

public class SettingData {
    private Context mContext = null;
    private String mQuasavoId = null;
    
	private int mArmMode = -1;
	private int mNightVisionMode = -1;

	public SettingData(Context context, String quasavoId){
		mContext = context.getApplicationContext();
		mQuasavoId = quasavoId;
	}
	
	public int getArmMode() {
		return mArmMode;
	}

	public void setArmMode(int armMode) {
		if (mArmMode != armMode) {
			mArmMode = armMode;
		}
	}
	
	public void setArmModeAndBroadcast(Context context, int armMode){
		// The comparison must come before setArmMode, since afterwards mArmMode already equals the
		// new value. The broadcast below therefore sends the updated mode, and an unchanged mode
		// sends nothing.
		if (mArmMode != armMode) {
			setArmMode(armMode);
			QuasavoController quasavoController = QuasavoController.getInstance(context);
			quasavoController.broadcastSetArmMode(mQuasavoId, mArmMode);
		}
	}

	public int getNightVisionMode() {
		return mNightVisionMode;
	}

	public void setNightVisionMode(int on) {
		if (mNightVisionMode != on) {
			mNightVisionMode = on;
		}
	}
	
	public void setNightVisionModeAndBroadcast(Context context, int nightVisionMode){
		if (mNightVisionMode != nightVisionMode) {
			setNightVisionMode(nightVisionMode);
			QuasavoController quasavoController = QuasavoController.getInstance(context);
			quasavoController.broadcastNightVisionMode(mQuasavoId, mNightVisionMode);
		}
	}
}
