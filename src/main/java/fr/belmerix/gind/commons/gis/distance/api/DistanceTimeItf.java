package fr.belmerix.gind.commons.gis.distance.api;

import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;

/**
 *
 * Interface for calulation of distances between two points
 * We calculate the distance and the time of the trip according to the point of departure and arrival. The calculation is done in different ways:
 * according to the distance and the average speed and according to the distance of the realistic trajectory and the average speed
 *
 */
public interface DistanceTimeItf {
	/**
	 * Implementations return a pair whose routes hold legs with distance and duration. The Google
	 * implementation returns null when coordinates are missing.
	 */
	public GJaxbPair findJourney(GJaxbLocalization departure, GJaxbLocalization destination) throws Exception;
}
