package com.paytm.pgsdk;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the Paytm PG SDK's PaytmOrder: the order's parameters (ORDER_ID, MID, TXN_AMOUNT, ...). */
public class PaytmOrder {
	final Map<String, String> params;

	public PaytmOrder(Map<String, String> params) {
		this.params = new TreeMap<String, String>(params);
	}
}
