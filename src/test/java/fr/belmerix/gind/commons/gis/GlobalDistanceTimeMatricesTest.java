/*
 * Tests of the static registry GlobalDistanceTimeMatrices, which keeps one manager per
 * collaboration and knowledge space name. Each test uses its own collaboration name because the
 * registry is shared by all tests run in the same JVM.
 */
package fr.belmerix.gind.commons.gis;

import static fr.belmerix.gind.commons.gis.DistanceTimeMatrixManagerTest.node;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.belmerix.gind.distance.data.GJaxbDistanceTimeMatrix;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class GlobalDistanceTimeMatricesTest {

	@Test
	void oneManagerPerCollaborationAndKnowledgeSpace() throws Exception {
		DistanceTimeMatrixManager manager = GlobalDistanceTimeMatrices.get("getCollab", "k1");
		assertSame(manager, GlobalDistanceTimeMatrices.get("getCollab", "k1"));
		assertNotSame(manager, GlobalDistanceTimeMatrices.get("getCollab", "k2"));
	}

	@Test
	void createKeepsAnExistingManagerAndSetReplacesIt() throws Exception {
		DistanceTimeMatrixManager existing = GlobalDistanceTimeMatrices.get("createCollab", "k1");
		GJaxbDistanceTimeMatrix matrix = new GJaxbDistanceTimeMatrix();
		// The node's currentCollaborationName and currentKnowledgeSpaceName properties form the
		// key, so create finds the existing manager, returns it and leaves the given matrix
		// unused; set then builds a new manager on that matrix.
		assertSame(existing, GlobalDistanceTimeMatrices.create(node("currentCollaborationName", "createCollab", "currentKnowledgeSpaceName", "k1"), matrix));

		GlobalDistanceTimeMatrices.set(node("currentCollaborationName", "createCollab", "currentKnowledgeSpaceName", "k1"), matrix);
		DistanceTimeMatrixManager replaced = GlobalDistanceTimeMatrices.get("createCollab", "k1");
		assertNotSame(existing, replaced);
		assertSame(matrix, replaced.getCachedMatrix());
	}

	@Test
	void threadsAskingForANewKeyAllGetTheSameManager() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(4);
		for (int k = 0; k < 50; k++) {
			String know = "k" + k;
			Callable<DistanceTimeMatrixManager> ask = () -> GlobalDistanceTimeMatrices.get("raceCollab", know);
			// Each of the 50 new keys is asked for by four tasks at once, and invokeAll waits for
			// all of them; all four must get the same instance, so creating a missing entry cannot
			// race.
			List<Future<DistanceTimeMatrixManager>> answers = threads.invokeAll(List.of(ask, ask, ask, ask));
			for (Future<DistanceTimeMatrixManager> answer : answers) {
				assertSame(answers.get(0).get(), answer.get());
			}
		}
		threads.shutdown();
	}
}
