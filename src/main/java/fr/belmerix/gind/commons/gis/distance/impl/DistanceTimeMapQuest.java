/*
 * Asks the MapQuest directions service for a driving route between two localizations and returns a
 * GJaxbPair holding both endpoints and at most one route. findJourney builds a GET URL from a base
 * that a system property can override, the key given to the constructor, and the two points as
 * latitude,longitude. It sends the URL with a new JAX-RS client and increments the shared static
 * call counter. On HTTP 200 it turns the first leg's maneuvers into a polyline summary and the
 * route time and distance into one leg; any other status is logged and thrown.
 */
package fr.belmerix.gind.commons.gis.distance.impl;

import fr.belmerix.gind.commons.gis.distance.api.DistanceTimeItf;
import fr.belmerix.gind.distance.data.GJaxbLeg;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;
import fr.belmerix.gind.distance.data.GJaxbRoute;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistanceTimeMapQuest implements DistanceTimeItf {
	private static Logger LOG = LoggerFactory.getLogger(DistanceTimeMapQuest.class.getName());

	/**
	 * Static, so it is shared by every instance. It is incremented as soon as the GET returns,
	 * before the status is checked, so failed requests are counted too.
	 */
	public static long MAPQUEST_CALLS = 0;

	private String mapQuestKey = null;

	public DistanceTimeMapQuest(String key) {
		this.mapQuestKey = key;

	}

	@Override
	public GJaxbPair findJourney(GJaxbLocalization departure, GJaxbLocalization destination) throws Exception {
		GJaxbPair pair = new GJaxbPair();
		pair.setLocalizationStart(new GJaxbPair.LocalizationStart());
		pair.getLocalizationStart().setLocalization(departure);

		pair.setLocalizationEnd(new GJaxbPair.LocalizationEnd());
		pair.getLocalizationEnd().setLocalization(destination);

		// The mapquest.url property is read again on every call, so changing it affects later
		// requests without building a new instance.
		String link = System.getProperty("mapquest.url", "http://www.mapquestapi.com") + "/directions/v2/route?";

		link += "&key=" + mapQuestKey;
		link += "&outFormat=json";
		link += "&from=" + departure.getPoint().getLatitude() + "," + departure.getPoint().getLongitude();
		link += "&to=" + destination.getPoint().getLatitude() + "," + destination.getPoint().getLongitude();
		link += "&locale=fr_FR";

		Client client = ClientBuilder.newClient();
		// In Jersey a value of zero means no timeout, so the request waits for as long as the
		// server takes to connect and answer.
		client.property(ClientProperties.CONNECT_TIMEOUT, 0);
		client.property(ClientProperties.READ_TIMEOUT, 0);

		// the API key is masked before logging
		LOG.trace("try to send: {}", link.replace("&key=" + mapQuestKey, "&key=***"));
		Response response = client.target(link).request(MediaType.APPLICATION_JSON).get();
		MAPQUEST_CALLS++;

		if (response.getStatus() == 200) {
			// The body is read before the client is closed, because closing the client releases
			// the response.
			String output = response.readEntity(String.class);
			client.close();
			LOG.trace("MapQuest response ({}) {}", MAPQUEST_CALLS, output);
			JSONObject jsonAPI = new JSONObject(output);
			// A route is built only when there is at least one leg with a maneuvers array. An
			// empty legs array leads to the else branch, and the pair is then returned with its
			// endpoints but no route.
			if (jsonAPI.getJSONObject("route") != null && jsonAPI.getJSONObject("route").getJSONArray("legs") != null
					&& jsonAPI.getJSONObject("route").getJSONArray("legs").length() > 0 && jsonAPI.getJSONObject("route").getJSONArray("legs").getJSONObject(0) != null
					&& jsonAPI.getJSONObject("route").getJSONArray("legs").getJSONObject(0).getJSONArray("maneuvers") != null) {
				JSONArray journey = jsonAPI.getJSONObject("route").getJSONArray("legs").getJSONObject(0).getJSONArray("maneuvers");
				JSONArray travel = new JSONArray();

				// The summary is a JSON array of {lat,lng} objects: the departure, then each
				// maneuver's start point in order, then the destination. For example, 3 maneuvers
				// give 5 points.
				String departureString = "{\"lat\":" + departure.getPoint().getLatitude() + ",\"lng\":" + departure.getPoint().getLongitude() + "}";
				travel.put(new JSONObject(departureString));
				for (int i = 0; i < journey.length(); i++) {
					JSONObject move = journey.getJSONObject(i);
					String jsonString = "{\"lat\":";
					jsonString += move.getJSONObject("startPoint").getDouble("lat");
					jsonString += ",\"lng\":";
					jsonString += move.getJSONObject("startPoint").getDouble("lng");
					jsonString += "}";
					travel.put(new JSONObject(jsonString));
				}
				String destinationString = "{\"lat\":" + destination.getPoint().getLatitude() + ",\"lng\":" + destination.getPoint().getLongitude() + "}";
				travel.put(new JSONObject(destinationString));
				GJaxbRoute route = new GJaxbRoute();
				GJaxbLeg leg = new GJaxbLeg();
				// Duration is stored exactly as the route time is returned. The toString
				// round-trip lets both numeric and string JSON values parse. The distance is then
				// scaled to metres, so 12.5 becomes 12500.0.
				leg.setDuration(Double.parseDouble(jsonAPI.getJSONObject("route").get("time").toString()));
				// distance is returned in kilometers
				leg.setDistance(Double.parseDouble(jsonAPI.getJSONObject("route").get("distance").toString()) * 1000);
				route.getLeg().add(leg);
				route.setSummary(travel.toString());
				pair.getRoute().add(route);
			} else {
				LOG.warn("no route for {} -> {}", departure.getName(), destination.getName());
			}
		} else {
			String error = response.readEntity(String.class);
			client.close();
			LOG.warn("Error from MapQuest server (HTTP {}): {}", response.getStatus(), error);
			// Every non-200 status ends the call with an exception carrying the status and body,
			// and no retry is made.
			throw new Exception("Failed on OSM Server (HTTP error code : " + response.getStatus() + ") : " + error);
		}
		return pair;
	}

}
