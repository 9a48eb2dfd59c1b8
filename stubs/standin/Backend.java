// Stand-in for the app's dispatch backend (part of StandInServer), not the real server: POST /CabServices/{method},
// its promo/fare service under /igore/ and Paytm's status API (billing: always answers unpaid). Users, SMS codes,
// drivers, rides and promos live in memory; drivers appear near where the app looks; a run plays the driver (control).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import standin.Json.Obj;
import standin.StandInServer.Reply;

import static standin.Json.arr;
import static standin.Json.obj;
import static standin.StandInServer.json;

final class Backend {
	/** id, name, icon, price per km, tax percent, drivers kept near a customer. */
	static final String[][] VEHICLES = {{"1", "Auto", "auto", "13", "0", "3"}, {"2", "Taxi", "taxi", "18", "5", "2"}};
	static final String[] CITIES = {"Pune", "Mumbai", "Bangalore"};
	/** code, display name, description, rupees off. */
	static final String[][] PROMOS = {{"WELCOME50", "Welcome offer", "Rs. 50 off your ride", "50"}, {"RIDE10", "Ride 10", "Rs. 10 off", "10"}};
	static final String[] NAMES = {"Ramesh Patil", "Suresh Kumar", "Anil Shinde", "Vijay Rao"};
	static final String ACTIVE = "PRS PRA PRW PPU";

	private final PubSub pubsub;
	private final Geo geo;
	private final String host;
	private final Random random = new Random();
	private final Map<String, Obj> users = new LinkedHashMap<String, Obj>(), drivers = new LinkedHashMap<String, Obj>();
	private final List<Obj> rides = new ArrayList<Obj>();
	private final Map<String, String> sms = new LinkedHashMap<String, String>(), partners = new LinkedHashMap<String, String>();

	Backend(PubSub pubsub, Geo geo, String host) {
		this.pubsub = pubsub;
		this.geo = geo;
		this.host = host;
	}

	private static Obj res(String code, String message, Object... more) {
		Obj m = obj("code", code, "message", message);
		m.putAll(obj(more));
		return m;
	}

	private static Reply ok(Object o) {
		return json(200, o);
	}

	private static Obj with(Obj r, Object... more) {
		Obj m = obj();
		m.putAll(r);
		m.putAll(obj(more));
		return m;
	}

	private Obj userBy(String key, String value) {
		for (Obj u : users.values()) {
			if (value.length() > 0 && value.equalsIgnoreCase(u.str(key))) return u;
		}
		return null;
	}

	private String sendSms(String cellNo) {
		sms.put(cellNo, String.format("%04d", random.nextInt(10000)));
		return sms.get(cellNo);
	}

	private static Obj userData(Obj u) {
		return obj("userId", u.get("userId"), "cellNo", u.get("cellNo"), "email", u.get("email"),
				"channel_name", u.get("channel_name"), "server_channel_name", u.get("server_channel_name"));
	}

	static String[] vehicle(String id) {
		for (String[] v : VEHICLES) {
			if (v[0].equals(id)) return v;
		}
		return null;
	}

	/** The id of a served city, given its name or id; else null. */
	static String cityId(String city) {
		for (int i = 0; i < CITIES.length; i++) {
			if (CITIES[i].equalsIgnoreCase(city.trim()) || city.equals("" + (i + 1))) return "" + (i + 1);
		}
		return null;
	}

	/** The ride with that id, or the user's latest (anyone's when userId is null). */
	private Obj ride(String rideId, String userId) {
		for (int i = rides.size() - 1; i >= 0; i--) {
			Obj r = rides.get(i);
			if (rideId != null ? r.str("rideId").equals(rideId) : userId == null || r.str("userId").equals(userId)) return r;
		}
		return null;
	}

	synchronized Reply service(String method, Obj p) {
		Obj o = serve(method, p);
		return o == null ? json(404, res("0", "Unknown method " + method)) : ok(o);
	}

