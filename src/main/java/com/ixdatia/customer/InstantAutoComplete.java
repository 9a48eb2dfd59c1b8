/*
 * An auto-complete field that lets any text, even an empty one, reach the adapter's filter. It
 * also starts a filter run each time it gains focus, so the list matches the current text.
 */
package com.ixdatia.customer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * A search field that offers its suggestions even while empty, and refreshes them when it gains
 * focus.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean enoughToFilter() {
		// Always true, so zero typed characters still run the filter.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null) {
			performFiltering(getText(), 0);
		}
	}
}
