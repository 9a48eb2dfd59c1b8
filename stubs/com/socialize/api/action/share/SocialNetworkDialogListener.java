package com.socialize.api.action.share;

import android.app.Activity;
import android.app.Dialog;

import com.socialize.api.action.ShareType;
import com.socialize.error.SocializeException;
import com.socialize.networks.PostData;
import com.socialize.networks.SocialNetwork;
import com.socialize.ui.share.DialogFlowController;

/**
 * Stand-in for Socialize's SocialNetworkDialogListener: what the share dialog tells the app.
 * onContinue returning true means the app takes over the flow: it then gets onFlowInterrupted
 * and goes on through the DialogFlowController. onBeforePost returning true means the app has
 * dealt with the post itself.
 */
public interface SocialNetworkDialogListener {
	void onCancel(Dialog dialog);

	void onSimpleShare(ShareType type);

	void onError(SocializeException error);

	void onFlowInterrupted(DialogFlowController controller);

	void onNetworkError(Activity context, SocialNetwork network, Exception error);

	boolean onBeforePost(Activity parent, SocialNetwork socialNetwork, PostData postData);

	boolean onContinue(Dialog dialog, boolean cameFromAuthDialog, SocialNetwork... networks);
}
