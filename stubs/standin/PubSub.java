// Stand-in for the PubNub service (part of StandInServer): a small broker for the HTTP protocol pubnub 3.7.10 uses:
// GET /time/0, subscribe long-polls by timetoken (/subscribe/{sub}/{channels}/0/{tt} and /v2/subscribe/{sub}/{channels}/0?tt=),
// /publish/{pub}/{sub}/{sig}/{channel}/0/{json} and presence leave. It keeps the last 1000 messages in memory.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

final class PubSub {
	/** Each message: {timetoken, channel, body}, oldest first. */
	private final LinkedList<Object[]> messages = new LinkedList<Object[]>();
	private long lastTt;
	private boolean closed;

	/** A timetoken counts 100 ns steps; each one is larger than the last. */
	synchronized long now() {
		lastTt = Math.max(System.currentTimeMillis() * 10000L, lastTt + 1);
		return lastTt;
	}

	synchronized long publish(String channel, Object body) {
		messages.add(new Object[] {now(), channel, body});
		if (messages.size() > 1000) messages.removeFirst();
		notifyAll();
		return lastTt;
	}

	synchronized void close() {
		closed = true;
		notifyAll();
	}

	/** [[msg, ...], "tt"], plus the channel of each message when several are asked; waits for one up to waitMs. */
	synchronized List<Object> subscribe(List<String> names, long since, long waitMs) throws InterruptedException {
		List<Object> bodies = new ArrayList<Object>();
		String from = "";
		long tt = since == 0 ? now() : since, deadline = System.currentTimeMillis() + waitMs;
		while (since != 0 && bodies.isEmpty() && !closed && System.currentTimeMillis() < deadline) {
			for (Object[] m : messages) {
				if ((Long) m[0] > since && names.contains(m[1])) {
					bodies.add(m[2]);
					from += (from.isEmpty() ? "" : ",") + m[1];
					tt = (Long) m[0];
				}
			}
			if (bodies.isEmpty()) wait(Math.max(1, deadline - System.currentTimeMillis()));
		}
		List<Object> reply = Json.arr(bodies, "" + tt);
		if (names.size() > 1 && !bodies.isEmpty()) reply.add(from);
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
			return StandInServer.json(200, subscribe(Arrays.asList(seg.get(v1 ? 2 : 3).split(",")), tt.isEmpty() ? 0 : Long.parseLong(tt), 20000));
		}
		if (n == 7 && seg.get(0).equals("publish")) {
			Object body;
			try {
				body = Json.parse(seg.get(6));
			} catch (RuntimeException e) {
				body = seg.get(6);
			}
			return StandInServer.json(200, Json.arr(1, "Sent", "" + publish(seg.get(4), body)));
		}
		if (n > 2 && seg.get(0).equals("v2") && seg.get(1).equals("presence")) {
			Json.Obj reply = Json.obj("status", 200, "message", "OK", "service", "Presence");
			if (seg.get(n - 1).equals("leave")) reply.put("action", "leave");
			return StandInServer.json(200, reply);
		}
		return null;
	}
}
