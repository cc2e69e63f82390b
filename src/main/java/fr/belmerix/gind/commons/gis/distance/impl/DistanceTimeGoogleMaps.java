/*
 * Computes journeys with the Google Maps directions service and copies every route, leg and step
 * of the reply, with decoded polylines, into a pair. The request context is built once per
 * instance from the key, with an endpoint that a system property can override. Each request
 * departs now in metric units and returns null unless both points have coordinates.
 */
package fr.belmerix.gind.commons.gis.distance.impl;

import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.LatLng;
import com.google.maps.model.Unit;

import fr.belmerix.gind.commons.gis.distance.api.DistanceTimeItf;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.distance.data.GJaxbLeg;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.distance.data.GJaxbPair;
import fr.belmerix.gind.distance.data.GJaxbRoute;
import fr.belmerix.gind.distance.data.GJaxbStep;
import fr.belmerix.gind.distance.data.GJaxbTravelMode;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistanceTimeGoogleMaps implements DistanceTimeItf {
	private static final Logger LOG = LoggerFactory.getLogger(DistanceTimeGoogleMaps.class);
	private String googleMapsKey = null;
	private GeoApiContext geoApiContext = null;

	public DistanceTimeGoogleMaps(String key) {
		this.googleMapsKey = key;
		// Built once and reused by every request; the googlemaps.url system property replaces the
		// default endpoint.
		this.geoApiContext = new GeoApiContext.Builder().apiKey(googleMapsKey).baseUrlOverride(System.getProperty("googlemaps.url", "https://maps.googleapis.com")).build();
	}

	@Override
	public GJaxbPair findJourney(GJaxbLocalization departure, GJaxbLocalization destination) throws Exception {

		GJaxbPair pair = null;
		// Returns null unless both points have latitude and longitude.
		if ((departure != null) && (departure.getPoint() != null) && (departure.getPoint().isSetLatitude()) && (departure.getPoint().isSetLongitude())
				&& (destination != null) && (destination.getPoint() != null) && (destination.getPoint().isSetLatitude()) && (destination.getPoint().isSetLongitude())) {
			// The pair holds the caller's localization objects themselves, which is what the
			// manager's cache later compares against.
			pair = new GJaxbPair();
			pair.setLocalizationStart(new GJaxbPair.LocalizationStart());
			pair.getLocalizationStart().setLocalization(departure);
			pair.setLocalizationEnd(new GJaxbPair.LocalizationEnd());
			pair.getLocalizationEnd().setLocalization(destination);

			// await blocks until the reply arrives, and request failures surface as exceptions
			// thrown from here.
			DirectionsResult result = DirectionsApi.newRequest(geoApiContext).departureTimeNow()
					.origin(new LatLng(departure.getPoint().getLatitude(), departure.getPoint().getLongitude()))
					.destination(new LatLng(destination.getPoint().getLatitude(), destination.getPoint().getLongitude())).units(Unit.METRIC).await();

			// Routes are appended in reply order, so route 0, read by findTime and findDistance,
			// is the first one Google returns.
			for (DirectionsRoute dirRoute : result.routes) {
				GJaxbRoute route = new GJaxbRoute();

				for (DirectionsLeg dirLeg : dirRoute.legs) {
					GJaxbLeg leg = new GJaxbLeg();
					// Distance in metres and duration in seconds, each kept with its
					// human-readable text.
					leg.setDistance(dirLeg.distance.inMeters);
					leg.setDistanceHumanReadable(dirLeg.distance.humanReadable);
					leg.setDuration(dirLeg.duration.inSeconds);
					leg.setDurationHumanReadable(dirLeg.duration.humanReadable);
					// The traffic duration is copied here as well.
					leg.setDurationInTraffic(dirLeg.durationInTraffic.inSeconds);
					leg.setDurationInTrafficHumanReadable(dirLeg.durationInTraffic.humanReadable);
					leg.setStartAddress(dirLeg.startAddress);

					// Only latitude and longitude are copied; altitude stays unset on every point
					// built from the reply.
					GJaxbPointType startPoint = new GJaxbPointType();
					startPoint.setLatitude(dirLeg.startLocation.lat);
					startPoint.setLongitude(dirLeg.startLocation.lng);
					leg.setStartLocation(new GJaxbLeg.StartLocation());
					leg.getStartLocation().setPoint(startPoint);

					leg.setEndAddress(dirLeg.endAddress);

					GJaxbPointType endPoint = new GJaxbPointType();
					endPoint.setLatitude(dirLeg.endLocation.lat);
					endPoint.setLongitude(dirLeg.endLocation.lng);
					leg.setEndLocation(new GJaxbLeg.EndLocation());
					leg.getEndLocation().setPoint(endPoint);

					for (DirectionsStep dirStep : dirLeg.steps) {
						GJaxbStep step = new GJaxbStep();
						step.setDistance(dirStep.distance.inMeters);
						step.setDistanceHumanReadable(dirStep.distance.humanReadable);
						step.setDuration(dirStep.duration.inSeconds);
						step.setDurationHumanReadable(dirStep.duration.humanReadable);

						GJaxbPointType startPointLeg = new GJaxbPointType();
						startPointLeg.setLatitude(dirStep.startLocation.lat);
						startPointLeg.setLongitude(dirStep.startLocation.lng);
						step.setStartLocation(new GJaxbStep.StartLocation());
						step.getStartLocation().setPoint(startPointLeg);

						GJaxbPointType endPointLeg = new GJaxbPointType();
						endPointLeg.setLatitude(dirStep.endLocation.lat);
						endPointLeg.setLongitude(dirStep.endLocation.lng);
						step.setEndLocation(new GJaxbStep.EndLocation());
						step.getEndLocation().setPoint(endPointLeg);

						step.setHtmlInstructions(dirStep.htmlInstructions);
						step.setManeuver(dirStep.maneuver);
						// The mode text is upper-cased before fromValue, so driving becomes
						// DRIVING.
						step.setTravelMode(GJaxbTravelMode.fromValue(dirStep.travelMode.toString().toUpperCase()));

						step.setPolyline(new GJaxbStep.Polyline());
						// decodePath expands the step's encoded polyline into coordinates, each
						// stored as a separate point.
						for (LatLng latlng : dirStep.polyline.decodePath()) {
							GJaxbPointType pt = new GJaxbPointType();
							pt.setLatitude(latlng.lat);
							pt.setLongitude(latlng.lng);

							step.getPolyline().getPoint().add(pt);
						}

						leg.getStep().add(step);
					}

					route.getLeg().add(leg);
				}

				// The summary and overview polyline belong to the route and are set once its legs
				// are filled.
				route.setSummary(dirRoute.summary);
				route.setOverviewPolyline(new GJaxbRoute.OverviewPolyline());
				for (LatLng latlng : dirRoute.overviewPolyline.decodePath()) {
					GJaxbPointType pt = new GJaxbPointType();
					pt.setLatitude(latlng.lat);
					pt.setLongitude(latlng.lng);
					route.getOverviewPolyline().getPoint().add(pt);
				}
				pair.getRoute().add(route);
			}

			// The pair is marshalled and pretty-printed before the call whatever the log level.
			LOG.trace("google pair result: \n{}", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(pair)));
		}
		return pair;
	}
}
