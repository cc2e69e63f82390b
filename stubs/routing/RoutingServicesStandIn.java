/*
 * Stand-in for the three online routing services that the library calls: Google Maps Directions,
 * MapQuest directions and OpenRouteService directions. It is not the real services: it answers the
 * requests of the library's providers on this machine, and computes every answer from the request's
 * coordinates (the great-circle distance, a time at a fixed driving speed and a straight path
 * through a few intermediate points).
 */
package routing;

import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.LatLng;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoutingServicesStandIn {

	public static final double EARTH_RADIUS_KM = 6371;
	public static final double SPEED_KMH = 50;
	/** The path holds the two endpoints and this many points between them. */
	public static final int INTERMEDIATE_POINTS = 3;

	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	private final Map<String, Long> lastCallByKey = new ConcurrentHashMap<>();
	private volatile long minIntervalMillis = 0;

	/** Starts the stand-in on this port of localhost; 0 takes a free port. */
	public RoutingServicesStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		RoutingServicesStandIn standIn = new RoutingServicesStandIn(Integer.parseInt(args[0]));
		System.out.println("Routing stand-in listening on " + standIn.url());
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** OpenRouteService answers 429 to a key that calls again sooner than this. */
	public void setMinIntervalMillis(long millis) {
		minIntervalMillis = millis;
	}

	/** How many requests were received. */
	public int requests() {
		return requests.get();
	}

	public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	public static double seconds(double km) {
		return km / SPEED_KMH * 3600;
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String param : raw == null ? new String[0] : raw.split("&")) {
			int eq = param.indexOf('=');
			if (eq > 0) {
				query.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int status = 200;
		String body;
		try {
			switch (exchange.getRequestURI().getPath()) {
			case "/maps/api/directions/json":
				// The api_key parameter is never read for this path, so a route comes back with
				// any key or none; Google Directions refuses a request that lacks a valid key.
				body = google(point(query.get("origin"), false), point(query.get("destination"), false));
				break;
			case "/directions/v2/route":
				// The distance goes out in kilometres whatever unit the request names; MapQuest's
				// directions service answers in miles unless the unit parameter asks for
				// kilometres.
				body = mapQuest(point(query.get("from"), false), point(query.get("to"), false));
				break;
			case "/directions":
				String[] coordinates = query.get("coordinates").split("\\|");
				LatLng from = point(coordinates[0], true);
				LatLng to = point(coordinates[1], true);
				Long last = lastCallByKey.put(String.valueOf(query.get("api_key")), System.currentTimeMillis());
				if (last != null && System.currentTimeMillis() - last < minIntervalMillis) {
					status = 429;
					body = "{\"error\":\"Rate limit exceeded\"}";
				} else {
					body = openRoute(from, to);
				}
				break;
			default:
				status = 404;
				body = "{\"error\":\"Unknown path\"}";
			}
		} catch (RuntimeException e) {
			// A missing or out-of-range coordinate gets HTTP 400 with a JSON error on every path;
			// Google Directions instead reports a bad request with HTTP 200 and an error status
			// such as INVALID_REQUEST in the body.
			status = 400;
			body = new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads "lat,lng", or "lng,lat" when lngFirst, and refuses a coordinate out of range. */
	private static LatLng point(String text, boolean lngFirst) {
		if (text == null) {
			throw new IllegalArgumentException("Missing coordinates");
		}
		String[] values = text.split(",");
		double lat = Double.parseDouble(values[lngFirst ? 1 : 0]);
		double lng = Double.parseDouble(values[lngFirst ? 0 : 1]);
		if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			throw new IllegalArgumentException("Coordinate out of range: " + text);
		}
		return new LatLng(lat, lng);
	}

	/** The straight path from one point to the other. */
	private static List<LatLng> path(LatLng from, LatLng to) {
		List<LatLng> path = new ArrayList<>();
		for (int i = 0; i <= INTERMEDIATE_POINTS + 1; i++) {
			double f = (double) i / (INTERMEDIATE_POINTS + 1);
			path.add(new LatLng(from.lat + (to.lat - from.lat) * f, from.lng + (to.lng - from.lng) * f));
		}
		return path;
	}

	private static double km(LatLng a, LatLng b) {
		return distanceKm(a.lat, a.lng, b.lat, b.lng);
	}

	private static JSONObject latLng(LatLng p) {
		return new JSONObject().put("lat", p.lat).put("lng", p.lng);
	}

	/** Google's distance and duration of a stretch of this many kilometers: value and text. */
	private static JSONObject distance(double km) {
		return new JSONObject().put("value", Math.round(km * 1000)).put("text", String.format("%.1f km", km));
	}

	private static JSONObject duration(double km) {
		return new JSONObject().put("value", Math.round(seconds(km))).put("text", Math.round(seconds(km) / 60) + " mins");
	}

	private static String google(LatLng from, LatLng to) {
		List<LatLng> path = path(from, to);
		JSONArray steps = new JSONArray();
		for (int i = 0; i + 1 < path.size(); i++) {
			LatLng a = path.get(i);
			LatLng b = path.get(i + 1);
			steps.put(new JSONObject().put("distance", distance(km(a, b))).put("duration", duration(km(a, b)))
					.put("start_location", latLng(a)).put("end_location", latLng(b)).put("html_instructions", "Head to " + b)
					.put("maneuver", "straight").put("travel_mode", "DRIVING")
					.put("polyline", new JSONObject().put("points", PolylineEncoding.encode(List.of(a, b)))));
		}
		double km = km(from, to);
		JSONObject leg = new JSONObject().put("distance", distance(km)).put("duration", duration(km)).put("duration_in_traffic", duration(km))
				.put("start_address", from.toString()).put("end_address", to.toString())
				.put("start_location", latLng(from)).put("end_location", latLng(to)).put("steps", steps);
		JSONObject route = new JSONObject().put("summary", "Straight line").put("legs", new JSONArray().put(leg))
				.put("overview_polyline", new JSONObject().put("points", PolylineEncoding.encode(path)));
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)).toString();
	}

	private static String mapQuest(LatLng from, LatLng to) {
		JSONArray maneuvers = new JSONArray();
		for (LatLng p : path(from, to)) {
			maneuvers.put(new JSONObject().put("startPoint", latLng(p)));
		}
		double km = km(from, to);
		JSONObject route = new JSONObject().put("distance", km).put("time", Math.round(seconds(km)))
				.put("legs", new JSONArray().put(new JSONObject().put("maneuvers", maneuvers)));
		return new JSONObject().put("route", route).toString();
	}

	private static String openRoute(LatLng from, LatLng to) {
		JSONArray coordinates = new JSONArray();
		for (LatLng p : path(from, to)) {
			coordinates.put(new JSONArray().put(p.lng).put(p.lat));
		}
		double km = km(from, to);
		JSONObject route = new JSONObject().put("summary", new JSONObject().put("distance", km).put("duration", seconds(km)))
				.put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coordinates));
		return new JSONObject().put("routes", new JSONArray().put(route)).toString();
	}
}
