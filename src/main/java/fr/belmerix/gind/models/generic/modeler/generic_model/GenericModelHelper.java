package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.List;

/**
 * Looks up the properties of a generic model node by name.
 */
public class GenericModelHelper {

	/**
	 * Returns the first property with this name, or null when there is none.
	 */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> props) {
		return findProperty(name, props, false);
	}

	/**
	 * Same as findProperty(name, props), except that an absent property is added to the list and
	 * returned when create is true.
	 */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> props, boolean create) {
		for (GJaxbProperty prop : props) {
			if (name.equals(prop.getName())) {
				return prop;
			}
		}
		if (!create) {
			return null;
		}
		GJaxbProperty prop = new GJaxbProperty();
		prop.setName(name);
		props.add(prop);
		return prop;
	}
}
