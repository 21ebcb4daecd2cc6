/*
 * Builds an alert dialog from a custom layout with a title, a separator, a content frame and left
 * and right buttons. The constructor inflates the layout, keeps references to those views and
 * hands the layout to the builder, so the setters below change the views that the dialog built
 * from this builder will show.
 */
package com.quasavo.lib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasavo.lib.R;

public class CustomDialog extends AlertDialog.Builder{
	private static final String TAG = "CustomDialog";
	private TextView mTitle;
	private View mTitleSeperater;
	private FrameLayout mContent;
	private Button mLeftBtn;
	private Button mRightBtn;
	public CustomDialog(Context context) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.layout_alert_dialog, null);
		mTitle = (TextView) v.findViewById(R.id.title);
		mTitleSeperater = v.findViewById(R.id.title_separeter);
		mContent = (FrameLayout) v.findViewById(R.id.content);
		mLeftBtn = (Button) v.findViewById(R.id.btn_left);
		mRightBtn = (Button) v.findViewById(R.id.btn_right);
		// This is why changes made through the setters appear in the created dialog.
		setView(v);
	}
	
	public void setCustomTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}
	
	/**
	 * The title and its separator are shown or hidden together; takes a View visibility constant.
	 */
	public void setCustomTitleVisibility(int visibility) {
		mTitle.setVisibility(visibility);
		mTitleSeperater.setVisibility(visibility);
	}
	
	/**
	 * Views are added to the content frame, so several calls stack them inside it.
	 */
	public void addContentView(View v) {
		if (mContent != null) {
			mContent.addView(v);
		}
	}
	
	/**
	 * The buttons are exposed so callers can attach their own click listeners.
	 */
	public Button getLeftBtn() {
		return mLeftBtn;
	}
	
	public Button getRightBtn() {
		return mRightBtn;
	}
	
	public void setLeftBtnText(String text) {
		if (mLeftBtn != null) {
			mLeftBtn.setText(text);
		}
	}
	
	public void setRightBtnText(String text) {
		if (mRightBtn != null) {
			mRightBtn.setText(text);
		}
	}
	
	/**
	 * Each argument is a View visibility constant applied to its own button.
	 */
	public void setBottomButtonVisibility(int left, int right){
		if (mLeftBtn != null) {
			mLeftBtn.setVisibility(left);
		}
		if (mRightBtn != null) {
			mRightBtn.setVisibility(right);
		}
	}
}
