/*
 * Holds one DistanceTimeMatrixManager per collaboration and knowledge-space pair for the whole
 * process, keyed by the two names joined with an underscore. get builds the manager from a node
 * that holds only those two names, set always replaces the manager with one built from the
 * caller's node and cache, and create builds one only when the key is absent. Lookups and inserts
 * run under the class lock, except the one-argument create, which delegates to the locked
 * overload.
 */
package fr.belmerix.gind.commons.gis;

import fr.belmerix.gind.distance.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalDistanceTimeMatrices {
    private static Map<String, DistanceTimeMatrixManager> matrices = Collections.synchronizedMap(new HashMap<>());

    // get, set and create share the class's lock from the lookup to the put, so one manager is made per key.
    public static synchronized DistanceTimeMatrixManager get(String collab, String know) throws Exception {
        String key = collab + "_" + know;

        if (matrices.get(key) == null) {
            // The node carries only the two name properties, so the manager finds no key property
            // and only the GOOGLE_API_KEY environment variable can select a service other than
            // internal.
            GJaxbNode userNode = new GJaxbNode();
            GenericModelHelper.findProperty("currentCollaborationName", userNode.getProperty(), true).setValue(collab);
            GenericModelHelper.findProperty("currentKnowledgeSpaceName", userNode.getProperty(), true).setValue(know);

            DistanceTimeMatrixManager m = new DistanceTimeMatrixManager(userNode);
            matrices.put(key, m);
        }
        return matrices.get(key);
    }

    /**
     * Replaces any manager already stored under the key, dropping its cache; the names are looked
     * up without the create flag used by get.
     */
    public static synchronized void set(GJaxbNode userNode, GJaxbDistanceTimeMatrix cache) throws Exception {
        String key = GenericModelHelper.findProperty("currentCollaborationName", userNode.getProperty()).getValue() + "_"
                + GenericModelHelper.findProperty("currentKnowledgeSpaceName", userNode.getProperty()).getValue();
        DistanceTimeMatrixManager newMatrix = new DistanceTimeMatrixManager(userNode, cache);
        matrices.put(key, newMatrix);
    }

    /**
     * Starts with no cache; locking happens in the two-argument overload.
     */
    public static DistanceTimeMatrixManager create(GJaxbNode userNode) throws Exception {
        return GlobalDistanceTimeMatrices.create(userNode, null);
    }

    public static synchronized DistanceTimeMatrixManager create(GJaxbNode userNode, GJaxbDistanceTimeMatrix cache) throws Exception {
        String key = GenericModelHelper.findProperty("currentCollaborationName", userNode.getProperty()).getValue() + "_"
                + GenericModelHelper.findProperty("currentKnowledgeSpaceName", userNode.getProperty()).getValue();

        // set is entered while this thread already holds the class lock, which Java monitors
        // allow; when a manager exists the cache argument is ignored.
        if (matrices.get(key) == null) {
            set(userNode, cache);
        }

        return matrices.get(key);
    }

}
