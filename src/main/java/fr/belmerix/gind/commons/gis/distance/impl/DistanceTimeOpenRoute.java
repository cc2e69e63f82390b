/*
 * Fetches a driving route between two localizations from OpenRouteService and returns it as a
 * GJaxbPair with both endpoints and one route. findJourney builds a GET URL with the fastest car
 * profile, km units and GeoJSON geometry, sends it with a new JAX-RS client and increments a
 * shared static call counter. A 200 response becomes one leg plus a {lat,lng} polyline summary. A
 * 429 response waits five seconds and calls the method again, and any other status throws.
 */
package fr.belmerix.gind.commons.gis.distance.impl;

import fr.belmerix.gind.commons.gis.distance.api.DistanceTimeItf;
import fr.belmerix.gind.distance.data.GJaxbLeg;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;
import fr.belmerix.gind.distance.data.GJaxbRoute;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistanceTimeOpenRoute implements DistanceTimeItf {
	private static Logger LOG = LoggerFactory.getLogger(DistanceTimeOpenRoute.class.getName());

	/**
	 * Shared by all instances and incremented for every request sent, so each 429 retry adds
	 * another count.
	 */
	public static long OPENROUTESERVICE_CALLS = 0;

	private String openRouteKey = null;

	public DistanceTimeOpenRoute(String key) {
		this.openRouteKey = key;
	}

	@Override
	public GJaxbPair findJourney(GJaxbLocalization departure, GJaxbLocalization destination) throws Exception {

		GJaxbPair pair = new GJaxbPair();
		pair.setLocalizationStart(new GJaxbPair.LocalizationStart());
		pair.getLocalizationStart().setLocalization(departure);

		pair.setLocalizationEnd(new GJaxbPair.LocalizationEnd());
		pair.getLocalizationEnd().setLocalization(destination);

		Client client = ClientBuilder.newClient();

		String link = System.getProperty("openrouteservice.url", "https://api.openrouteservice.org") + "/directions?";

		// %2C and %7C are the URL-encoded comma and pipe. This service takes longitude first, so
		// the parameter reads lng,lat|lng,lat, for example 1.5%2C43.6%7C2.1%2C44.0.
		link += "&coordinates=" + departure.getPoint().getLongitude() + "%2C" + departure.getPoint().getLatitude();
		link += "%7C" + destination.getPoint().getLongitude() + "%2C" + destination.getPoint().getLatitude();
		link += "&profile=driving-car&preference=fastest";
		link += "&units=km";
		link += "&language=en";
		link += "&geometry=true&geometry_format=geojson";
		link += "&instructions=false&instructions_format=text";
		link += "&options=%7B%7D";
		link += "&id=abc";
		link += "&api_key=" + openRouteKey;

		// the API key is masked before logging
		LOG.trace("Requesting OpenRouteService {}", link.replace("&api_key=" + openRouteKey, "&api_key=***"));
		WebTarget webResource = client.target(link);

		Response response = webResource.request().buildGet().invoke();
		OPENROUTESERVICE_CALLS++;

		if (response.getStatus() == 200) {
			String output = response.readEntity(String.class);
			// The entity must be read before close, because closing the client releases the
			// response.
			client.close();

			LOG.trace("OpenRouteService Response ({}) {}", OPENROUTESERVICE_CALLS, output);

			JSONObject jsonAPI = new JSONObject(output);

			// Only the first route is read. org.json's getters throw JSONException when a key or
			// index is missing, so a 200 reply without routes ends the call with an exception
			// instead of returning an empty pair.
			JSONArray journey = jsonAPI.getJSONArray("routes").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
			JSONArray travel = new JSONArray();

			// The summary lists the departure, every geometry vertex, then the destination, so N
			// vertices produce N+2 points.
			String departureString = "{\"lat\":" + departure.getPoint().getLatitude() + ",\"lng\":" + departure.getPoint().getLongitude() + "}";
			travel.put(new JSONObject(departureString));
			// GeoJSON coordinates are [longitude, latitude]
			for (int i = 0; i < journey.length(); i++) {
				JSONArray move = journey.getJSONArray(i);
				String jsonString = "{\"lat\":";
				// The raw JSON values are appended as text, so numbers keep the form the service
				// sent.
				jsonString += move.get(1);
				jsonString += ",\"lng\":";
				jsonString += move.get(0);
				jsonString += "}";
				travel.put(new JSONObject(jsonString));
			}
			String destinationString = "{\"lat\":" + destination.getPoint().getLatitude() + ",\"lng\":" + destination.getPoint().getLongitude() + "}";
			travel.put(new JSONObject(destinationString));
			GJaxbRoute route = new GJaxbRoute();
			GJaxbLeg leg = new GJaxbLeg();

			// Duration is stored as returned. The distance is in kilometres because the request
			// sets units=km, and the ×1000 turns it into metres, for example 3.2 becomes 3200.0.
			leg.setDuration(Double.parseDouble(jsonAPI.getJSONArray("routes").getJSONObject(0).getJSONObject("summary").get("duration").toString()));
			leg.setDistance(Double.parseDouble(jsonAPI.getJSONArray("routes").getJSONObject(0).getJSONObject("summary").get("distance").toString()) * 1000);

			route.getLeg().add(leg);
			route.setSummary(travel.toString());
			pair.getRoute().add(route);
		} else {
			String error = response.readEntity(String.class);
			client.close();
			LOG.warn("Error from OpenRouteService server (HTTP {}): {}", response.getStatus(), error);
			// rate limited: wait and try again
			if (response.getStatus() == 429) {
				// The sleep blocks the calling thread. The recursive call builds a fresh client
				// and request, and this repeats for each 429 received.
				Thread.sleep(5000);
				return findJourney(departure, destination);
			}
			// Any status other than 200 or 429 is logged with its body and then thrown.
			throw new Exception("Failed on OSM Server (HTTP error code : " + response.getStatus() + ") : " + error);
		}
		return pair;
	}

}
