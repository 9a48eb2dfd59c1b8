/*
 * Static helpers for the rest of the app; the only state they hold is a font cache. Preferences
 * live in one private file opened through the application context, and reads go through
 * getApplicationPreferences. An unset key therefore looks like "0" unless the caller tests
 * isApplicationPreferenceExists. The JSON helpers accept a lone object wherever an array is
 * expected. The dialog helpers move their work onto the main thread where noted.
 */
package com.ixdatia.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdatia.customer.InstantAutoComplete;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared helpers: the app's preferences, JSON reading, dialogs, fonts and small view and device
 * utilities.
 */
public class CommonUtility {

	private static final String PREFERENCES_NAME = "customer";
	private static final String[] WEEK_DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday" };
	/**
	 * Typefaces by font name, each loaded once and shared across calls, guarded by synchronizing
	 * on this map.
	 */
	private static final Map<String, Typeface> fonts = new HashMap<String, Typeface>();

	// ---- Preferences: one file for the whole app; an unset key reads as "0".

	private static SharedPreferences getPreferences(Context context) {
		// The application context is used, so callers get the same file whichever activity or
		// service asks.
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getApplicationPreferences(Context context, String key) {
		return getPreferences(context).getString(key, "0");
	}

	public static void setApplicationPreferences(Context context, String key, String value) {
		// commit writes synchronously, so the next read sees the new value.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static boolean isApplicationPreferenceExists(Context context, String key) {
		return getPreferences(context).contains(key);
	}

	public static void removeApplicationPreferences(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	/** False for null, "" and the unset value "0". */
	public static boolean isValidPreferenceValue(String value) {
		// A stored "0" also counts as unset, so a real value of zero cannot be told apart from a
		// missing key here.
		return value != null && !value.equals("") && !value.equals("0");
	}

	public static Boolean getBoolValueFromPreference(Context context, String key) {
		// Only the exact text "true" gives TRUE; an unset key reads as "0" and gives FALSE.
		return Boolean.valueOf("true".equals(getApplicationPreferences(context, key)));
	}

	// ---- JSON

	/** The value as text, or "" when the object is null or the key is missing or null. */
	public static String getStringFromJsonObject(JSONObject jsonObject, String key) {
		// isNull is checked first because optString would turn a JSON null into the text "null".
		if (jsonObject == null || jsonObject.isNull(key)) {
			return "";
		}
		return jsonObject.optString(key, "");
	}

	/** A JSONArray as it is, a JSONObject as a one-element array, anything else null. */
	public static JSONArray getJsonArrayByObject(Object object) {
		if (object instanceof JSONArray) {
			return (JSONArray) object;
		}
		if (object instanceof JSONObject) {
			// A single object becomes [object], so callers can loop over one result or many in the
			// same way.
			return new JSONArray().put(object);
		}
		return null;
	}

	/** The array (or single object) under the key; an empty array when there is none. */
	public static JSONArray getJsonArrayByKey(JSONObject jsonObject, String key) {
		// opt gives null for a missing key, which ends as a new empty array. A string or number
		// under the key ends the same way.
		JSONArray array = getJsonArrayByObject(jsonObject.opt(key));
		return array == null ? new JSONArray() : array;
	}

	/** The array's objects as a list; other elements are left out. */
	public static List<JSONObject> getListByJsonArray(JSONArray jsonArray) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			// optJSONObject gives null for numbers, strings and nested arrays, which are skipped,
			// so the list can be shorter than the array.
			JSONObject item = jsonArray.optJSONObject(i);
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}

	/** A new array without the element at index. */
	public static JSONArray removeJsonArrayItem(JSONArray jsonArray, int index) {
		// Removing index 1 from [a,b,c] gives [a,c]; an index outside the array copies every
		// element.
		JSONArray result = new JSONArray();
		for (int i = 0; i < jsonArray.length(); i++) {
			if (i != index) {
				result.put(jsonArray.opt(i));
			}
		}
		return result;
	}

	/** Appends key to ordered when keys holds it. */
	public static void addKeyToOrderedArray(JSONArray ordered, JSONArray keys, String key) {
		// Duplicates are not checked, so calling this twice with the same key appends it twice.
		if (contains(keys, key)) {
			ordered.put(key);
		}
	}

	/** Appends the keys that ordered does not hold yet, in their order. */
	public static void addAllKeysToOrderedArray(JSONArray ordered, JSONArray keys) {
		for (int i = 0; keys != null && i < keys.length(); i++) {
			String key = keys.optString(i);
			// Keys already placed keep their earlier spot: ordered [b] with keys [a,b,c] becomes
			// [b,a,c].
			if (!contains(ordered, key)) {
				ordered.put(key);
			}
		}
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			// optString turns elements that are not strings into their text, so the comparison is
			// on that text.
			if (array.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	// ---- Dialogs and alerts

	/** A shown, non-cancelable progress dialog. */
	public static ProgressDialog createProgressDialog(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("Please wait...");
		// Because it cannot be cancelled, back does not close it; the caller must end it with
		// dismissDialog.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/** Dismisses a shown dialog; null is ignored, and a call off the main thread is posted to it. */
	public static void dismissDialog(final Dialog dialog) {
		if (dialog == null) {
			return;
		}
		// Off the main thread, the same call is posted to the main looper, so the isShowing check
		// and dismiss always run on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					dismissDialog(dialog);
				}
			});
			return;
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static void ShowAlertWithMessage(Activity activity, String title, String message) {
		// A null listener on OK means the button only closes the alert.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	/** The same alert, shown on the activity's UI thread. */
	public static void ShowAlertWithMessageInUI(final Activity activity, final String title, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ShowAlertWithMessage(activity, title, message);
			}
		});
	}

