/*
 * Adds a right-side panel over an activity's window and slides the window content aside to make
 * room. setRightBehindContentView must run first: it takes the decor view's first child as the
 * content, inflates the panel hidden and fixes its width. Until then, open and close return
 * without acting and isClosed reports closed. On CustomerMainActivity, open and close also swap
 * the setting button image.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu panel on the right of the window. Opening it shows the panel and moves the screen's
 * content left by the panel's width, so the content's right edge stays in view beside it; closing
 * it hides the panel and puts the content back. Starts closed. The content slides for SLIDE_MS, and a
 * toggle while it slides is ignored.
 */
public class SimpleSideDrawer {

	private Activity activity;
	private View contentView;
	private View rightMenuView;
	private int menuWidth;
	private static final int SLIDE_MS = 300;
	/**
	 * Uptime in milliseconds before which a toggle is dropped. It starts at 0, so the first toggle
	 * always acts.
	 */
	private long slidingUntil;

	public SimpleSideDrawer(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Inflates the menu layout into the window's decor view. The panel takes the layout's width
	 * when that is fixed, otherwise three quarters of the screen width, and the full height.
	 */
	public void setRightBehindContentView(int layoutResId) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		contentView = decorView.getChildAt(0);
		rightMenuView = activity.getLayoutInflater().inflate(layoutResId, decorView, false);

		menuWidth = rightMenuView.getLayoutParams().width;
		// MATCH_PARENT and WRAP_CONTENT are negative, so they fall here, as does 0. On a
		// 1080-pixel-wide screen the panel is 810 wide.
		if (menuWidth <= 0) {
			menuWidth = activity.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		}

		rightMenuView.setVisibility(View.GONE);
		decorView.addView(rightMenuView, new FrameLayout.LayoutParams(menuWidth,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
	}

	public View findViewById(int id) {
		return rightMenuView.findViewById(id);
	}

	public boolean isClosed() {
		return rightMenuView == null || rightMenuView.getVisibility() != View.VISIBLE;
	}

	public void toggleRightDrawer() {
		if (SystemClock.uptimeMillis() < slidingUntil) {
			return;
		}
		// The window is set before choosing a side, so a second tap within SLIDE_MS is ignored
		// whichever way the drawer moved.
		slidingUntil = SystemClock.uptimeMillis() + SLIDE_MS;
		if (isClosed()) {
			openRightSide();
		} else {
			closeRightSide();
		}
	}

	private void openRightSide() {
		if (rightMenuView == null) {
			return;
		}
		rightMenuView.setVisibility(View.VISIBLE);
		contentView.animate().translationX(-menuWidth).setDuration(SLIDE_MS);
		if (activity instanceof CustomerMainActivity) {
			((CustomerMainActivity) activity).showForwardImageOnSettingButton();
		}
	}

	public void closeRightSide() {
		if (rightMenuView == null) {
			return;
		}
		rightMenuView.setVisibility(View.GONE);
		contentView.animate().translationX(0).setDuration(SLIDE_MS);
		if (activity instanceof CustomerMainActivity) {
			((CustomerMainActivity) activity).showSettingImageOnSettingButton();
		}
	}
}
