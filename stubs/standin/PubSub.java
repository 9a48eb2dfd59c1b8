// Stand-in for the PubNub service (part of StandInServer): a small broker for the HTTP protocol pubnub 3.7.10 uses:
// GET /time/0, subscribe long-polls by timetoken (/subscribe/{sub}/{channels}/0/{tt} and /v2/subscribe/{sub}/{channels}/0?tt=),
// /publish/{pub}/{sub}/{sig}/{channel}/0/{json} and presence leave. Each channel keeps its last 100 messages.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class PubSub {
	private static final class Msg {
		final long tt;
		final String channel;
		final Object body;

		Msg(long tt, String channel, Object body) {
			this.tt = tt;
			this.channel = channel;
			this.body = body;
		}
	}

	private final Map<String, LinkedList<Msg>> channels = new HashMap<String, LinkedList<Msg>>();
	private long lastTt;
	private boolean closed;

	/** A timetoken counts 100 ns steps; each one is larger than the last. */
	synchronized long now() {
		lastTt = Math.max(System.currentTimeMillis() * 10000L, lastTt + 1);
		return lastTt;
	}

	synchronized long publish(String channel, Object body) {
		LinkedList<Msg> list = channels.get(channel);
		if (list == null) {
			list = new LinkedList<Msg>();
			channels.put(channel, list);
		}
		long tt = now();
		list.add(new Msg(tt, channel, body));
		if (list.size() > 100) list.removeFirst();
		notifyAll();
		return tt;
	}

	synchronized void close() {
		closed = true;
		notifyAll();
	}

	/** [[msg, ...], "tt"], plus the channel of each message when several are asked; waits for one up to waitMs. */
	synchronized List<Object> subscribe(String[] names, long since, long waitMs) throws InterruptedException {
		List<Msg> found = new ArrayList<Msg>();
		long deadline = System.currentTimeMillis() + waitMs;
		while (since != 0) {
			for (String name : names) {
				LinkedList<Msg> list = channels.get(name);
				if (list == null) continue;
				for (Msg m : list) {
					if (m.tt > since) found.add(m);
				}
			}
			long left = deadline - System.currentTimeMillis();
			if (!found.isEmpty() || closed || left <= 0) break;
			wait(left);
		}
		Collections.sort(found, new Comparator<Msg>() {
			public int compare(Msg a, Msg b) {
				return Long.compare(a.tt, b.tt);
			}
		});
		List<Object> bodies = new ArrayList<Object>();
		StringBuilder from = new StringBuilder();
		for (Msg m : found) {
			bodies.add(m.body);
			from.append(from.length() == 0 ? "" : ",").append(m.channel);
		}
		long tt = since == 0 ? now() : found.isEmpty() ? since : found.get(found.size() - 1).tt;
		List<Object> reply = Json.arr(bodies, String.valueOf(tt));
		if (names.length > 1 && !found.isEmpty()) reply.add(from.toString());
		return reply;
	}

	/** null when the path is not PubNub's. */
	StandInServer.Reply handle(List<String> seg, Json.Obj query) throws InterruptedException {
		int n = seg.size();
		if (n == 2 && seg.get(0).equals("time")) {
			return StandInServer.json(200, Json.arr(now()));
		}
		if (n == 5 && (seg.get(0).equals("subscribe") || seg.get(1).equals("subscribe"))) {
			boolean v1 = seg.get(0).equals("subscribe");
			String tt = v1 ? seg.get(4) : query.str("tt");
			return StandInServer.json(200, subscribe(seg.get(v1 ? 2 : 3).split(","), tt.isEmpty() ? 0 : Long.parseLong(tt), 20000));
		}
		if (n == 7 && seg.get(0).equals("publish")) {
			Object body;
			try {
				body = Json.parse(seg.get(6));
			} catch (RuntimeException e) {
				body = seg.get(6);
			}
			return StandInServer.json(200, Json.arr(1, "Sent", String.valueOf(publish(seg.get(4), body))));
		}
		if (n > 2 && seg.get(0).equals("v2") && seg.get(1).equals("presence")) {
			Json.Obj reply = Json.obj("status", 200, "message", "OK", "service", "Presence");
			if (seg.get(n - 1).equals("leave")) reply.put("action", "leave");
			return StandInServer.json(200, reply);
		}
		return null;
	}
}
