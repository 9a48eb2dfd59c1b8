/*
 * Builds and shows an alert dialog with a fixed title, the fixed terms text and one Close button.
 * Each call to show builds a new dialog on the held activity.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the terms of use in a dialog. Accepting them is the registration screen's check box, so
 * this only shows the text.
 */
public class Eula {

	/**
	 * The paragraph breaks are the doubled newlines inside the string.
	 */
	private static final String TERMS_TEXT = "These are the terms of use of the ride booking service.\n\n"
			+ "By registering you agree to give your own mobile number and e-mail address, to use the "
			+ "service only to book rides, and to pay the fare of each ride you take.\n\n"
			+ "Your location is used to find drivers near you and is shared with the driver of your ride.\n\n"
			+ "(Placeholder text: the full terms are not part of this build.)";

	/**
	 * The dialog is built on this activity, so the activity must still be running when show is
	 * called.
	 */
	private Activity activity;

	public Eula(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param cancelable whether back or a tap outside also closes the dialog
	 */
	public void show(boolean cancelable) {
		// AlertDialog shows a long message in a scrolling view.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Terms and Conditions")
				.setMessage(TERMS_TEXT)
				.setCancelable(cancelable)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Close only dismisses and records nothing, so closing does not count as
						// agreeing.
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
