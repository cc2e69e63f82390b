/*
 * Estimates a journey without any network call: the great-circle distance on a sphere of radius
 * 6380 is combined with the altitude difference and divided by the average speed vMoy to give a
 * time in seconds. The result is a pair holding one route with one leg, distance in metres and
 * duration in seconds. Its summary is a JSON array of the two points.
 */
package fr.belmerix.gind.commons.gis.distance.impl;

import fr.belmerix.gind.commons.gis.distance.api.DistanceTimeItf;
import fr.belmerix.gind.distance.data.GJaxbLeg;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;
import fr.belmerix.gind.distance.data.GJaxbRoute;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The point of departure and the point of arrival are parts of a sphere from which we know the coordinates
 *
 */

public class DistanceTimeInternal implements DistanceTimeItf {

	private static Logger LOG = LoggerFactory.getLogger(DistanceTimeInternal.class.getName());

	// 16 km/h
	private double vMoy = 16;

	public DistanceTimeInternal() {
	}

	@Override
	public GJaxbPair findJourney(GJaxbLocalization departure, GJaxbLocalization destination) throws Exception {
		GJaxbPair pair = new GJaxbPair();
		pair.setLocalizationStart(new GJaxbPair.LocalizationStart());
		pair.getLocalizationStart().setLocalization(departure);
		pair.setLocalizationEnd(new GJaxbPair.LocalizationEnd());
		pair.getLocalizationEnd().setLocalization(destination);

		// Degrees to radians, for example 45 degrees gives about 0.785.
		double phi1 = (departure.getPoint().getLatitude() * Math.PI) / 180;
		double lambda1 = (departure.getPoint().getLongitude() * Math.PI) / 180;
		// A point without altitude counts as altitude 0.
		double altitude1 = (departure.getPoint().isSetAltitude()) ? departure.getPoint().getAltitude() : 0;
		double phi2 = (destination.getPoint().getLatitude() * Math.PI) / 180;
		double lambda2 = (destination.getPoint().getLongitude() * Math.PI) / 180;
		double altitude2 = (destination.getPoint().isSetAltitude()) ? destination.getPoint().getAltitude() : 0;

		// cosine is clamped to [-1, 1] so rounding errors cannot make acos return NaN
		double dist = 6380 * Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * Math.cos(phi2) * Math.cos(lambda1 - lambda2))));
		// The arc length and the altitude difference are taken as the two sides of a right
		// triangle, so an arc of 3 with a difference of 4 gives 5.
		dist = Math.sqrt((Math.pow(dist, 2)) + (Math.pow((altitude1 - altitude2), 2)));

		// The speed is converted to km/s (16 km/h is about 0.00444 km/s), so the time is in
		// seconds; 10 km at 16 km/h gives 2250 s.
		double time = dist / (vMoy / 3600);

		// Builds a two-element JSON array of lat/lng objects, departure first then destination,
		// stored as the route summary.
		JSONArray travel = new JSONArray();
		String jsonString = "{\"lat\":";
		jsonString += departure.getPoint().getLatitude();
		jsonString += ",\"lng\":";
		jsonString += departure.getPoint().getLongitude();
		jsonString += "}";
		JSONObject json = new JSONObject(jsonString);
		travel.put(json);

		jsonString = "{\"lat\":";
		jsonString += destination.getPoint().getLatitude();
		jsonString += ",\"lng\":";
		jsonString += destination.getPoint().getLongitude();
		jsonString += "}";
		json = new JSONObject(jsonString);
		travel.put(json);

		GJaxbRoute route = new GJaxbRoute();
		GJaxbLeg leg = new GJaxbLeg();
		// Duration is in seconds and distance becomes metres, so 10 km is stored as 10000.
		leg.setDuration(time);
		leg.setDistance(dist * 1000);
		route.getLeg().add(leg);
		route.setSummary(travel.toString());

		pair.getRoute().add(route);

		return pair;
	}

	/**
	 * Average speed in km/h used by findJourney.
	 */
	public double getvMoy() {
		return vMoy;
	}

	/**
	 * A speed of 0 makes the time Infinity for distinct points and NaN for identical ones, through
	 * floating-point division.
	 */
	public void setvMoy(double vMoy) {
		this.vMoy = vMoy;
	}
}