	private Obj serve(String method, Obj p) {
		Obj u = users.get(p.str("userId")), r = ride(p.str("rideId"), null), d = drivers.get(p.str("driverId"));
		if (method.equals("ACB_registerCustomer")) return register(p);
		if (method.equals("ACB_generateCode")) return generateCode(p);
		if (method.equals("ACB_approveUser")) {
			u = userBy("cellNo", p.str("cellNo"));
			return u == null ? res("0", "Unknown mobile number.") : !p.str("code").trim().equals(u.get("smscode"))
					? res("0", "Invalid verification code.") : res("1", "Mobile number verified.", "data", userData(u));
		}
		if (method.equals("ACB_updateCustomerCellNo")) {
			if (u == null || !p.str("newCellNo").equals(u.get("newCellNo")) || !p.str("verificationCode").trim().equals(u.get("newCode"))) {
				return res("0", "Invalid verification code.");
			}
			u.put("cellNo", u.remove("newCellNo"));
			return res("1", "Mobile number updated.", "data", userData(u));
		}
		if (method.equals("ACB_getCustInitialInfo")) {
			List<Object> cities = arr();
			for (String c : CITIES) {
				cities.add(obj("cityId", cityId(c), "cityName", c));
			}
			Obj limits = obj("minutesLimit", "5", "minutesAboveLimit", "2", "minutesBelowLimit", "2", "minutesLimitBC", "5",
					"minutesAboveLimitBC", "2", "minutesBelowLimitBC", "2");
			return res("1", "", "data", obj("cities", cities, "boundryTimeConfig", limits, "cancellationReasons", arr(obj("title",
					"Late", "reason", "Driver is taking too long"), obj("title", "Plans", "reason", "I changed my plans"),
					obj("title", "Other", "reason", "Other"))));
		}
		if (method.equals("ACB_getDriversArroundMe")) return driversAround(p);
		if (method.equals("ACB_getDriverLocation_new")) {
			if (d == null) return res("0", "Unknown driver.");
			moveDriver(d);
			return res("1", "", "data", obj("driverId", d.get("driverId"), "latitude", d.get("lat"), "longitude", d.get("lng")));
		}
		if (method.equals("ACB_paymentTransaction")) {
			if (r == null || !r.str("rideStatus").equals("PRC")) return res("0", "No completed ride " + p.str("rideId"));
			r.putAll(obj("paymentMethod", p.str("paymentMethod"), "paymentStatus", p.str("paymentStatus")));
			if (!p.str("paymentMethod").equalsIgnoreCase("PayTm")) return res("1", "Payment saved.", "rideId", r.get("rideId"));
			if (r.str("orderId").isEmpty()) r.put("orderId", "ORD" + r.get("rideId") + "-" + random.nextInt(1000));
			return res("1", "Payment saved.", "rideId", r.get("rideId"), "orderId", r.get("orderId"));
		}
		if (method.equals("ACB_setCustRating")) {
			if (r == null || !(p.num("rating") >= 0 && p.num("rating") <= 5)) return res("0", "Unknown ride.");
			r.put("customerRating", p.str("rating"));
			return res("1", "Thank you for rating the driver.");
		}
		if (u == null) return res("0", "Unknown user.");
		if (method.equals("ACB_getPersonalInfo")) return res("1", "", "data", userData(u));
		if (method.equals("ACB_rideRequest")) return rideRequest(u, p);
		if (method.equals("ACB_getCustomerStatusDetail")) {
			// a completed ride shows until the app reports its payment
			r = ride(null, u.str("userId"));
			return r == null || !r.str("paymentMethod").isEmpty() ? res("0", "No ride running.") : res("1", "", "datatosend", r);
		}
		if (method.equals("ACB_recentRides")) {
			List<Object> rows = arr();
			for (int i = rides.size() - 1; i >= 0; i--) {
				r = rides.get(i);
				if (r.get("userId").equals(u.get("userId")) && "PRC PRX".contains(r.str("rideStatus"))) rows.add(with(r, "rideType", r.get("vehicleName")));
			}
			return res("1", "", "data", rows);
		}
		if (method.equals("ACB_cancelRide")) {
			String st = r == null || !r.get("userId").equals(u.get("userId")) ? "" : r.str("rideStatus");
			if (st.equals("PPU") || st.equals("PRC")) return res("0", "You can't cancel ride bcoz its already started");
			if (st.equals("PRX") || st.equals("PRF")) return res("0", "Ride Already Cancelled");
			if (st.isEmpty()) return res("0", "Unknown ride.");
			r.putAll(obj("rideStatus", "PRX", "reasonForCancellation", p.str("reasonForCancellation"), "cancelledBy", p.str("cust_cell_no")));
			drivers.get(r.str("driverId")).remove("rideId");
			return res("1", "Your ride is cancelled.");
		}
		if (!method.equals("ACB_postDeviceToken") && !method.equals("ACB_updateDeviceInfo")) return null;
		u.putAll(with(p, "userId", u.get("userId")));
		return res("1", "Device details saved.");
	}

