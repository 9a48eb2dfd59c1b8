package com.paytm.pgsdk;

import android.os.Bundle;

/** Stand-in for the Paytm PG SDK's PaytmPaymentTransactionCallback: how a payment ends. */
public interface PaytmPaymentTransactionCallback {
	void someUIErrorOccurred(String inErrorMessage);

	void onTransactionSuccess(Bundle inResponse);

	void onTransactionFailure(String inErrorMessage, Bundle inResponse);

	void networkNotAvailable();

	void clientAuthenticationFailed(String inErrorMessage);

	void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl);
}
