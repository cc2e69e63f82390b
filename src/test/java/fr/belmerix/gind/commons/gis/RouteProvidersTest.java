/*
 * Integration tests of the three online providers against a local RoutingServicesStandIn server,
 * whose base URL the three system properties point to. Each test selects one provider through its
 * key property. The parsed routes are checked against values the server derives from the same
 * coordinates: a great circle of radius 6371 km, driven at 50 km/h, through five straight-line
 * points. The properties are set before any test builds a manager and are cleared after the last
 * test.
 */
package fr.belmerix.gind.commons.gis;

import static fr.belmerix.gind.commons.gis.DistanceTimeMatrixManagerTest.loc;
import static fr.belmerix.gind.commons.gis.DistanceTimeMatrixManagerTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.gis.DistanceTimeMatrixManager.GisAPI;
import fr.belmerix.gind.commons.gis.distance.impl.DistanceTimeOpenRoute;
import fr.belmerix.gind.distance.data.GJaxbLeg;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;
import fr.belmerix.gind.distance.data.GJaxbRoute;
import fr.belmerix.gind.distance.data.GJaxbStep;
import fr.belmerix.gind.distance.data.GJaxbTravelMode;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import routing.RoutingServicesStandIn;

/** The three online providers, each selected by its key property, against the local stand-in. */
class RouteProvidersTest {

	static final String[] SETTINGS = { "googlemaps.url", "mapquest.url", "openrouteservice.url" };

	static RoutingServicesStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 takes a free port, which url() then reports.
		standIn = new RoutingServicesStandIn(0);
		for (String setting : SETTINGS) {
			System.setProperty(setting, standIn.url());
		}
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
	}

	static double meters(GJaxbLocalization a, GJaxbLocalization b) {
		return RoutingServicesStandIn.distanceKm(a.getPoint().getLatitude(), a.getPoint().getLongitude(), b.getPoint().getLatitude(), b.getPoint().getLongitude()) * 1000;
	}

	@Test
	void googleMapsCopiesTheRouteLegsStepsAndPolylines() throws Exception {
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node("googlemaps-key", "AIzaTestKey"));
		assertEquals(GisAPI.GOOGLE_MAPS_API, manager.getDistanceTimeCalculatorSelected());
		GJaxbLocalization from = loc("a", "A", 45.76, 4.83);
		GJaxbLocalization to = loc("b", "B", 45.19, 5.72);

		GJaxbRoute route = manager.findJourney(from, to).getRoute().get(0);
		GJaxbLeg leg = route.getLeg().get(0);
		// The server sends Google distances and durations rounded to whole meters and seconds,
		// hence the Math.round on the expected values.
		assertEquals(Math.round(meters(from, to)), leg.getDistance());
		assertEquals(Math.round(RoutingServicesStandIn.seconds(meters(from, to) / 1000)), leg.getDuration());
		assertEquals(leg.getDuration(), leg.getDurationInTraffic());
		assertEquals(45.19, leg.getEndLocation().getPoint().getLatitude(), 1e-9);
		// The server's path has INTERMEDIATE_POINTS + 2 = 5 points, so 4 steps, each with a
		// two-point polyline; the overview polyline holds all 5 points, with index 4 the
		// destination, and the 1e-5 tolerance covers the five decimals of Google's polyline
		// encoding.
		assertEquals(RoutingServicesStandIn.INTERMEDIATE_POINTS + 1, leg.getStep().size());
		GJaxbStep step = leg.getStep().get(0);
		assertEquals(GJaxbTravelMode.DRIVING, step.getTravelMode());
		assertEquals(2, step.getPolyline().getPoint().size());
		assertEquals(45.76, step.getPolyline().getPoint().get(0).getLatitude(), 1e-5);
		assertEquals(RoutingServicesStandIn.INTERMEDIATE_POINTS + 2, route.getOverviewPolyline().getPoint().size());
		assertEquals(5.72, route.getOverviewPolyline().getPoint().get(RoutingServicesStandIn.INTERMEDIATE_POINTS + 1).getLongitude(), 1e-5);

		// A destination without a latitude makes findJourney return null without sending any
		// request, as the unchanged request count shows.
		int requests = standIn.requests();
		GJaxbLocalization noCoordinates = loc("c", "C", 0, 0);
		noCoordinates.getPoint().unsetLatitude();
		assertNull(manager.findJourney(from, noCoordinates));
		assertEquals(requests, standIn.requests());
	}

	@Test
	void mapQuestGivesMetersTimeAndManeuversAndRefusesAnOutOfRangeLatitude() throws Exception {
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node("mapquest-key", "mq"));
		GJaxbLocalization from = loc("a", "A", 48.85, 2.35);
		GJaxbLocalization to = loc("b", "B", 45.76, 4.83);

		GJaxbRoute route = manager.findJourney(from, to).getRoute().get(0);
		GJaxbLeg leg = route.getLeg().get(0);
		// The server sends the MapQuest distance unrounded in kilometres, and the leg is expected
		// to hold it in meters.
		assertEquals(meters(from, to), leg.getDistance(), 1e-6);
		assertEquals(Math.round(RoutingServicesStandIn.seconds(meters(from, to) / 1000)), leg.getDuration());
		JSONArray summary = new JSONArray(route.getSummary());
		// Beyond the 5 maneuver start points, the summary is expected to hold two more entries, 7
		// in all: the first two give the origin's coordinates and the last gives the destination's
		// longitude.
		assertEquals(RoutingServicesStandIn.INTERMEDIATE_POINTS + 4, summary.length());
		assertEquals(48.85, summary.getJSONObject(0).getDouble("lat"));
		assertEquals(2.35, summary.getJSONObject(1).getDouble("lng"));
		assertEquals(4.83, summary.getJSONObject(summary.length() - 1).getDouble("lng"));

		// Latitude 95 fails the server's range check, which answers HTTP 400, and the provider
		// turns that into an exception whose message names the code.
		Exception e = assertThrows(Exception.class, () -> manager.findJourney(loc("x", "X", 95, 2), to));
		assertTrue(e.getMessage().contains("HTTP error code : 400"), e.getMessage());
	}

	@Test
	void openRouteServiceWaitsAndRetriesWhenRateLimited() throws Exception {
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node("openrouteservice-key", "ors"));
		GJaxbLocalization from = loc("a", "A", 43.6, 1.44);
		GJaxbLocalization to = loc("b", "B", 43.3, 5.37);

		GJaxbPair pair = manager.findJourney(from, to);
		JSONArray summary = new JSONArray(pair.getRoute().get(0).getSummary());
		assertEquals(RoutingServicesStandIn.INTERMEDIATE_POINTS + 2 + 2, summary.length());
		assertEquals(43.3, summary.getJSONObject(summary.length() - 2).getDouble("lat"), 1e-9);
		assertEquals(meters(from, to), pair.getRoute().get(0).getLeg().get(0).getDistance(), 1e-6);

		// The server records every call, refused ones too, so with 2000 ms per key the reverse
		// journey, which the directional cache does not answer, is refused once and retried
		// successfully only after a wait; the static call counter must therefore rise by exactly
		// 2.
		standIn.setMinIntervalMillis(2000);
		try {
			long calls = DistanceTimeOpenRoute.OPENROUTESERVICE_CALLS;
			GJaxbPair retried = manager.findJourney(to, from);
			assertEquals(calls + 2, DistanceTimeOpenRoute.OPENROUTESERVICE_CALLS);
			assertNotNull(retried.getRoute().get(0).getLeg().get(0));
		} finally {
			// Reset even on failure so that later calls are not throttled.
			standIn.setMinIntervalMillis(0);
		}
	}
}