	private Obj register(Obj p) {
		String cell = p.str("cellNo"), email = p.str("email").trim();
		if (cell.isEmpty() || email.isEmpty()) return res("0", "Mobile number and e-mail are required.");
		Obj byCell = userBy("cellNo", cell), byEmail = userBy("email", email), u = byCell != null ? byCell : byEmail;
		if (!p.str("isUpdate").equals("true") && u != null) {
			// the app reads 7: both known, 1: the number known, 2: the e-mail known
			return res("0", (byCell == null ? "This e-mail is" : byEmail == null ? "This mobile number is" : "This mobile number and e-mail are")
					+ " already registered.", "errorcode", byCell == null ? "2" : byEmail == null ? "1" : "7");
		}
		if (u == null) {
			String id = "" + (users.size() + 1);
			u = obj("userId", id, "channel_name", "cust_" + id, "server_channel_name", "server_cust_" + id,
					"promos", new ArrayList<String>(), "rewards", 0.0);
			users.put(id, u);
		}
		u.putAll(obj("cellNo", cell, "email", email, "smscode", sendSms(cell)));
		addPromo(u, p.str("promoCode"));
		return res("1", "A verification code was sent to " + cell, "data", userData(u), "smscode", u.get("smscode"));
	}

	/** methodType 1 sends the user's code again; 2 sends a code to the new number the user wants. */
	private Obj generateCode(Obj p) {
		Obj u = userBy("cellNo", p.str("cellNo")), other = userBy("cellNo", p.str("newCellNo"));
		String to = p.str("methodType").equals("2") ? p.str("newCellNo") : u == null ? "" : u.str("cellNo");
		if (u == null || to.isEmpty() || other != null && other != u) return res("0", "Unknown or already registered number.");
		u.putAll(p.str("methodType").equals("2") ? obj("newCellNo", to, "newCode", sendSms(to)) : obj("smscode", sendSms(to)));
		return res("1", "A verification code was sent to " + to);
	}

	/** Free drivers of the vehicle type within km of the point, nearest first. */
	private List<Obj> driversNear(double lat, double lng, String type, double km) {
		List<Obj> found = new ArrayList<Obj>();
		for (Obj d : drivers.values()) {
			d.put("distance", Geo.km(lat, lng, d.num("lat"), d.num("lng")));
			if (!d.containsKey("rideId") && d.num("distance") <= km && type.equals(d.get("vehicleType"))) {
				int i = 0;
				while (i < found.size() && found.get(i).num("distance") < d.num("distance")) i++;
				found.add(i, d);
			}
		}
		return found;
	}

