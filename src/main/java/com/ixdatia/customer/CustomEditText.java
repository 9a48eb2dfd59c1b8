/*
 * Intercepts key events before the keyboard handles them. An up press of back, while a screen is
 * held in the static activity field, calls that screen's hideKeyBoard first and then passes the
 * event on to the normal handling.
 */
package com.ixdatia.customer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The reason box of the cancellation screen. Back pressed while it has the keyboard closes the
 * keyboard as usual and also brings back the reason list through activity.hideKeyBoard().
 */
public class CustomEditText extends EditText {

	/**
	 * Set by RideCancellationActivity when it opens.
	 */
	public static RideCancellationActivity activity;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the up half of the press acts, so one back press calls hideKeyBoard once, not
		// twice.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& activity != null) {
			activity.hideKeyBoard();
		}
		// Not consumed, so the keyboard still closes.
		return super.onKeyPreIme(keyCode, event);
	}
}
