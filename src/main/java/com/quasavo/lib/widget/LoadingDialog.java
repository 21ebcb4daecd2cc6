package com.quasavo.lib.widget;

import android.app.Dialog;
import android.content.Context;

import com.quasavo.lib.R;

/**
 * A modal busy indicator: the loading layout in the LoadingDialogStyle theme. The back key does
 * not close it; the caller dismisses or cancels it when its work ends.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialogStyle);
		setContentView(R.layout.layout_loading);
		setCancelable(false);
	}
}