	public static void showShortToast(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	// ---- Views

	/** Gives a TextView (or subclass) the font assets/fonts/fontName; other views and null are ignored. */
	public static void setFont(View view, Context context, String fontName) {
		if (!(view instanceof TextView)) {
			return;
		}
		Typeface typeface;
		// Check and insert happen under one lock, so two threads asking for a new font load it
		// once.
		synchronized (fonts) {
			typeface = fonts.get(fontName);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
				fonts.put(fontName, typeface);
			}
		}
		((TextView) view).setTypeface(typeface);
	}

	/** Sets the search text without opening the suggestion list. */
	public static void setAutoCompleteText(Activity activity, final InstantAutoComplete autoComplete, final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The two-argument setText exists from API 17, and its false stops filtering.
				// Older releases use plain setText and rely on the dismissDropDown that follows.
				if (Build.VERSION.SDK_INT >= 17) {
					autoComplete.setText(text, false);
				} else {
					autoComplete.setText(text);
				}
				autoComplete.dismissDropDown();
			}
		});
	}

	/** The view's click finishes the activity. */
	public static void setBackButtonById(final Activity activity, int viewId) {
		activity.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	public static void startActivity(Activity activity, Class<?> activityClass) {
		activity.startActivity(new Intent(activity, activityClass));
	}

	/** The button's click opens the activity class. */
	public static void startActivityByButton(final Activity activity, final Class<?> activityClass, int buttonId) {
		activity.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(activity, activityClass);
			}
		});
	}

	/** VISIBLE when show, else GONE. */
	public static void showHideView(Activity activity, View view, boolean show) {
		// GONE rather than INVISIBLE, so the hidden view also gives up its space in the layout.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public static void showHideViewById(Activity activity, int viewId, boolean show) {
		showHideView(activity, activity.findViewById(viewId), show);
	}

	public static void enableButton(View view, boolean enable) {
		view.setEnabled(enable);
	}

	public static void setButtonAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	/** The screen width in pixels. */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	// ---- Device, validation and text

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getUniqueDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Digits only, 7 to 12 of them, as the registration form asks. */
	public static boolean isValidPhoneNumber(String number) {
		// The whole text must be digits, so "12345 67890" fails for its space and "+12345678" for
		// its plus sign.
		return number != null && number.matches("[0-9]{7,12}");
	}

	public static void callPhoneNumber(Activity activity, String number) {
		// ACTION_CALL dials at once rather than opening the dialer, which Android allows only with
		// the call phone permission.
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	/** "tax percent" gives "Tax percent". */
	public static String capitalizeFirstCharacter(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		// Locale.ENGLISH keeps the upper-casing the same whatever the device language is.
		return text.substring(0, 1).toUpperCase(Locale.ENGLISH) + text.substring(1);
	}

	/** 0 is Sunday up to 6, Saturday; another number is given back as it is. */
	public static String getWeekDayStringByInt(int weekDay) {
		// For example, 7 gives "7" and -1 gives "-1".
		if (weekDay < 0 || weekDay >= WEEK_DAYS.length) {
			return String.valueOf(weekDay);
		}
		return WEEK_DAYS[weekDay];
	}

	/**
	 * Reads a GMT "yyyy-MM-dd HH:mm:ss" time and writes it in IST: mode 0 gives the date
	 * ("dd MMM yyyy"), mode 1 the 12-hour time ("hh:mm a"). Text that does not parse comes back as
	 * it is.
	 */
	public static String dateToIST12Hr(int mode, String dateTime) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		in.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Only mode 0 gives the date; every other mode gives the time. IST runs 5:30 ahead of GMT,
		// so an input of 20:00:00 gives "01:30 AM" in mode 1 and the next day's date in mode 0.
		SimpleDateFormat out = new SimpleDateFormat(mode == 0 ? "dd MMM yyyy" : "hh:mm a", Locale.ENGLISH);
		out.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			return out.format(in.parse(dateTime));
		} catch (ParseException e) {
			return dateTime;
		}
	}
}
