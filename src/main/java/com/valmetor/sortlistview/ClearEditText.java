/*
 * An EditText that shows the right-hand compound drawable from its layout only while it holds
 * text. Lifting a finger inside the right padding, where that icon sits, clears the text. The
 * drawable is captured once in the constructor and then added or removed by setClearIconVisible as
 * the text changes.
 */
package com.valmetor.sortlistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 有内容时在右边显示布局里的drawableRight，点它清空输入
 */
public class ClearEditText extends EditText implements TextWatcher {
	private Drawable mClearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 2 is the right drawable. It is captured before being hidden so it can be restored
		// later; if the layout sets none, it stays null and nothing is shown.
		mClearDrawable = getCompoundDrawables()[2];
		setClearIconVisible(false);
		addTextChangedListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This checks the drawable currently shown, so taps do nothing while the icon is hidden.
		// Example: width 400 and total right padding 60 means x above 340 clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
		}
		// super still handles the event, so focus and cursor work as usual.
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		// Any non-empty text shows the icon; clearing the text hides it again through this same
		// callback.
		setClearIconVisible(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
