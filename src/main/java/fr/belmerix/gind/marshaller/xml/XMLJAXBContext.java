package fr.belmerix.gind.marshaller.xml;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * One JAXB context shared by the whole library, over the generic model and the distance data.
 */
public class XMLJAXBContext {

	private static XMLJAXBContext instance = null;

	private final JAXBContext context;

	private XMLJAXBContext() throws JAXBException {
		this.context = JAXBContext.newInstance(fr.belmerix.gind.modeler.genericmodel.ObjectFactory.class, fr.belmerix.gind.distance.data.ObjectFactory.class);
	}

	public static synchronized XMLJAXBContext getInstance() throws JAXBException {
		if (instance == null) {
			instance = new XMLJAXBContext();
		}
		return instance;
	}

	/**
	 * Marshals a root element, or a JAXBElement, into a new DOM document.
	 */
	public Document marshallAnyElement(Object element) throws Exception {
		Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
		context.createMarshaller().marshal(element, doc);
		return doc;
	}
}
