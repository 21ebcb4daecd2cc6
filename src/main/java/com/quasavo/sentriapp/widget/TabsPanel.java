/*
 * Builds a row of tabs from the custom_tab layout, titling its first children from the page_titles
 * array and reporting taps with each tab's index. A tap clears every tab's selection and calls the
 * listener; a tab is marked selected only through setSelectedTab.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.sentriapp.R;

import java.util.ArrayList;

public class TabsPanel extends LinearLayout {

	private OnTabListener mTabListener;
	private ArrayList<View> mTabs = new ArrayList<View>();

	private OnClickListener mOnTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View tab) {
			for (View v : mTabs) {
				v.setSelected(false);
			}

			if(mTabListener != null){
				mTabListener.onTabSelected(tab, (int) tab.getTag());
			}
		}
	};

	public interface OnTabListener {
		void onTabSelected(View v, int index);
	}

	public TabsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		View panel = inflater.inflate(R.layout.custom_tab, this);
		ViewGroup tabLayout = (ViewGroup) panel
				.findViewById(R.id.tab_layout);

		CharSequence[] titles = context.getResources().getTextArray(
				R.array.page_titles);
		View tab;
		// Titles without a matching child are skipped, and children past the last title get no tag
		// or click handler; the tag i is an Integer that the casts to int read back.
		for (int i = 0; i < titles.length; ++i) {
			tab = tabLayout.getChildAt(i);
			if (tab != null) {
				mTabs.add(tab);
				tab.setTag(i);
				tab.setOnClickListener(mOnTabClickListener);

				if (tab instanceof TextView) {
					((TextView) tab).setText(titles[i]);
				}
			}
		}
	}

	public void setSelectedTab(int index) {
		for (View v : mTabs) {
			v.setSelected(((int) v.getTag() == index));
		}
	}

	public void setTabListener(OnTabListener l) {
		mTabListener = l;
	}
}
