/*
 * Unit tests of DistanceTimeMatrixManager covering which key property selects which provider, how
 * findJourney matches a journey already held in the cached GJaxbDistanceTimeMatrix, when that
 * cache is cleared or shared, and whether two threads can fill it together. The journey tests use
 * nodes without keys, so they go through the internal provider. The node and loc helpers are also
 * imported by the other test classes of this package.
 */
package fr.belmerix.gind.commons.gis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.gis.DistanceTimeMatrixManager.GisAPI;
import fr.belmerix.gind.distance.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DistanceTimeMatrixManagerTest {

	/** A user node holding the given properties, as name and value in turn. */
	static GJaxbNode node(String... nameValues) {
		GJaxbNode node = new GJaxbNode();
		// Reads the arguments two at a time, so an odd count fails on the last name; a repeated
		// name overwrites the value of the first property, because findProperty returns an
		// existing one.
		for (int i = 0; i < nameValues.length; i += 2) {
			GenericModelHelper.findProperty(nameValues[i], node.getProperty(), true).setValue(nameValues[i + 1]);
		}
		return node;
	}

	static GJaxbLocalization loc(String id, String name, double lat, double lng) {
		return DistanceTimeMatrixManager.createLocalisation(id, name, lat, lng, 0);
	}

	@Test
	void theKeyPropertiesSelectTheProvider() throws Exception {
		assertEquals(GisAPI.INTERNAL_API, new DistanceTimeMatrixManager(node()).getDistanceTimeCalculatorSelected());
		// Blank or whitespace-only keys count as absent; the next lines show the precedence Google
		// Maps, then OpenRouteService, then MapQuest, then the internal provider.
		assertEquals(GisAPI.INTERNAL_API, new DistanceTimeMatrixManager(node("mapquest-key", "  ", "googlemaps-key", "")).getDistanceTimeCalculatorSelected());
		assertEquals(GisAPI.MAPQUEST_API, new DistanceTimeMatrixManager(node("mapquest-key", "mq")).getDistanceTimeCalculatorSelected());
		assertEquals(GisAPI.OPENROUTESERVICE_API,
				new DistanceTimeMatrixManager(node("mapquest-key", "mq", "openrouteservice-key", "ors")).getDistanceTimeCalculatorSelected());
		assertEquals(GisAPI.GOOGLE_MAPS_API, new DistanceTimeMatrixManager(node("googlemaps-key", "AIzaKey", "mapquest-key", "mq", "openrouteservice-key", "ors"))
				.getDistanceTimeCalculatorSelected());
	}

	@Test
	void aRepeatedJourneyIsAnsweredFromTheCacheButNotTheReverseOne() throws Exception {
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node());
		GJaxbPair first = manager.findJourney(loc("a", "A", 45, 4), loc("b", "B", 46, 5));

		// Lookups with the same ids find the first pair even with other coordinates and no names,
		// lookups with only the same names find it too, and lookups with neither find it by
		// coordinates.
		assertSame(first, manager.findJourney(loc("a", null, 0, 0), loc("b", null, 1, 1)));
		assertSame(first, manager.findJourney(loc(null, "A", 0, 0), loc(null, "B", 1, 1)));
		assertSame(first, manager.findJourney(loc(null, null, 45, 4), loc(null, null, 46, 5)));
		// The reverse direction is a new journey, so the cache ends with exactly two pairs.
		assertNotSame(first, manager.findJourney(loc("b", "B", 46, 5), loc("a", "A", 45, 4)));
		assertEquals(2, manager.getCachedMatrix().getPair().size());
	}

	@Test
	void aCachedPairWithoutIdsIsStillFoundByCoordinates() throws Exception {
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node());
		GJaxbPair first = manager.findJourney(loc(null, null, 45, 4), loc(null, null, 46, 5));

		assertSame(first, manager.findJourney(loc("a", "A", 45, 4), loc("b", "B", 46, 5)));
	}

	@Test
	void changingTheProviderClearsTheCache() throws Exception {
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node());
		manager.findJourney(loc("a", "A", 45, 4), loc("b", "B", 46, 5));

		// Selecting the provider already in use keeps the cached pair; only a different provider
		// empties the cache.
		manager.setDistanceTimeCalculatorSelected(GisAPI.INTERNAL_API);
		assertEquals(1, manager.getCachedMatrix().getPair().size());
		manager.setDistanceTimeCalculatorSelected(GisAPI.MAPQUEST_API);
		assertTrue(manager.getCachedMatrix().getPair().isEmpty());
	}

	@Test
	void aGivenMatrixIsTheCache() throws Exception {
		GJaxbDistanceTimeMatrix matrix = new GJaxbDistanceTimeMatrix();
		// The matrix handed in is used as the cache itself: the new pair lands in it, and a second
		// manager built on it answers from the first manager's entries.
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node(), matrix);
		GJaxbPair pair = manager.findJourney(loc("a", "A", 45, 4), loc("b", "B", 46, 5));
		assertSame(matrix, manager.getCachedMatrix());
		assertSame(pair, matrix.getPair().get(0));

		DistanceTimeMatrixManager another = new DistanceTimeMatrixManager(node(), matrix);
		assertSame(pair, another.findJourney(loc("a", "A", 45, 4), loc("b", "B", 46, 5)));
	}

	@Test
	void timeAndDistanceAreReadFromTheFirstLeg() throws Exception {
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node());
		GJaxbPair pair = manager.findJourney(loc("a", "A", 45, 4), loc("b", "B", 46, 5));

		assertEquals(pair.getRoute().get(0).getLeg().get(0).getDistance(), manager.findDistance(loc("a", "A", 45, 4), loc("b", "B", 46, 5)));
		assertEquals(pair.getRoute().get(0).getLeg().get(0).getDuration(), manager.findTime(loc("a", "A", 45, 4), loc("b", "B", 46, 5)));
	}

	@Test
	void twoThreadsCanSearchAndFillTheSameCache() throws Exception {
		DistanceTimeMatrixManager manager = new DistanceTimeMatrixManager(node());
		// The two threads use disjoint start latitudes, 0.001 to 2.0 and -0.001 to -2.0, all going
		// to (1,1) with no ids or names, so exactly 4000 distinct pairs must be cached; any other
		// count means entries were lost or duplicated while one thread searched and the other
		// appended.
		CompletableFuture<Void> other = CompletableFuture.runAsync(() -> fill(manager, -1));
		fill(manager, 1);
		other.join();
		assertEquals(4000, manager.getCachedMatrix().getPair().size());
	}

	private static void fill(DistanceTimeMatrixManager manager, int sign) {
		try {
			for (int i = 1; i <= 2000; i++) {
				manager.findJourney(loc(null, null, sign * i * 0.001, 0), loc(null, null, 1, 1));
			}
		} catch (Exception e) {
			// runAsync takes a Runnable, so the checked exception is wrapped here; join then
			// rethrows it as a CompletionException.
			throw new RuntimeException(e);
		}
	}
}
