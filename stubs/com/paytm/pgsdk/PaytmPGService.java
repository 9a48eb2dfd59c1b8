package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Paytm PG SDK's PaytmPGService (a billing service): shows no payment page and
 * answers unpaid. startPaymentTransaction calls onTransactionFailure from the main looper with a
 * Bundle carrying ORDERID, STATUS=TXN_FAILURE and RESPMSG. Only a test's own call to
 * setTestOutcome makes the next transaction succeed; main code and the start command never call it.
 */
public class PaytmPGService {
	private static Bundle testOutcome;

	private final String environment;
	private PaytmOrder order;

	private PaytmPGService(String environment) {
		this.environment = environment;
	}

	public static PaytmPGService getProductionService() {
		return new PaytmPGService("production");
	}

	public static PaytmPGService getStagingService() {
		return new PaytmPGService("staging");
	}

	/** Test hook: the next transaction succeeds with this response (null: unpaid again). */
	public static synchronized void setTestOutcome(Bundle success) {
		testOutcome = success;
	}

	private static synchronized Bundle takeTestOutcome() {
		Bundle outcome = testOutcome;
		testOutcome = null;
		return outcome;
	}

	/**
	 * merchant and clientCertificate are ignored, so no checksum URL is reached.
	 */
	public void initialize(PaytmOrder order, PaytmMerchant merchant, Object clientCertificate) {
		this.order = order;
	}

	/**
	 * context and both flags are ignored; the library opens its payment page from context.
	 */
	public void startPaymentTransaction(Context context, boolean flag1, boolean flag2,
			final PaytmPaymentTransactionCallback callback) {
		final Bundle success = takeTestOutcome();
		final Bundle failure = new Bundle();
		failure.putString("ORDERID", order == null ? null : order.params.get("ORDER_ID"));
		failure.putString("STATUS", "TXN_FAILURE");
		failure.putString("RESPMSG", "Payment not completed: Paytm is not available here");
		Log.i("Paytm", environment + " order " + (order == null ? null : order.params) + (success == null ? ": unpaid" : ": paid (test)"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (success != null) {
					callback.onTransactionSuccess(success);
				} else {
					callback.onTransactionFailure(failure.getString("RESPMSG"), failure);
				}
			}
		});
	}
}
