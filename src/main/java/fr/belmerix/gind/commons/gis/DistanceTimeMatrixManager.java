/*
 * Answers journey queries (route, distance and travel time between two localizations) by first
 * searching a list of pairs computed earlier, and on a miss asking one selected calculator and
 * appending its result to that list. The constructor reads per-service keys from the user node's
 * properties, always registers the internal calculator and registers each service whose key was
 * found, selecting the last one registered. The list is a synchronized view of the pair list of a
 * matrix object, so that matrix gathers every result and can be handed back through
 * getCachedMatrix. Changing the selected calculator empties the list, and findTime and
 * findDistance read the first leg of the first route of a journey.
 */
package fr.belmerix.gind.commons.gis;

import fr.belmerix.gind.commons.gis.distance.api.DistanceTimeItf;
import fr.belmerix.gind.commons.gis.distance.impl.DistanceTimeGoogleMaps;
import fr.belmerix.gind.commons.gis.distance.impl.DistanceTimeInternal;
import fr.belmerix.gind.commons.gis.distance.impl.DistanceTimeMapQuest;
import fr.belmerix.gind.commons.gis.distance.impl.DistanceTimeOpenRoute;
import fr.belmerix.gind.distance.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistanceTimeMatrixManager implements DistanceTimeItf {

	private static Logger LOG = LoggerFactory.getLogger(DistanceTimeMatrixManager.class.getName());

	/**
	 * Keys of mapDistanceCalculators and the values accepted by setDistanceTimeCalculatorSelected.
	 */
	public enum GisAPI {
		INTERNAL_API, MAPQUEST_API, OPENROUTESERVICE_API, GOOGLE_MAPS_API
	}

	/**
	 * Starting value, replaced in the constructor by whichever keyed service is registered last.
	 */
	private GisAPI distanceTimeCalculatorSelected = GisAPI.INTERNAL_API;
	/**
	 * Always holds INTERNAL_API; the other entries exist only for services whose key was found in
	 * the constructor.
	 */
	private Map<GisAPI, DistanceTimeItf> mapDistanceCalculators = new HashMap<GisAPI, DistanceTimeItf>();

	private GJaxbDistanceTimeMatrix cachedMatrix = null;
	/**
	 * Synchronized view backed by cachedMatrix's pair list, so adds and clears through it also
	 * change the matrix the caller sees.
	 */
	private List<GJaxbPair> cache = null;

	/**
	 * A non-null cacheM has its pairs reused as cache entries from the start, and null starts with
	 * an empty matrix; userNode must not be null, since its properties are read for the keys.
	 */
	public DistanceTimeMatrixManager(GJaxbNode userNode, GJaxbDistanceTimeMatrix cacheM) throws Exception {

		if (cacheM != null) {
			cachedMatrix = cacheM;
		} else {
			cachedMatrix = new GJaxbDistanceTimeMatrix();
		}
		this.cache = Collections.synchronizedList(cachedMatrix.getPair());

		// MAPQUEST
		String mapQuestKey = null;
		// A key value is trimmed, and a missing, null or blank value counts as no key.
		GJaxbProperty mapQuestProp = GenericModelHelper.findProperty("mapquest-key", userNode.getProperty());
		if (mapQuestProp != null && mapQuestProp.getValue() != null && !mapQuestProp.getValue().trim().isEmpty()) {
			mapQuestKey = mapQuestProp.getValue().trim();
		}

		// OPENROUTESERVICE
		String openRouteKey = null;
		GJaxbProperty openRouteProp = GenericModelHelper.findProperty("openrouteservice-key", userNode.getProperty());
		if (openRouteProp != null && openRouteProp.getValue() != null && !openRouteProp.getValue().trim().isEmpty()) {
			openRouteKey = openRouteProp.getValue().trim();
		}

		// GOOGLEMAPS
		String googleKey = null;
		GJaxbProperty googleMapsProp = GenericModelHelper.findProperty("googlemaps-key", userNode.getProperty());
		if (googleMapsProp != null && googleMapsProp.getValue() != null && !googleMapsProp.getValue().trim().isEmpty()) {
			googleKey = googleMapsProp.getValue().trim();
		} else if (System.getenv("GOOGLE_API_KEY") != null) {
			googleKey = System.getenv("GOOGLE_API_KEY");
		}

		// Registered unconditionally, so a manager with no keys still answers with the spherical
		// estimate.
		mapDistanceCalculators.put(GisAPI.INTERNAL_API, new DistanceTimeInternal());

		// Each later block that finds a key overrides the selection, so the priority is Google
		// Maps, then OpenRouteService, then MapQuest, then internal; with keys for MapQuest and
		// Google, Google is selected.
		if (mapQuestKey != null) {
			mapDistanceCalculators.put(GisAPI.MAPQUEST_API, new DistanceTimeMapQuest(mapQuestKey));
			distanceTimeCalculatorSelected = GisAPI.MAPQUEST_API;
		} else {
			LOG.warn("No key found for MapQuest API !!!");
		}

		if (openRouteKey != null) {
			mapDistanceCalculators.put(GisAPI.OPENROUTESERVICE_API, new DistanceTimeOpenRoute(openRouteKey));
			distanceTimeCalculatorSelected = GisAPI.OPENROUTESERVICE_API;
		} else {
			LOG.warn("No key found for OpenRoute API !!!");
		}

		if (googleKey != null) {
			mapDistanceCalculators.put(GisAPI.GOOGLE_MAPS_API, new DistanceTimeGoogleMaps(googleKey));
			distanceTimeCalculatorSelected = GisAPI.GOOGLE_MAPS_API;
		} else {
			LOG.warn("No key found for Google Maps API !!!");
		}
	}

	/**
	 * Starts with an empty cache.
	 */
	public DistanceTimeMatrixManager(GJaxbNode userNode) throws Exception {
		this(userNode, null);
	}

	public GisAPI getDistanceTimeCalculatorSelected() {
		return distanceTimeCalculatorSelected;
	}

	/**
	 * Callers should pass a type registered in the constructor, as findJourney calls the looked-up
	 * calculator directly.
	 */
	public void setDistanceTimeCalculatorSelected(GisAPI type) {

		// changing cache if needed !
		if (!type.equals(this.distanceTimeCalculatorSelected)) {
			this.cache.clear();
		}

		this.distanceTimeCalculatorSelected = type;
	}

	/**
	 * Also empties the pair list of the matrix returned by getCachedMatrix.
	 */
	public void clearCache() {
		this.cache.clear();
	}

	private void addPairInCache(GJaxbPair pair) {
		cache.add(pair);
	}

	/**
	 * A cache hit returns the stored pair instance itself. A miss result is appended even when
	 * null, which findInCachedMatrix then skips. Two threads missing on the same journey may both
	 * compute it and add duplicates, and the first match wins on lookup.
	 */
	@Override
	public GJaxbPair findJourney(GJaxbLocalization departure, GJaxbLocalization destination) throws Exception {

		GJaxbPair pair = findInCachedMatrix(departure, destination);
		if (pair != null) {
			return pair;
		}

		DistanceTimeItf distanceTimeCalculator = mapDistanceCalculators.get(this.distanceTimeCalculatorSelected);

		pair = distanceTimeCalculator.findJourney(departure, destination);
		addPairInCache(pair);

		return pair;
	}

	/**
	 * Tests each pair in order: ids when both query ids are set, else names when all four names
	 * are set, else exact coordinates, returning the first match or null.
	 */
	private GJaxbPair findInCachedMatrix(GJaxbLocalization departure, GJaxbLocalization destination) {

		// A copy of the list, taken under its lock, is searched, so another thread may add pairs meanwhile.
		for (Iterator<GJaxbPair> it = new ArrayList<GJaxbPair>(cache).iterator(); it.hasNext();) {
			GJaxbPair pair = it.next();
			if (pair != null) {
				// if ID exist we use id to find location
				if ((departure.getId() != null) && (destination.getId() != null) && (departure.getId().equals(pair.getLocalizationStart().getLocalization().getId()))
						&& (destination.getId().equals(pair.getLocalizationEnd().getLocalization().getId()))) {
					return pair;
				} else if ((departure.getName() != null) && (destination.getName() != null) && (pair.getLocalizationStart().getLocalization().getName() != null)
						&& (pair.getLocalizationEnd().getLocalization().getName() != null)
						&& (pair.getLocalizationStart().getLocalization().getName().equals(departure.getName()))
						&& (pair.getLocalizationEnd().getLocalization().getName().equals(destination.getName()))) {
					return pair;
				} else {
					// Reached only when the id and name tests fail, so two points with different
					// names but identical coordinates still match.
					if ((equalsGeoLoc(pair.getLocalizationStart().getLocalization(), departure))
							&& (equalsGeoLoc(pair.getLocalizationEnd().getLocalization(), destination))) {
						return pair;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Latitude and longitude need exact equality (48.85 does not match 48.8500001), while altitude
	 * goes through Objects.equals, which also accepts null values.
	 */
	public boolean equalsGeoLoc(GJaxbLocalization A, GJaxbLocalization B) {
		if ((A.getPoint().getLatitude() == B.getPoint().getLatitude()) && (A.getPoint().getLongitude() == B.getPoint().getLongitude())
				&& (Objects.equals(A.getPoint().getAltitude(), B.getPoint().getAltitude()))) {
			return true;
		}
		return false;
	}

	/**
	 * Reads only the first leg of the first route, in seconds from both shown calculators; a pair
	 * with no routes throws IndexOutOfBoundsException.
	 */
	public double findTime(GJaxbLocalization departure, GJaxbLocalization destination) throws Exception {
		return findJourney(departure, destination).getRoute().get(0).getLeg().get(0).getDuration();
	}

	/**
	 * Distance in metres: the internal calculator multiplies kilometres by 1000 and Google gives
	 * metres.
	 */
	public double findDistance(GJaxbLocalization departure, GJaxbLocalization destination) throws Exception {
		return findJourney(departure, destination).getRoute().get(0).getLeg().get(0).getDistance();
	}

	/**
	 * Builds a query point with all fields filled, the altitude included.
	 */
	public static GJaxbLocalization createLocalisation(String id, String name, double latitude, double longitude, double altitude) {
		GJaxbLocalization res = new GJaxbLocalization();
		res.setId(id);
		res.setName(name);
		res.setPoint(new GJaxbPointType());
		res.getPoint().setLatitude(latitude);
		res.getPoint().setLongitude(longitude);
		res.getPoint().setAltitude(altitude);
		return res;
	}

	/**
	 * Shares its pair list with the cache, so later misses keep appending to it.
	 */
	public GJaxbDistanceTimeMatrix getCachedMatrix() {
		return cachedMatrix;
	}
}
