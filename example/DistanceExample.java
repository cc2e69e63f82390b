/*
 * Builds a user node from the command-line arguments, turning each name=value argument into a node
 * property and every other argument into a point read as latitude,longitude. It then asks
 * GlobalDistanceTimeMatrices for the manager of that node and prints the chosen provider. For each
 * pair of consecutive points it prints the distance, the time and the first route's summary.
 */
import fr.belmerix.gind.commons.gis.DistanceTimeMatrixManager;
import fr.belmerix.gind.commons.gis.GlobalDistanceTimeMatrices;
import fr.belmerix.gind.distance.data.GJaxbLocalization;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Example: prints the distance, time and route summary between consecutive points.
 * Arguments: user node properties as name=value (such as mapquest-key=...), then points as lat,lng.
 */
public class DistanceExample {

	public static void main(String[] args) throws Exception {
		GJaxbNode userNode = new GJaxbNode();
		GenericModelHelper.findProperty("currentCollaborationName", userNode.getProperty(), true).setValue("example");
		GenericModelHelper.findProperty("currentKnowledgeSpaceName", userNode.getProperty(), true).setValue("example");
		List<GJaxbLocalization> points = new ArrayList<>();
		for (String arg : args) {
			// The limit of 2 keeps any later equals sign in the value, so k=a=b sets k to a=b; a
			// point such as 45.7,4.8 has no equals sign and gives one element.
			String[] nameValue = arg.split("=", 2);
			if (nameValue.length == 2) {
				GenericModelHelper.findProperty(nameValue[0], userNode.getProperty(), true).setValue(nameValue[1]);
			} else {
				String[] latLng = arg.split(",");
				points.add(DistanceTimeMatrixManager.createLocalisation(null, arg, Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), 0));
			}
		}

		DistanceTimeMatrixManager manager = GlobalDistanceTimeMatrices.create(userNode);
		System.out.println("Selected API: " + manager.getDistanceTimeCalculatorSelected());
		// With n points this prints n-1 lines, and nothing for fewer than two.
		for (int i = 0; i + 1 < points.size(); i++) {
			GJaxbLocalization from = points.get(i);
			GJaxbLocalization to = points.get(i + 1);
			System.out.println(from.getName() + " -> " + to.getName() + ": " + manager.findDistance(from, to) + " m, " + manager.findTime(from, to) + " s, summary: "
					+ manager.findJourney(from, to).getRoute().get(0).getSummary());
		}
	}
}
