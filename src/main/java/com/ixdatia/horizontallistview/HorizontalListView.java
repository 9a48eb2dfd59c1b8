/*
 * Lays the adapter's rows side by side in one horizontal LinearLayout inside the scroll view. It
 * rebuilds that strip from scratch on setAdapter and on every change or invalidation the adapter
 * reports. Each row reports its own position and item id, with a null parent, to the selection
 * listener. The arrow enabled states are refreshed after every layout and scroll.
 */
package com.ixdatia.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The vehicle strip: one row per VehicleAdapter item in a horizontally scrolling line. A tap on a
 * row is reported to the OnItemSelectedListener; the arrow buttons scroll by one row, and each is
 * enabled only while there is more to see on its side.
 */
public class HorizontalListView extends HorizontalScrollView implements LeftRightArrow {

	private final LinearLayout strip;
	private VehicleAdapter adapter;
	private AdapterView.OnItemSelectedListener onItemSelectedListener;
	private Button leftArrow, rightArrow;
	private int listSize;

	/**
	 * Registered on one adapter at a time. setAdapter moves it from the old adapter to the new
	 * one, so a replaced adapter no longer rebuilds this strip.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillStrip();
		}

		@Override
		public void onInvalidated() {
			fillStrip();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		// The strip wraps its content in width, so it can grow wider than this view, which is what
		// lets it scroll.
		addView(strip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(VehicleAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		fillStrip();
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	public void setLeftArrowView(Button button) {
		leftArrow = button;
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				smoothScrollBy(-rowWidth(), 0);
			}
		});
	}

	public void setRightArrowView(Button button) {
		rightArrow = button;
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				smoothScrollBy(rowWidth(), 0);
			}
		});
	}

	/** The number of vehicles shown, which sets how far an arrow scrolls. */
	public void setListSize(int size) {
		listSize = size;
	}

	@Override
	public void visibleLeftRightArrow(boolean enableLeft, View leftArrow, View rightArrow) {
		if (leftArrow != null) {
			leftArrow.setEnabled(enableLeft);
		}
		if (rightArrow != null) {
			// The right arrow ignores the passed flag and asks the view itself whether it can
			// still scroll right, so the arrow turns off at the end of the strip.
			rightArrow.setEnabled(canScrollHorizontally(1));
		}
	}

	private void fillStrip() {
		strip.removeAllViews();
		// Every row is built with a null convertView, so no row view is reused between rebuilds.
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View row = adapter.getView(position, null, strip);
			row.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (onItemSelectedListener != null) {
						onItemSelectedListener.onItemSelected(null, v, position, adapter.getItemId(position));
					}
				}
			});
			strip.addView(row);
		}
	}

	private int rowWidth() {
		// Strip width is shared evenly over listSize rows: a 1200-pixel strip with 6 vehicles
		// scrolls 200 per tap. Before setListSize is called, a tap scrolls a third of this view's
		// width.
		return listSize > 0 ? strip.getWidth() / listSize : getWidth() / 3;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		visibleLeftRightArrow(getScrollX() > 0, leftArrow, rightArrow);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		visibleLeftRightArrow(l > 0, leftArrow, rightArrow);
	}
}