	private Obj driversAround(Obj p) {
		double lat = p.num("srcLat"), lng = p.num("srcLong");
		String city = p.str("cityName").trim();
		boolean served = !Double.isNaN(lat + lng) && (city.isEmpty() || city.equals("0") || cityId(city) != null);
		List<Object> data = arr(), vehicleData = arr();
		for (String[] v : VEHICLES) {
			List<Obj> near = served ? driversNear(lat, lng, v[0], 3) : new ArrayList<Obj>();
			while (served && near.size() < Integer.parseInt(v[5])) {
				// the fleet grows where customers look: a new driver 0.4 to 1.6 km away
				int id = drivers.size() + 1;
				double angle = id * 2.4, km = 0.4 + (id % 4) * 0.4;
				drivers.put("" + id, obj("driverId", "" + id, "driverName", NAMES[id % NAMES.length], "vehicleType", v[0],
						"vehicleNo", "MH12 " + v[1].substring(0, 2).toUpperCase() + " " + (1000 + id), "driverContact", "+91980000" + (1000 + id),
						"driverImage", host + "/icons/driver.png", "driver_rating", "4.0", "lat", lat + km / 111 * Math.cos(angle),
						"lng", lng + km / 111 / Math.cos(Math.toRadians(lat)) * Math.sin(angle)));
				near = driversNear(lat, lng, v[0], 3);
			}
			for (Obj d : near) {
				data.add(obj("driverId", d.get("driverId"), "lat", d.get("lat"), "lng", d.get("lng"), "vehicleType", Integer.valueOf(v[0])));
			}
			Obj vd = obj("id", v[0], "name", v[1], "btn_icon", host + "/icons/" + v[2] + ".png",
					"map_icon", host + "/icons/" + v[2] + "_map.png", "driver_count", near.size());
			if (!near.isEmpty()) vd.put("nearest_driver_message", "Nearest " + v[2] + " is " + eta(near.get(0).num("distance")) / 60 + " min away.");
			vehicleData.add(vd);
		}
		String code = Double.isNaN(lat + lng) ? "0" : !served ? "2" : data.isEmpty() ? "0" : "1";
		return res(code, code.equals("2") ? "Service is not available in " + city : "", "data", data, "vehicleData", vehicleData);
	}

	/** Seconds to drive a straight-line distance, as the Distance Matrix stand-in counts them; at least a minute. */
	static long eta(double km) {
		return Math.max(60, Math.round(km * Geo.ROAD_FACTOR / Geo.KMH * 3600));
	}

	private Obj rideRequest(Obj u, Obj p) {
		String[] v = vehicle(p.str("vehicleId"));
		Obj last = ride(null, u.str("userId"));
		if (last != null && ACTIVE.contains(last.str("rideStatus"))) return res("0", "A ride is already running.");
		List<Obj> near = v == null ? new ArrayList<Obj>() : driversNear(p.num("srcLat"), p.num("srcLong"), v[0], 5);
		if (near.isEmpty()) return res("0", "No " + (v == null ? "vehicle" : v[1]) + " available near you at the moment.");
		Obj d = near.get(0);
		String id = "" + (rides.size() + 1);
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		Geo.Place src = geo.nearest(p.num("srcLat"), p.num("srcLong"));
		Obj r = obj("rideId", id, "generatedRideId", "RN" + (100000 + rides.size() + 1), "rideStatus", "PRS",
				"userId", u.get("userId"), "rideType", v[0], "vehicleName", v[1], "srcLat", p.str("srcLat"), "srcLong",
				p.str("srcLong"), "srcStreet", p.str("srcStreet"), "srcCity", p.str("srcCity"), "srcState", src == null ? "" : src.state,
				"destStreet", "", "destCity", "", "destState", "", "cust_cell_no", p.str("cust_cell_no"), "customer_channel", u.get("channel_name"),
				"driverId", d.get("driverId"), "driver_channel", "drv_" + d.get("driverId"), "dateTime", gmt.format(new Date()));
		if (promo(p.str("promoCode"), u.str("userId")) != null) r.put("promo", p.str("promoCode"));
		d.put("rideId", id);
		rides.add(r);
		return res("1", "Your request is sent to nearby drivers.", "datatosend", r);
	}

