/*
 * Exercises whole queue runs, mostly with the RunTest step. The tests cover success and failure
 * results, the Lks values written for a group and job, and whether the lock is freed after a run
 * fails. They also cover a failing commit, a queue JSON missing transacted, and a run under a
 * different breadcrumb JDBC URL. Queues come from TestSupport as JSON strings, and tests change
 * the instance id, steps or job name with regex and text replacements. processedCount reads a
 * MySQL total that the locked-write action raises by one, giving a side effect the tests can
 * check.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.utils.config.AppConfig;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.queues.BasicQueue;

class QueueTest {
	@BeforeAll
	static void start() throws Exception {
		TestSupport.init();
	}

	private static String produce(String id) {
		// Builds a step that publishes an InMemTable output and does one locked database write;
		// the caller picks the id so a later step can name it as previousStep.
		return TestSupport.step(id, "RunTest", "1.0",
				"\"actions\":[{\"type\":\"produce-step-output\",\"shouldRun\":true,\"value\":\"InMemTable\"},"
						+ "{\"type\":\"locked-write-to-DB\",\"shouldRun\":true}]");
	}

	private static String read(String previousStep, boolean shouldFail) {
		// Takes no id argument, so TestSupport supplies one; shouldFail makes the read action fail
		// on purpose.
		return TestSupport.step("RunTest", "1.0", "\"actions\":[{\"type\":\"read-previous-step-output\",\"shouldRun\":true,"
				+ "\"value\":\"InMemTable\",\"shouldFail\":" + shouldFail + ",\"previousStep\":\"" + previousStep + "\"}]");
	}

	private static int processedCount() throws Exception {
		// Sums over all rows, so the value only means something compared with a reading taken
		// before the run; getInt reads a NULL sum from an empty table as 0.
		try (Connection c = TestSupport.mysql(); ResultSet r = c.createStatement().executeQuery("SELECT SUM(processed_count) FROM test_actions")) {
			r.next();
			return r.getInt(1);
		}
	}

	@Test
	void runsStepsWritesLksAndExitsIdempotentOnTheSameInstance() throws Exception {
		String producer = TestSupport.uuid();
		String queue = TestSupport.queue(false, produce(producer), read(producer, false));
		JsonNode q = new ObjectMapper().readTree(queue);
		int before = processedCount();

		// The first run of this instance id succeeds and fills both the global entries and the
		// local entry keyed by the producer's step id.
		assertTrue(TestSupport.run(queue));
		JsonNode lks = TestSupport.lks(q.get("group-id").asText(), q.get("job-id").asText()).asObject();
		assertFalse(lks.path("global").path("laststarttimestamp").asText().isEmpty());
		String finished = lks.path("global").path("lastfinishtimestamp").asText();
		assertFalse(finished.isEmpty());
		assertEquals("test queue", lks.path("global").path("specific-q-name").asText());
		assertFalse(lks.path("local").path(producer).path("lastenddate").asText().isEmpty());
		// The one producer step made exactly one locked write.
		assertEquals(before + 1, processedCount());

		// The same JSON again, with the same instance id, returns false and leaves
		// lastfinishtimestamp unchanged, so a finished instance does not run a second time.
		assertFalse(TestSupport.run(queue));
		assertEquals(finished, TestSupport.lks(q.get("group-id").asText(), q.get("job-id").asText()).asObject()
				.path("global").path("lastfinishtimestamp").asText());
	}

	@Test
	void anUnknownOrInvalidStepAbortsTheQueueAndReleasesTheLock() throws Exception {
		String failing = TestSupport.queue(false, TestSupport.step("NoSuchStep", "1.0", ""));
		assertFalse(TestSupport.run(failing));
		// Swaps in a new instance id and a step whose id is not a UUID; the regexes depend on
		// TestSupport.queue writing the instance-id and steps keys in this form.
		String invalid = failing.replaceFirst("\"instance-id\":\"[^\"]+\"", "\"instance-id\":\"" + TestSupport.uuid() + "\"")
				.replaceFirst("\"steps\":\\[.*\\]", "\"steps\":[" + TestSupport.step("not-a-uuid", "RunTest", "1.0", "") + "]");
		// The 60 second limit turns a lock still held from the failed run into a test failure
		// rather than a hang.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertFalse(TestSupport.run(invalid)));
		// The same queue under a new instance id, with a step that works, must get the lock again.
		String next = failing.replaceFirst("\"instance-id\":\"[^\"]+\"", "\"instance-id\":\"" + TestSupport.uuid() + "\"")
				.replaceFirst("\"steps\":\\[.*\\]", "\"steps\":[" + produce(TestSupport.uuid()) + "]");
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertTrue(TestSupport.run(next)));
	}

	@Test
	void aFailingStepAbortsTheQueue() throws Exception {
		String producer = TestSupport.uuid();
		// The reader is told to fail, so the queue fails even though the producer ran.
		assertFalse(TestSupport.run(TestSupport.queue(false, produce(producer), read(producer, true))));
	}

	@Test
	void lockedWriteThroughTheMySqlDriverOnANonTransactedQueue() throws Exception {
		// Connector/J, unlike the MariaDB driver of the settings, refuses commit and rollback under autocommit.
		Method get = AppConfig.class.getDeclaredMethod("get");
		get.setAccessible(true);
		PropertiesConfiguration settings = (PropertiesConfiguration) get.invoke(null);
		Object url = settings.getProperty(Property.COMMON_BREADCRUMBDB_JDBC_URL);
		// Points the breadcrumb database at a jdbc:mysql URL while the queue has transacted false,
		// the case the comment above describes.
		settings.setProperty(Property.COMMON_BREADCRUMBDB_JDBC_URL, "jdbc:mysql://127.0.0.1:3306/test");
		try {
			assertTrue(TestSupport.run(TestSupport.queue(false, produce(TestSupport.uuid()))));
		} finally {
			// Restored in finally so later tests use the configured driver again.
			settings.setProperty(Property.COMMON_BREADCRUMBDB_JDBC_URL, url);
		}
	}

	@Test
	void aQueueWithoutTransactedIsRefused() {
		// Removing the text "transacted":false, drops the key entirely, and the constructor throws
		// before anything runs.
		String queue = TestSupport.queue(false, produce(TestSupport.uuid())).replace("\"transacted\":false,", "");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new BasicQueue(queue, TestSupport.APP));
		assertEquals("REQUIRED element transacted was not found or was set to a non-textual value!", e.getMessage());
	}

	@Test
	void aFailingLksStartWriteReleasesTheLockAndAFailingCommitFailsTheQueue() throws Exception {
		// An empty queue name cannot be written to the Lks.
		String noName = TestSupport.queue(false, produce(TestSupport.uuid())).replace("\"job-name\":\"test queue\"", "\"job-name\":\"\"");
		// The run fails at the Lks start write. The next run, with a new instance id and the name
		// restored, must still get the lock within 60 seconds.
		assertFalse(TestSupport.run(noName));
		String next = noName.replaceFirst("\"instance-id\":\"[^\"]+\"", "\"instance-id\":\"" + TestSupport.uuid() + "\"")
				.replace("\"job-name\":\"\"", "\"job-name\":\"test queue\"");
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertTrue(TestSupport.run(next)));

		// The archive already holds a file of that name, so FetchFromCSV's commit cannot move it.
		Path dir = Files.createTempDirectory("commit-clash");
		Files.write(Files.createDirectories(dir.resolve("in")).resolve("a.csv"), "id\n1\n".getBytes());
		Files.write(Files.createDirectories(dir.resolve("arch")).resolve("a.csv"), "old\n".getBytes());
		// The step itself loads a.csv without trouble; only the commit's move into arch/ collides
		// with the existing a.csv, and the queue reports failure.
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("FetchFromCSV", "1", "\"connectionInfo\":{\"source\":\""
				+ dir.resolve("in") + "\",\"archivePath\":\"" + dir.resolve("arch") + "\",\"archiveOnSuccess\":true},"
				+ "\"queryInfo\":{\"fileMask\":\"*.csv\",\"settings\":{\"csvFormat\":\"DEFAULT\",\"limitFiles\":5}}"))));
	}

	@Test
	void theLksIsCopiedWhileAnotherThreadPutsValues() throws Exception {
		LksDataJson lks = new LksDataJson(TestSupport.APP);
		// One thread adds 5000 global keys while the test thread keeps calling asObject, so a copy
		// is taken during the writes; the test passes if neither side throws.
		CompletableFuture<Void> puts = CompletableFuture.runAsync(() -> {
			try {
				for (int i = 0; i < 5000; i++)
					lks.PutValue("global", null, "k" + i, i);
			} catch (Exception e) {
				// Wraps the checked exception so the Runnable can throw it; puts.get() then
				// rethrows it wrapped in an ExecutionException.
				throw new RuntimeException(e);
			}
		});
		while (!puts.isDone())
			lks.asObject();
		puts.get();
	}
}
