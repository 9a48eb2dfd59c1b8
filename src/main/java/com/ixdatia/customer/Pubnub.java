/*
 * The constructor builds the library client from the given keys and passes it at once through
 * onThisMachine, so the client is redirected before any request goes out. Each library callback
 * arrives off the main thread. Each one is wrapped in a Runnable and posted to the main-looper
 * handler, so the app's Callback runs in posting order. unsubscribe reads only "channel" from its
 * map.
 */
package com.ixdatia.customer;

import android.content.Context;
import android.os.Handler;

import com.ixdatia.utility.Constant;
import com.pubnub.api.PubnubException;

import java.util.HashMap;

/**
 * The app's PubNub client over com.pubnub.api.Pubnub: subscribe(args) takes "channel" and
 * "callback" (a Callback) and returns at once; the channel's events reach the Callback on the
 * main looper. The client reaches the PubNub service at 127.0.0.1:Constant.STANDIN_PORT.
 */
public class Pubnub {
	private final com.pubnub.api.Pubnub pubnub;
	private final Handler handler;

	public Pubnub(String publishKey, String subscribeKey, String secretKey, String cipherKey, boolean sslOn,
			Context context) {
		pubnub = onThisMachine(new com.pubnub.api.Pubnub(publishKey, subscribeKey, secretKey, cipherKey, sslOn));
		handler = new Handler(context.getMainLooper());
	}

	/** Points a client at the PubNub service at 127.0.0.1:Constant.STANDIN_PORT; gives the client. */
	static com.pubnub.api.Pubnub onThisMachine(com.pubnub.api.Pubnub pubnub) {
		pubnub.setCacheBusting(false);
		// Origin and domain together give the host and port named above: "127.0.0" followed by
		// "1:" and the port.
		pubnub.setOrigin("127.0.0");
		pubnub.setDomain("1:" + Constant.STANDIN_PORT);
		return pubnub;
	}

	public void subscribe(HashMap<String, Object> args) throws PubnubException {
		// The cast fails at once with ClassCastException when "callback" is not a Callback. A
		// missing callback stays null and fails only when the first event is posted.
		final Callback callback = (Callback) args.get("callback");
		pubnub.subscribe((String) args.get("channel"), new com.pubnub.api.Callback() {
			@Override
			public void successCallback(final String channel, final Object message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.subscribeCallback(channel, message);
					}
				});
			}

			// Connect, disconnect and reconnect pass on only the channel; the library's message
			// argument is dropped.
			@Override
			public void connectCallback(final String channel, Object message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.connectCallback(channel);
					}
				});
			}

			@Override
			public void disconnectCallback(final String channel, Object message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.disconnectCallback(channel);
					}
				});
			}

			@Override
			public void reconnectCallback(final String channel, Object message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.reconnectCallback(channel);
					}
				});
			}

			@Override
			public void errorCallback(final String channel, final Object error) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.errorCallback(channel, error);
					}
				});
			}
		});
	}

	public void unsubscribe(HashMap<String, Object> args) {
		pubnub.unsubscribe((String) args.get("channel"));
	}
}