	/** Each look at an accepted ride's driver finds him 40% closer to the pickup; once started he drives off. */
	private void moveDriver(Obj d) {
		Obj r = ride(d.str("rideId"), null);
		boolean coming = r != null && r.str("rideStatus").equals("PRA"), started = r != null && r.str("rideStatus").equals("PPU");
		double lat = d.num("lat"), lng = d.num("lng");
		lat += coming ? (r.num("srcLat") - lat) * 0.4 : started ? 0.002 : 0;
		lng += coming ? (r.num("srcLong") - lng) * 0.4 : started ? 0.002 : 0;
		d.putAll(obj("lat", lat, "lng", lng));
		if (coming) r.put("ETA", eta(Geo.km(lat, lng, r.num("srcLat"), r.num("srcLong"))));
		if (r != null) r.putAll(obj("driverLat", lat, "driverLong", lng));
	}

	/** Paytm's transaction status: the billing stand-in never reports a payment as made. */
	synchronized Reply paytmStatus(String jsonData) {
		// Paytm's status request also carries MID and CHECKSUMHASH, which Paytm checks; this stub
		// reads only ORDERID and checks nothing else.
		Object order = ((Obj) Json.parse(jsonData)).get("ORDERID");
		for (Obj r : rides) {
			if (r.str("orderId").equals(order)) {
				// The answer holds only these fields, without others Paytm's carries such as
				// TXNID, BANKTXNID and RESPCODE; TXNAMOUNT is the amount string with two decimals
				// that control's complete step wrote.
				return ok(obj("ORDERID", order, "TXNAMOUNT", r.get("amount"), "STATUS", "TXN_FAILURE", "RESPMSG", "Payment not made"));
			}
		}
		return ok(obj("ORDERID", order, "STATUS", "TXN_FAILURE", "RESPMSG", "Invalid Order Id."));
	}

	// ---- promo and fare service (/igore/) ----

	/** The promo a code names: one of PROMOS, or another user's share code "INVITE<userId>"; else null. */
	private String[] promo(String code, String userId) {
		for (String[] pr : PROMOS) {
			if (pr[0].equalsIgnoreCase(code.trim())) return pr;
		}
		String c = code.toUpperCase(Locale.ENGLISH), owner = c.startsWith("INVITE") ? c.substring(6) : "";
		return users.containsKey(owner) && !owner.equals(userId) ? new String[] {c, "Friend's invite", "Rs. 25 off, from a friend", "25"} : null;
	}

	@SuppressWarnings("unchecked")
	private boolean addPromo(Obj u, String code) {
		String[] pr = promo(code, u.str("userId"));
		List<String> list = (List<String>) u.get("promos");
		if (pr != null && !list.contains(pr[0])) list.add(pr[0]);
		return pr != null;
	}

	private static Reply errors(String message) {
		return ok(obj("errors", arr(obj("message", message))));
	}

