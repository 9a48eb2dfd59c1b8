/*
 * Keeps the app's payment records as a JSON array string under the "PaymentArray" preference, read
 * and written through the static context, which must be set before any method here touches
 * storage. Each record carries a rideId. A record without orderId is the ride's base entry, and
 * records with an orderId are single payment orders for that ride. Reads parse a fresh array each
 * time, and updates remove the old record and then add the new one, so addObjectToPaymentArray
 * re-sorts and rewrites the whole array on each change. The class also builds the Paytm merchant
 * settings and transaction-status URL for production or test builds.
 */
package com.ixdatia.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.paytm.pgsdk.PaytmMerchant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class PayTmUtility {
	
	public static Context context;
	
	/**
	 * Copies each key into a JSONObject, silently skipping any value that put rejects; a null
	 * bundle gives null.
	 */
	public static JSONObject getJsonObjectFromBundle(Bundle bundle){
		JSONObject jsonObject = null;
		if (bundle == null) {
			return null;
		} else {
			jsonObject = new JSONObject();
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				try {
					jsonObject.put(key, bundle.get(key));
				} catch (JSONException e) {
				}
			}
		}
		return jsonObject;
	}
	
	/**
	 * Returns null when the preference is not a valid value or fails to parse. Elements stored as
	 * strings are parsed in place into JSONObjects so callers can use getJSONObject; an element
	 * that fails to parse stops this step, and the array is returned as converted so far.
	 */
	public static JSONArray getPaymentArray(){
		JSONArray paymentArray = null;
		String paymentArrayStr = CommonUtility.getApplicationPreferences(context, "PaymentArray");
		if (CommonUtility.isValidPreferenceValue(paymentArrayStr)){
			try {
				paymentArray = new JSONArray(paymentArrayStr);
				if(paymentArray != null && paymentArray.length() != 0){
					for (int i = 0; i < paymentArray.length(); i++) {
						Object obj = paymentArray.get(i);
						if (obj instanceof String) {
							JSONObject jsonObj = new JSONObject((String) obj);
							paymentArray.put(i, jsonObj);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return paymentArray;
	}
	
	public static void addObjectToPaymentArray(JSONObject jsonObject){
		if(jsonObject != null){
			JSONArray paymentArray = getPaymentArray();
			if(paymentArray == null){
				paymentArray = new JSONArray();
			}
			// The new record is appended before sorting, and Collections.sort is stable, so
			// records the comparator calls equal keep their insertion order with the newest last.
			paymentArray.put(jsonObject);
			
			// Orders by ride id, then by order id within the same ride, where an entry without one
			// comes first
			Comparator<JSONObject> c = new Comparator<JSONObject>() {
				// A missing rideId makes getInt throw, and the catch then compares whatever ids
				// were read, using 0 for the rest. Order ids also go through getInt, so a value
				// such as "12_1" throws and two records of ride 12 compare as 0, leaving them in
				// insertion order.
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {	
					int value = -1;
					Integer	lhsRideId = 0;
					Integer	rhsRideId = 0;					
					try {
						lhsRideId = lhs.getInt("rideId");
						rhsRideId = rhs.getInt("rideId");
						if(lhsRideId.equals(rhsRideId)){
							if(lhs.has("orderId") && rhs.has("orderId")){
								Integer lhsOrderId = lhs.getInt("orderId");
								Integer rhsOrderId = rhs.getInt("orderId");
								return lhsOrderId.compareTo(rhsOrderId);
							}else{
								if((!lhs.has("orderId") && rhs.has("orderId"))
										|| (lhs.has("orderId") && !rhs.has("orderId"))){
									return  lhs.has("orderId") ? 1 : value;
								}
								return 0;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					value = lhsRideId.compareTo(rhsRideId);
					return value;
				}
			};
			List<JSONObject> jsonValues = CommonUtility.getListByJsonArray(paymentArray);
			Collections.sort(jsonValues, c);
			paymentArray = new JSONArray(jsonValues);
			CommonUtility.setApplicationPreferences(context, "PaymentArray", paymentArray.toString());
		}
	}
	
	/**
	 * Finds the ride's base entry: the first record with no orderId key whose rideId string equals
	 * searchRideId, or null when there is none.
	 */
	public static JSONObject getPayTmObjectByRideId(String searchRideId){
		JSONArray paymentArray = getPaymentArray();
		if(paymentArray == null)
			return null;
		JSONObject jsonObject = null;
		try {
			int len = paymentArray.length();
			for (int i = 0; i < len; i++) {
				jsonObject = paymentArray.getJSONObject(i);
				String rideId = CommonUtility.getStringFromJsonObject(jsonObject, "rideId");
				if(!jsonObject.has("orderId")){
					if (rideId.equals(searchRideId)) {
						return jsonObject;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void updatePayTmObjectByRideId(String rideId,JSONObject jsonObj){
		removePayTmObjectByRideId(rideId);
		addObjectToPaymentArray(jsonObj);
	}
	
	/**
	 * Removes only the first base entry of the ride and leaves its order entries. Nothing is
	 * written when the base entry is absent.
	 */
	public static void removePayTmObjectByRideId(String removedRideId){
		JSONObject obj = getPayTmObjectByRideId(removedRideId);
		JSONArray paymentArray = getPaymentArray();
		if(obj == null || paymentArray == null)
			return;
		JSONObject jsonObject = null;
		try {
			int len = paymentArray.length();
			for (int i = 0; i < len; i++) {
				jsonObject = paymentArray.getJSONObject(i);
				String rideId = CommonUtility.getStringFromJsonObject(jsonObject, "rideId");
				if(!jsonObject.has("orderId")){
					if (rideId.equals(removedRideId)) {
						paymentArray = CommonUtility.removeJsonArrayItem(paymentArray, i);
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CommonUtility.setApplicationPreferences(context, "PaymentArray", paymentArray.toString());
	}
	
	/**
	 * The looked-up object is a fresh parse, so setting paymentInfo on it changes storage only
	 * through the remove-and-add that follows.
	 */
	public static void updatePaymentInfoObjectByRideId(String rideId,JSONObject jsonObject){
		JSONObject obj = getPayTmObjectByRideId(rideId);
		if(obj != null){
			try {
				obj.put("paymentInfo", jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			updatePayTmObjectByRideId(rideId, obj);
		}
	}
	
	/**
	 * Gives the ride's recent order id, and falls back to the ride id itself when the ride has no
	 * entry with an orderId.
	 */
	public static String getOrderIdByRideId(String rideId){
		// When the ride has no order id, getRecentOrderIdByRideId gives null, no order record
		// matches, and the ride id itself is returned.
		JSONObject jsonObject = getPayTmObjectByOrderId(getRecentOrderIdByRideId(rideId));
		if(jsonObject != null){
			try {
				String orderId = jsonObject.getString("orderId");
				return orderId;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rideId;
	}
	
	/**
	 * Example: "A7" becomes "A7_1" and "A7_1" becomes "A7_2". Only the first two
	 * underscore-separated parts are used, and the second must parse as an int or
	 * NumberFormatException is thrown.
	 */
	public static String generateOrderId(String firstOrderId){
		String secondOrderId = "";
		if(!firstOrderId.contains("_")){
			secondOrderId = firstOrderId+"_1";
		}else{
			String[] orderArray = firstOrderId.split("_");
			String prefix = orderArray[0];
			String suffix = orderArray[1];
			int value = Integer.parseInt(suffix);
			secondOrderId = prefix+"_"+(++value);
		}
		return secondOrderId;
	}
	
	/**
	 * Returns STATUS only when it is TXN_SUCCESS or TXN_FAILURE. Any other status, or a missing
	 * paymentInfo (getJSONObject throws and the catch swallows it), gives null.
	 */
	public static String getTransactionStatus(JSONObject jsonObject){
		try {
			JSONObject paymentInfo = jsonObject.getJSONObject("paymentInfo");
			if(paymentInfo != null && paymentInfo.has("STATUS")){
				String status = paymentInfo.getString("STATUS");
				if(status.equals("TXN_SUCCESS") || status.equals("TXN_FAILURE"))
					return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removes the first record whose paymentMode is "Cash" and whose rideId matches. getString
	 * throws on a scanned record without paymentMode, which ends the scan through the catch. The
	 * array is saved only when something was removed.
	 */
	public static void removeCashObjectByRideId(String searchRideId){
		JSONArray paymentArray = getPaymentArray();
		if(paymentArray == null)
			return;
		JSONObject jsonObject = null;
		Boolean isObjectRemoved = false;
		try {
			int len = paymentArray.length();
			for (int i = 0; i < len; i++) {
				jsonObject = paymentArray.getJSONObject(i);
				String rideId = CommonUtility.getStringFromJsonObject(jsonObject, "rideId");
				String payMode = jsonObject.getString("paymentMode");
				if(payMode !=null && payMode.equals("Cash")){
					if (rideId.equals(searchRideId)) {
						paymentArray = CommonUtility.removeJsonArrayItem(paymentArray, i);
						isObjectRemoved = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(isObjectRemoved)
			CommonUtility.setApplicationPreferences(context, "PaymentArray", paymentArray.toString());
	}
	
	public static void updateCashObjectByRideId(String searchRideId,JSONObject jsonObj){
		removeCashObjectByRideId(searchRideId);
		addObjectToPaymentArray(jsonObj);
	}
	
	/**
	 * Returns the first record whose orderId string equals searchOrderId exactly; records without
	 * orderId are skipped.
	 */
	public static JSONObject getPayTmObjectByOrderId(String searchOrderId){
		JSONArray paymentArray = getPaymentArray();
		if(paymentArray == null)
			return null;
		JSONObject jsonObject = null;
		try {
			int len = paymentArray.length();
			for (int i = 0; i < len; i++) {
				jsonObject = paymentArray.getJSONObject(i);
				if(jsonObject.has("orderId")){
					String orderId = CommonUtility.getStringFromJsonObject(jsonObject, "orderId");
					if (orderId.equals(searchOrderId)) {
						return jsonObject;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void removePayTmObjectByOrderId(String searchOrderId){
		JSONArray paymentArray = getPaymentArray();
		if(paymentArray == null)
			return;
		JSONObject jsonObject = null;
		Boolean isObjectRemoved = false;
		try {
			int len = paymentArray.length();
			for (int i = 0; i < len; i++) {
				jsonObject = paymentArray.getJSONObject(i);
				if(jsonObject.has("orderId")){
					String orderId = CommonUtility.getStringFromJsonObject(jsonObject, "orderId");
					if (orderId.equals(searchOrderId)) {
						paymentArray = CommonUtility.removeJsonArrayItem(paymentArray, i);
						isObjectRemoved = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(isObjectRemoved)
			CommonUtility.setApplicationPreferences(context, "PaymentArray", paymentArray.toString());
	}

	public static void updatePayTmObjectByOrderId(String orderId,JSONObject jsonObj){
		removePayTmObjectByOrderId(orderId);
		addObjectToPaymentArray(jsonObj);
	}
	
	/**
	 * True when the ride's latest order exists and has either no final status or TXN_FAILURE.
	 * False when there is no order, no matching record, or TXN_SUCCESS.
	 */
	public static Boolean isPaymentPending(String rideId){
		Boolean isPending = false;
		String orderId = getRecentOrderIdByRideId(rideId);
		if(orderId == null)
			return isPending;
		JSONObject payObject = getPayTmObjectByOrderId(orderId);
		if(payObject == null)
			return isPending;
		else{
			String status = getTransactionStatus(payObject);
			if((status == null) || (status != null && status.equals("TXN_FAILURE"))){
				return true;
			}
		}
		return isPending;
	}
	
	/**
	 * Scans the whole array and keeps the orderId of the last record for the ride. The sort puts
	 * the base entry ahead of the ride's order entries, so the last match is the ride's newest
	 * order when it has any; an empty result is returned as null.
	 */
	public static String getRecentOrderIdByRideId(String searchRideId){
		JSONArray paymentArray = getPaymentArray();
		if(paymentArray == null)
			return null;
		JSONObject jsonObject = null;
		String orderId = null;
		try {
			int len = paymentArray.length();
			for (int i = 0; i < len; i++) {
				jsonObject = paymentArray.getJSONObject(i);
				String rideId = CommonUtility.getStringFromJsonObject(jsonObject, "rideId");
				if(rideId.equals(searchRideId)){
					orderId = CommonUtility.getStringFromJsonObject(jsonObject, "orderId");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(orderId != null && orderId.equals(""))
			orderId = null;
		return orderId;
	}
	
	// Keeps only completed PayTm entries of rides before the given ride id
	public static void removeAllPendingObjectsByRideId(String removeRideId){
		JSONArray paymentArray = getPaymentArray();
		if(paymentArray == null)
			return;
		// Builds the kept list from scratch. It keeps only PayTm records of rides below
		// removeRideId that have a non-empty orderId, a paymentInfo, and a paymentStatus that is
		// neither empty nor "Pending". Cash records and all records of this ride or later are
		// dropped. If none qualifies, nothing is written and the stored array stays as it was. A
		// non-numeric rideId throws and ends the scan, keeping what was collected.
		JSONArray traversePaymentArray = new JSONArray();
		JSONObject jsonObject = null;
		Boolean isObjectAdded = false;
		try {
			int len = paymentArray.length();
			for (int i = 0; i < len; i++) {
				jsonObject = paymentArray.getJSONObject(i);
				String rideId = CommonUtility.getStringFromJsonObject(jsonObject, "rideId");
				String payMode = CommonUtility.getStringFromJsonObject(jsonObject, "paymentMode");
				if(payMode.equals("PayTm")){
					int checkRideId = Integer.parseInt(rideId);
					if(checkRideId < Integer.parseInt(removeRideId)){
						String orderId = CommonUtility.getStringFromJsonObject(jsonObject, "orderId");
						String status = CommonUtility.getStringFromJsonObject(jsonObject, "paymentStatus");
						if(!orderId.equals("")){
							if(jsonObject.has("paymentInfo")){
								if(!status.equals("") && !status.equals("Pending")){
									traversePaymentArray.put(jsonObject);
									isObjectAdded = true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(isObjectAdded)
			CommonUtility.setApplicationPreferences(context, "PaymentArray", traversePaymentArray.toString());
	}
	
	/**
	 * Does nothing when either argument is null or no record has that orderId. Otherwise stores
	 * the response as paymentInfo and the status as paymentStatus, then replaces the record.
	 */
	public static void updatePayTmTransactionResponse(String orderId,
			JSONObject jsonObject, String status) {
		if (jsonObject == null || orderId == null)
			return;
		JSONObject payTmObj = getPayTmObjectByOrderId(orderId);
		if (payTmObj == null)
			return;
		try {
			payTmObj.put("paymentInfo", jsonObject);
			payTmObj.put("paymentStatus", status);
		} catch (Exception e) {
			e.printStackTrace();
		}
		updatePayTmObjectByOrderId(orderId, payTmObj);
	}
	
	/**
	 * Passes the next ride id as the cut-off, so the given ride's own completed PayTm records are
	 * kept. Example: "41" gives "42", keeping rides up to 41. A non-numeric id throws
	 * NumberFormatException.
	 */
	public static void removeCurrentPendingTransactions(String firstRideId){
		if(firstRideId != null){
			Log.d("paytm_test", "rideId "+firstRideId);
			int intRideId = Integer.parseInt(firstRideId);
			String secondRideId = ""+(++intRideId);
			removeAllPendingObjectsByRideId(secondRideId);
		}
	}
	
	/**
	 * Picks the production or test server endpoints and merchant fields according to
	 * AutocabUtility.isProductionBuild(); both branches use the WAP channel and the merchant
	 * theme.
	 */
	public static PaytmMerchant initializePayTmMerchantObject(){
		PaytmMerchant paytmMerchant = null;
		if(AutocabUtility.isProductionBuild ()){
			paytmMerchant = new PaytmMerchant("https://api.taxi-backend.example/CabServices/paytmCheckSumGenerator.jsp", 
					"https://api.taxi-backend.example/CabServices/paytmCheckSumVerify.jsp");
			paytmMerchant.mChannelId = "WAP";
			paytmMerchant.mMerchantIdentifier = "YOUR_PAYTM_MID";
			paytmMerchant.mIndustryTypeId = "Retail114";
			paytmMerchant.mWebsite = "autowap";
			paytmMerchant.mTheme = "merchant";
		}else{
			paytmMerchant = new PaytmMerchant("https://api-test.taxi-backend.example/CabServices/paytmCheckSumGenerator.jsp",
					"https://api-test.taxi-backend.example/CabServices/paytmCheckSumVerify.jsp");
			paytmMerchant.mChannelId = "WAP";
			paytmMerchant.mMerchantIdentifier = "YOUR_PAYTM_TEST_MID";
			paytmMerchant.mIndustryTypeId = "Retail";
			paytmMerchant.mWebsite = "ngan";
			paytmMerchant.mTheme = "merchant";
		}
		return paytmMerchant;
	}
	
	/**
	 * Embeds the order id in a JSON object with the build's merchant id, URL-encodes it as UTF-8,
	 * and appends it as the JsonData query parameter under Constant.PAYTM_HOST. Returns "" only if
	 * the encoding throws.
	 */
	public static String getPayTmStatusUrl(String orderId) {
		String URL = "";
		String queryStringAsValue;
		try {
			if(AutocabUtility.isProductionBuild()){
				queryStringAsValue = URLEncoder.encode("{\"MID\": \"YOUR_PAYTM_MID\", \"ORDERID\":\""+orderId+"\"}", "UTF-8");
				URL = Constant.PAYTM_HOST + "/oltp/HANDLER_INTERNAL/TXNSTATUS?JsonData=" + queryStringAsValue;
			}else{
				queryStringAsValue = URLEncoder.encode("{\"MID\": \"YOUR_PAYTM_TEST_MID\", \"ORDERID\":\""+orderId+"\"}", "UTF-8");
				URL = Constant.PAYTM_HOST + "/oltp/HANDLER_INTERNAL/TXNSTATUS?JsonData=" + queryStringAsValue;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return URL;
	}
}
