/*
 * Callback to show or hide the left and right arrow views.
 */
package com.ixdatia.horizontallistview;

import android.view.View;

public interface LeftRightArrow {
	
	public void visibleLeftRightArrow(boolean enableLeft, View leftArrow, View rightArrow);
}