	@SuppressWarnings("unchecked")
	synchronized Reply igore(String verb, List<String> s, Obj q) {
		int n = s.size();
		String path = verb + " " + (n > 1 ? s.get(0) + "/" + s.get(1) : ""), last = n > 0 ? s.get(n - 1) : "";
		Obj u = users.get(n > 3 && s.get(0).equals("users") ? s.get(1) : n == 12 ? s.get(8) : last);
		if (path.equals("GET partners/apikey") && n == 3) {
			if (!partners.containsKey(last)) partners.put(last, "" + (partners.size() + 1));
			return ok(obj("id", partners.get(last), "api_key", last));
		}
		if (path.equals("GET services/partner") && n == 3) {
			return partners.containsValue(last) ? ok(arr(obj("id", "1", "partner_id", last))) : errors("Unknown partner");
		}
		if (path.equals("GET promos/rewards") && n == 4) {
			return u == null ? errors("Unknown user") : ok(obj("user_id", last, "sum_rewards", u.get("rewards")));
		}
		if (path.startsWith("GET users/") && n == 4 && s.get(2).equals("codes")) {
			return ok(u == null ? arr() : arr(obj("code", "INVITE" + s.get(1))));
		}
		if (path.equals("GET promos/user") && n == 3) {
			List<Object> list = arr();
			for (String code : u == null ? new ArrayList<String>() : (List<String>) u.get("promos")) {
				String[] pr = promo(code, last);
				list.add(obj("code", pr[0], "display_name", pr[1], "description", pr[2]));
			}
			return ok(list);
		}
		if (verb.equals("PUT") && last.equals("check") && (n == 4 || n == 12) && s.get(n - 3).equals("code")) {
			// valid: 200 with no body, and the code joins the user's promos
			if (promo(s.get(n - 2), n == 12 ? s.get(8) : null) == null) return errors("Invalid promo code");
			if (n == 12 && cityId(s.get(4)) == null) return errors("Promo code is not valid in this city");
			if (n == 12 && (u == null || !addPromo(u, s.get(n - 2)))) return errors("Invalid promo code");
			return new Reply(200, null, null);
		}
		if (verb.equals("PUT") && n == 8 && s.get(5).equals("share")) {
			u = users.get(q.str("to"));
			if (u == null || !addPromo(u, s.get(4))) return errors(u == null ? "Unknown user" : "Invalid promo code");
			return ok(obj("id", ((List<String>) u.get("promos")).size(), "code", s.get(4)));
		}
		if (path.equals("GET fares/partner") && n == 9) {
			String[] v = vehicle(last);
			return cityId(s.get(4)) == null ? errors("No fares for this market") : ok(v == null ? arr() : arr(fare(v)));
		}
		return json(404, obj("errors", arr(obj("message", "No such path"))));
	}

	private static Obj fare(String[] v) {
		List<Object> slots = arr();
		for (int day = 0; day < 7; day++) {
			slots.add(obj("start_time", "05:00", "end_time", "23:00", "week_day", day));
		}
		int perKm = Integer.parseInt(v[3]);
		return obj("id", v[0], "display_name", v[1] + " day fare", "description", "Minimum fare for the first 2 km, then Rs. "
				+ perKm + " per km", "per_km_price", perKm, "tax_percent", Integer.parseInt(v[4]), "total_price", fareFor(v, 0),
				"convenience_charge", 10, "prices", arr(obj("min_km", 0, "max_km", 2, "per_km_price", perKm),
				obj("min_km", 2, "per_km_price", perKm)), "time_slots", slots, "vehicle", arr(obj("id", Integer.valueOf(v[0]))));
	}

	/** The rate card's fare: 2 km at least, tax, and 10 for convenience. */
	static long fareFor(String[] v, double km) {
		return Math.round(Integer.parseInt(v[3]) * Math.max(km, 2) * (100 + Integer.parseInt(v[4])) / 100.0 + 10);
	}

