package com.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.socialize.api.action.ShareType;
import com.socialize.api.action.share.SocialNetworkDialogListener;
import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;
import com.socialize.networks.PostData;
import com.socialize.networks.SocialNetwork;
import com.socialize.ui.SocializeEntityLoader;
import com.socialize.ui.share.DialogFlowController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Socialize's ShareUtils (a social sign-in and share service): showShareDialog shows
 * a plain AlertDialog with one item per network (Facebook, Twitter) and "Other", a plain share.
 * A network asks the listener onContinue (true: the listener takes over through onFlowInterrupted
 * and the DialogFlowController), then builds the post from the entity for onBeforePost and logs it:
 * no network is reached. "Other" reports onSimpleShare, builds the post for onBeforePost with no
 * network and opens the device's share chooser with its text. An entity the app's registered
 * SocializeEntityLoader can load gets an "Open" button that hands it to the loader.
 */
public class ShareUtils {
	private static final String[] ITEMS = { "Facebook", "Twitter", "Other" };
	private static SocializeEntityLoader entityLoader;

	/** The app's loader: the dialog offers to open an entity that it can load ("Open" calls loadEntity). */
	public static void setEntityLoader(SocializeEntityLoader loader) {
		entityLoader = loader;
	}

	public static void showShareDialog(final Activity activity, final Entity entity,
			final SocialNetworkDialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (entityLoader != null && entityLoader.canLoad(activity, entity)) {
			builder.setNeutralButton("Open", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					entityLoader.loadEntity(activity, entity);
				}
			});
		}
		builder.setTitle("Share").setItems(ITEMS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == ITEMS.length - 1) {
					listener.onSimpleShare(ShareType.OTHER);
					post(activity, entity, null, entity.getName(), listener);
					return;
				}
				final SocialNetwork network = SocialNetwork.values()[which];
				if (listener.onContinue((Dialog) dialog, false, network)) {
					listener.onFlowInterrupted(new DialogFlowController() {
						@Override
						public void onContinue(String text) {
							post(activity, entity, network, text, listener);
						}
					});
				} else {
					post(activity, entity, network, entity.getName(), listener);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel((Dialog) dialog);
			}
		}).show();
	}

	/** The post: the text and the entity's URL, titled with the entity's name or its "szsd_" meta data. */
	private static void post(Activity activity, Entity entity, SocialNetwork network, String text,
			SocialNetworkDialogListener listener) {
		PostData postData = new PostData(entity.getKey());
		Map<String, Object> values = postData.getPostValues();
		String message = (text == null ? "" : text) + " " + entity.getKey();
		values.put(network == SocialNetwork.TWITTER ? "status" : "text", message);
		values.put("title", entity.getName());
		values.put("subject", entity.getName());
		if (entity.getMetaData() != null) {
			try {
				JSONObject metaData = new JSONObject(entity.getMetaData());
				for (Iterator<String> keys = metaData.keys(); keys.hasNext();) {
					String key = keys.next();
					if (key.startsWith("szsd_")) {
						values.put(key.substring(5), metaData.getString(key));
					}
				}
			} catch (JSONException e) {
				Log.w("Socialize", "meta data is not JSON: " + e);
			}
		}
		if (listener.onBeforePost(activity, network, postData)) {
			return;
		}
		if (network != null) {
			Log.i("Socialize", "post to " + network + " (stand-in: nothing sent) " + values);
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, String.valueOf(values.get("text")))
				.putExtra(Intent.EXTRA_SUBJECT, String.valueOf(values.get("subject")));
		try {
			activity.startActivity(Intent.createChooser(send, String.valueOf(values.get("title"))));
		} catch (ActivityNotFoundException e) {
			listener.onError(new SocializeException("no app can share text", e));
		}
	}
}
