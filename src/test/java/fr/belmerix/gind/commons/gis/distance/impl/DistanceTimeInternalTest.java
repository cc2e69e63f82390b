/*
 * Tests DistanceTimeInternal directly, without a manager. It is expected to measure on a sphere of
 * radius 6380 km and to time a journey at 16 km/h until setvMoy changes the speed. It should also
 * summarize the two endpoints as a JSON array and count altitude in the distance.
 */
package fr.belmerix.gind.commons.gis.distance.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.commons.gis.DistanceTimeMatrixManager;
import fr.belmerix.gind.distance.data.GJaxbLeg;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class DistanceTimeInternalTest {

	@Test
	void oneDegreeOfLatitudeAtTheDefaultAndAChangedSpeed() throws Exception {
		DistanceTimeInternal internal = new DistanceTimeInternal();
		GJaxbLocalization from = DistanceTimeMatrixManager.createLocalisation("a", "A", 0, 0, 0);
		GJaxbLocalization to = DistanceTimeMatrixManager.createLocalisation("b", "B", 1, 0, 0);

		GJaxbPair pair = internal.findJourney(from, to);
		GJaxbLeg leg = pair.getRoute().get(0).getLeg().get(0);
		// One degree of latitude is 6380·π/180 ≈ 111.352 km, so about 111352 m; at the default
		// speed that takes 111.352 / 16 ≈ 6.96 h ≈ 25054 s, and half that at 32 km/h.
		double km = 6380 * Math.PI / 180;
		assertEquals(km * 1000, leg.getDistance(), 1e-6);
		assertEquals(111352, leg.getDistance(), 1);
		assertEquals(km / 16 * 3600, leg.getDuration(), 1e-6);
		assertEquals(from, pair.getLocalizationStart().getLocalization());
		assertEquals(to, pair.getLocalizationEnd().getLocalization());

		JSONArray summary = new JSONArray(pair.getRoute().get(0).getSummary());
		assertEquals(2, summary.length());
		assertEquals(0.0, summary.getJSONObject(0).getDouble("lat"));
		assertEquals(1.0, summary.getJSONObject(1).getDouble("lat"));
		assertEquals(0.0, summary.getJSONObject(1).getDouble("lng"));

		internal.setvMoy(32);
		assertEquals(km / 32 * 3600, internal.findJourney(from, to).getRoute().get(0).getLeg().get(0).getDuration(), 1e-6);
	}

	@Test
	void altitudeIsCountedAndAnUnsetOneReadsAsZero() throws Exception {
		GJaxbLocalization ground = DistanceTimeMatrixManager.createLocalisation("a", "A", 45, 4, 0);
		ground.getPoint().unsetAltitude();
		GJaxbLocalization above = DistanceTimeMatrixManager.createLocalisation("b", "B", 45, 4, 3);

		GJaxbLeg leg = new DistanceTimeInternal().findJourney(ground, above).getRoute().get(0).getLeg().get(0);
		// The same position 3 apart in altitude gives 3000 m, so altitude counts in kilometres,
		// and the unset altitude reads as 0.
		assertEquals(3000, leg.getDistance(), 1e-3);
	}
}