	/**
	 * POST /control/{action}?rideId= (default: the latest running ride): accept (PRA), waiting or arrive (PRW: waits at
	 * the pickup), start (PPU), complete&fare=&km= (PRC; by default km from the driver's way, fare from the rate card),
	 * reject (PRF), number&number= (new phone). Each publishes the app's message on the customer's channel and answers
	 * the ride. sms?cellNo= answers the last code sent to a number.
	 */
	@SuppressWarnings("unchecked")
	synchronized Reply control(String action, Obj p) {
		if (action.equals("sms")) {
			String code = sms.get(p.str("cellNo"));
			return code == null ? json(404, obj("error", "no code sent to " + p.str("cellNo"))) : ok(obj("cellNo", p.str("cellNo"), "code", code));
		}
		Obj r = ride(p.containsKey("rideId") ? p.str("rideId") : null, null);
		if (r == null || !p.containsKey("rideId") && !ACTIVE.contains(r.str("rideStatus"))) return json(404, obj("error", "no such ride"));
		String[] step = {"accept", "PRS", "PRA", "driverRideResponse", "waiting", "PRA", "PRW", "driverWaiting", "arrive", "PRA",
				"PRW", "driverWaiting", "start", "PRA PRW", "PPU", "driverArrived", "complete", "PRW PPU", "PRC", "rideComplete",
				"reject", "PRS", "PRF", "allDriverRrejected", "number", ACTIVE, null, "driverNumberChanged"};
		int k = 0;
		while (k < step.length && !step[k].equals(action)) k += 4;
		if (k == step.length) return json(404, obj("error", "unknown action " + action));
		if (!step[k + 1].contains(r.str("rideStatus"))) {
			return json(409, obj("error", "ride " + r.get("rideId") + " is " + r.get("rideStatus") + "; " + action + " needs " + step[k + 1]));
		}
		Obj d = drivers.get(r.str("driverId")), u = users.get(r.str("userId"));
		double lat = r.num("srcLat"), lng = r.num("srcLong");
		if (action.equals("accept")) {
			for (String key : new String[] {"driverName", "vehicleNo", "driverImage", "driver_rating", "driverContact"}) {
				r.put(key, d.get(key));
			}
			r.putAll(obj("driverLat", d.get("lat"), "driverLong", d.get("lng"), "ETA", eta(Geo.km(lat, lng, d.num("lat"), d.num("lng")))));
		} else if ("PRW".equals(step[k + 2])) {
			d.putAll(obj("lat", lat, "lng", lng));
			r.putAll(obj("driverLat", lat, "driverLong", lng, "ETA", 0));
		} else if (action.equals("complete")) {
			double km = p.containsKey("km") ? p.num("km") : Math.max(1, Geo.km(lat, lng, d.num("lat"), d.num("lng")) * Geo.ROAD_FACTOR);
			double fare = p.containsKey("fare") ? p.num("fare") : fareFor(vehicle(r.str("rideType")), km);
			if (Double.isNaN(km + fare)) return json(400, obj("error", "bad fare or km"));
			String[] pr = promo(r.str("promo"), u.str("userId"));
			double amount = Math.max(0, fare - (pr == null ? 0 : Integer.parseInt(pr[3])));
			if (pr != null) ((List<String>) u.get("promos")).remove(pr[0]);
			u.put("rewards", Math.round((u.num("rewards") + amount * 0.05) * 100) / 100.0);
			Geo.Place dest = geo.nearest(d.num("lat"), d.num("lng"));
			r.putAll(obj("fare", String.format(Locale.ENGLISH, "Rs. %.0f", fare), "distanceOfRide", String.format(Locale.ENGLISH,
					"%.1f km", km), "amount", String.format(Locale.ENGLISH, "%.2f", amount), "paymentStatus", "Pending", "paymentMethod", "",
					"destStreet", dest == null ? "" : dest.address(), "destCity", dest == null ? "" : dest.city, "destState", dest == null ? "" : dest.state));
		} else if (action.equals("number")) {
			d.put("driverContact", p.str("number"));
			r.put("driverContact", p.str("number"));
		}
		if (step[k + 2] != null) r.put("rideStatus", step[k + 2]);
		if (action.equals("complete") || action.equals("reject")) d.remove("rideId");
		// the message carries the whole ride: the app keeps the accepted one as its ride info
		pubsub.publish(u.str("channel_name"), action.equals("number") ? obj("purpose", step[k + 3], "rideId", r.get("rideId"),
				"driverContact", r.get("driverContact")) : with(r, "purpose", step[k + 3]));
		return ok(r);
	}
}
