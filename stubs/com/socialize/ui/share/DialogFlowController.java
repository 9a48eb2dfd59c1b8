package com.socialize.ui.share;

/** Stand-in for Socialize's DialogFlowController: a listener that interrupted the share flow goes on with it, giving the text to share. */
public interface DialogFlowController {
	void onContinue(String text);
}
