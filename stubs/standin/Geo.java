// Stand-in for Google's Geocoding and Distance Matrix web APIs (part of StandInServer): GET /maps/api/geocode/json
// ?address= or ?latlng=, and /maps/api/distancematrix/json?origins=&destinations=. Places come from places.tsv;
// distances are great-circle distances times a road factor, durations at 25 km/h.
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static standin.Json.arr;
import static standin.Json.obj;

final class Geo {
	static final double ROAD_FACTOR = 1.3, KMH = 25, MAX_KM = 100;

	static final class Place {
		String name, city, state, stateShort, country, countryShort;
		double lat, lng;

		Place(String[] f) {
			name = f[0];
			lat = Double.parseDouble(f[1]);
			lng = Double.parseDouble(f[2]);
			city = f[3];
			state = f[4];
			stateShort = f[5];
			country = f[6];
			countryShort = f[7];
		}

		String address() {
			return (name.equals(city) ? "" : name + ", ") + city + ", " + state + ", " + country;
		}
	}

	final List<Place> places = new ArrayList<Place>();

	Geo() throws IOException {
		InputStream in = Geo.class.getResourceAsStream("/standin/places.tsv");
		if (in == null) in = new FileInputStream("stubs/standin/places.tsv");
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			for (String line; (line = r.readLine()) != null;) {
				if (!line.startsWith("#") && line.split("\t").length == 8) places.add(new Place(line.split("\t")));
			}
		} finally {
			r.close();
		}
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The place with the longest name found in the text, or else one whose name holds the text. */
	Place forward(String text) {
		String t = text.toLowerCase(Locale.ENGLISH).trim();
		Place best = null;
		int bestScore = 0;
		for (Place p : places) {
			String name = p.name.toLowerCase(Locale.ENGLISH);
			int score = t.contains(name) ? 2 * name.length() + 1 : name.contains(t) ? 2 * t.length() : 0;
			if (score > bestScore) {
				best = p;
				bestScore = score;
			}
		}
		return best;
	}

	/** The nearest place within MAX_KM, or null. */
	Place nearest(double lat, double lng) {
		Place best = null;
		for (Place p : places) {
			if (km(lat, lng, p.lat, p.lng) <= MAX_KM
					&& (best == null || km(lat, lng, p.lat, p.lng) < km(lat, lng, best.lat, best.lng))) best = p;
		}
		return best;
	}

	/** "lat,lng", or the place the text names; else null. */
	double[] point(String text) {
		String[] f = text.split(",");
		try {
			if (f.length == 2) return new double[] {Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())};
		} catch (NumberFormatException e) {
			// not coordinates: look the text up
		}
		Place p = forward(text);
		return p == null ? null : new double[] {p.lat, p.lng};
	}

	Json.Obj geocode(Json.Obj q) {
		double[] ll = q.containsKey("latlng") ? point(q.str("latlng")) : null;
		// Points farther than MAX_KM from every place in places.tsv get ZERO_RESULTS, unlike
		// Google, which reverse-geocodes any point it has map data for.
		Place p = ll != null ? nearest(ll[0], ll[1]) : q.containsKey("latlng") ? null : forward(q.str("address"));
		// A request with neither address nor latlng also gets ZERO_RESULTS here, where Google
		// answers INVALID_REQUEST.
		if (p == null) return obj("results", arr(), "status", "ZERO_RESULTS");
		List<Object> parts = arr();
		if (!p.name.equals(p.city)) parts.add(part(p.name, p.name, "sublocality"));
		parts.add(part(p.city, p.city, "locality"));
		parts.add(part(p.state, p.stateShort, "administrative_area_level_1"));
		parts.add(part(p.country, p.countryShort, "country"));
		Json.Obj result = obj("address_components", parts, "formatted_address", p.address(),
				"geometry", obj("location", obj("lat", p.lat, "lng", p.lng)));
		// There is always one result at most, without the place_id and types fields of Google's
		// results.
		return obj("results", arr(result), "status", "OK");
	}

	private static Json.Obj part(String longName, String shortName, String type) {
		return obj("long_name", longName, "short_name", shortName, "types", arr(type, "political"));
	}

	Json.Obj distanceMatrix(Json.Obj q) {
		List<Object> rows = arr();
		for (String from : q.str("origins").split("\\|")) {
			double[] a = point(from);
			List<Object> elements = arr();
			for (String dest : q.str("destinations").split("\\|")) {
				double[] b = point(dest);
				if (a == null || b == null) {
					elements.add(obj("status", "NOT_FOUND"));
					continue;
				}
				long meters = Math.round(km(a[0], a[1], b[0], b[1]) * ROAD_FACTOR * 1000);
				long seconds = Math.round(meters / (KMH / 3.6));
				// One minute reads "1 mins" here, where Google writes "1 min".
				elements.add(obj("distance", obj("text", String.format(Locale.ENGLISH, "%.1f km", meters / 1000.0),
						"value", meters), "duration", obj("text", Math.max(1, Math.round(seconds / 60.0)) + " mins",
						"value", seconds), "status", "OK"));
			}
			rows.add(obj("elements", elements));
		}
		// The reply lacks the origin_addresses and destination_addresses arrays that Google's
		// carries.
		return obj("rows", rows, "status", "OK");
	}
}
