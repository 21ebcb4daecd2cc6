/*
 * A texture-based view that adds nothing beyond its MYTextureView parent's two constructors.
 */
package com.alraria;

import android.content.Context;
import android.util.AttributeSet;

public class AlraRiaView extends MYTextureView {
	
    
    public AlraRiaView(Context context) {
		super(context);
	}

    public AlraRiaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	
	
}
