package com.alraria;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The view the MediaPlayer backend renders into; AlraRiaController picks that backend by it.
 */
public class MYTextureView extends TextureView {

	public MYTextureView(Context context) {
		super(context);
	}

	public MYTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
