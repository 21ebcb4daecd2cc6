/*
 * Loads fonts by file name from the assets' "fonts/" folder and keeps each loaded Typeface in a
 * static map, so later requests for the same name return the cached instance.
 */
package com.quasavo.lib.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/*
 * Usage: TextView tv = (TextView) mPager.findViewById();
 * tv.setTypeface(TypefaceManager.get(getActivity(), "designosaur_ultra.otf"));
 */
public class TypefaceManager {
	static HashMap<String, Typeface> sMap;
	static {
		sMap = new HashMap<String, Typeface>();
	}

	public static Typeface get(Context context, String typefaceName) {

		if (sMap.containsKey(typefaceName)) {
			return sMap.get(typefaceName);
		}

		Typeface typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/" + typefaceName);

		// A null result is returned but not cached, so the next call tries loading it again.
		if (typeface == null) {
			return null;
		} else {
			sMap.put(typefaceName, typeface);
		}

		return typeface;
	}
}
