/*
 * Runs control steps through TestSupport queues: IfStep branching on an earlier step's result,
 * WaitForDependencies conditions read from another queue's Lks, QueuesStatusAsCSV, and placeholder
 * expansion in a step string. Results are read back from the queue's Lks, from the queue's
 * ZooKeeper node through Curator, and from files the steps write. A queue's group-id and job-id
 * are parsed out of its JSON to address its Lks, its lookup root and its lock node.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.utils.config.AppConfig;

/** IfStep, WaitForDependencies, QueuesStatusAsCSV and a realized step string, each through BasicQueue. */
class ControlStepsTest {
	@BeforeAll
	static void start() throws Exception {
		TestSupport.init();
	}

	/** A RunTest step that leaves local/<id>/lastEndDate in the queue's Lks. */
	private static String produce(String id) {
		return TestSupport.step(id, "RunTest", "1.0",
				"\"actions\":[{\"type\":\"produce-step-output\",\"shouldRun\":true,\"value\":\"InMemTable\"}]");
	}

	private static JsonNode json(String s) throws Exception {
		return new ObjectMapper().readTree(s);
	}

	private static JsonNode lks(String queue) throws Exception {
		JsonNode q = json(queue);
		// The Lks is found by the queue's group-id and job-id, read from the queue JSON.
		return TestSupport.lks(q.get("group-id").asText(), q.get("job-id").asText()).asObject();
	}

	private static String lookup(String queue) throws Exception {
		JsonNode q = json(queue);
		// Builds an lkslookup operand that reads another queue's global/lastFinishTimestamp as a
		// date; the root string names that queue by its group and job ids.
		return "{\"type\":\"lkslookup\",\"lksRoot\":\"wfid:" + q.get("group-id").asText() + ",qid:" + q.get("job-id").asText()
				+ "\",\"lksKeyPath\":\"global/lastFinishTimestamp\",\"readValueAs\":\"DateAsString\"}";
	}

	private static String waitFor(String conditions, int tries, int seconds) {
		// tries is the total number of condition checks and seconds is the wait between them, as
		// waitForDependenciesFailsTheQueueAfterItsTries times it.
		return TestSupport.step("WaitForDependencies", "1.0", "\"dependencyInfo\":{\"conditions\":" + conditions
				+ ",\"numberOfTries\":" + tries + ",\"retryFrequencyInSeconds\":" + seconds + "}");
	}

	@Test
	void ifStepRunsTheBranchItsConditionChooses() throws Exception {
		String a = TestSupport.uuid(), b = TestSupport.uuid(), c = TestSupport.uuid(), d = TestSupport.uuid(), e = TestSupport.uuid();
		// The escaped quotes become plain quotes inside the condition, e.g. StepSuccess("<a>").
		// Step a has already run, so the condition is true and only b runs.
		String ifTrue = TestSupport.step("IfStep", "1.0", "\"conditionInfo\":{\"condition\":\"StepSuccess(\\\"" + a
				+ "\\\") && 2 * 3 >= 6\",\"onTrue\":[" + produce(b) + "],\"onFalse\":[" + produce(c) + "]}");
		// The negation of the same check is false, so only e runs.
		String ifFalse = TestSupport.step("IfStep", "1.0", "\"conditionInfo\":{\"condition\":\"!StepSuccess(\\\"" + a
				+ "\\\")\",\"onTrue\":[" + produce(d) + "],\"onFalse\":[" + produce(e) + "]}");
		String queue = TestSupport.queue(false, produce(a), ifTrue, ifFalse);

		assertTrue(TestSupport.run(queue));
		JsonNode local = lks(queue).path("local");
		// Each step that ran leaves an entry under local, keyed by its id.
		assertTrue(local.has(b) && local.has(e), local.toString());
		assertFalse(local.has(c) || local.has(d), local.toString());
	}

	@Test
	void waitForDependenciesIsSatisfiedByAnotherQueuesFinish() throws Exception {
		String other = TestSupport.queue(false, produce(TestSupport.uuid()));
		// The other queue must have finished so that its lastFinishTimestamp exists for the
		// lookup.
		assertTrue(TestSupport.run(other));
		// The other queue finished before now, and this queue (lksRoot "mine") has started.
		String conditions = "{\"operator\":\"AND\",\"loperand\":{\"operator\":\"LES\",\"loperand\":" + lookup(other)
				+ ",\"roperand\":{\"type\":\"const_date\",\"value\":\"now UTC\"}},\"roperand\":{\"operator\":\"LEQ\","
				+ "\"loperand\":{\"type\":\"lkslookup\",\"lksRoot\":\"mine\",\"lksKeyPath\":\"global/lastStartTimestamp\","
				+ "\"readValueAs\":\"DateAsString\"},\"roperand\":{\"type\":\"const_date\",\"value\":\"now UTC\"}}}";
		// One try with no wait, then a 2-second sleep that keeps the first run holding its lock
		// while the second run starts.
		String queue = TestSupport.queue(false, waitFor(conditions, 1, 0), TestSupport.step("RunTest", "1.0",
				"\"actions\":[{\"type\":\"sleep-in-seconds\",\"shouldRun\":true,\"value\":2}]"));
		CompletableFuture<Boolean> first = CompletableFuture.supplyAsync(() -> {
			try {
				return TestSupport.run(queue);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Wait (without making the node) until the queue has entered: it then holds its lock.
		JsonNode q = json(queue);
		// The lock node path is lower-cased.
		String path = ("/nprep/" + q.get("group-id").asText() + "/" + q.get("job-id").asText()).toLowerCase();
		try (CuratorFramework zk = CuratorFrameworkFactory.newClient(AppConfig.getString("common.zk.hosts"), new RetryOneTime(100))) {
			zk.start();
			// Polls every 50 ms until the node's data holds the laststarttimestamp key, or until
			// the run has already ended.
			while (!first.isDone() && (zk.checkExists().forPath(path) == null
					|| !new String(zk.getData().forPath(path), StandardCharsets.UTF_8).contains("laststarttimestamp")))
				Thread.sleep(50);
		}
		// The "mine" lookup must leave the queue its lock: another instance of it waits until it ends.
		String second = queue.replaceFirst("\"instance-id\":\"[^\"]+\"", "\"instance-id\":\"" + TestSupport.uuid() + "\"")
				.replaceFirst("\"steps\":\\[.*\\]", "\"steps\":[" + produce(TestSupport.uuid()) + "]");
		assertTrue(TestSupport.run(second));
		// The second run returned only after the first finished, because the first was still in
		// its sleep when the second started.
		assertTrue(first.isDone());
		assertTrue(first.get());
	}

	@Test
	void waitForDependenciesFailsTheQueueAfterItsTries() throws Exception {
		// This queue is never run, so its Lks has no lastFinishTimestamp and the condition cannot
		// be met.
		String never = TestSupport.queue(false);
		String conditions = "{\"operator\":\"LES\",\"loperand\":" + lookup(never)
				+ ",\"roperand\":{\"type\":\"const_date\",\"value\":\"now UTC\"}}";
		String after = TestSupport.uuid();
		String queue = TestSupport.queue(false, waitFor(conditions, 2, 2), produce(after));

		long start = System.currentTimeMillis();
		assertFalse(TestSupport.run(queue));
		long took = System.currentTimeMillis() - start;
		// two tries, one wait of 2 s between them and none after the last
		assertTrue(took >= 2000 && took < 4000, "took " + took + " ms");
		// The step after the failed wait did not run.
		assertFalse(lks(queue).path("local").has(after));
	}

	@Test
	void queuesStatusAsCsvListsARunQueueAndOneThatNeverRan() throws Exception {
		String name = "status queue " + TestSupport.uuid();
		// A unique job name lets the CSV check find this queue's line among other files.
		String ran = TestSupport.queue(false, produce(TestSupport.uuid())).replace("\"job-name\":\"test queue\"", "\"job-name\":\"" + name + "\"");
		assertTrue(TestSupport.run(ran));
		// The Lks stores the finish time under the lower-cased key lastfinishtimestamp.
		String finished = lks(ran).path("global").path("lastfinishtimestamp").asText();
		// One second before now, to allow for coarse file modification times.
		long start = System.currentTimeMillis() - 1000;

		assertTrue(TestSupport.run(TestSupport.queue(false, TestSupport.step("QueuesStatusAsCSV", "1.0",
				"\"actions\":[" + lookup(ran) + "," + lookup(TestSupport.queue(false)) + "]"))));
		// The queue that never ran is listed as unknown-queue with the never-run text.
		String expected = "Queue Name,Last Finish Timestamp\n" + name + "," + finished
				+ "\nunknown-queue,Never Run OR Could not obtain status!\n";
		boolean found = false;
		// Every recently changed CSV in the working folder that names this queue must equal the
		// expected text exactly.
		for (File f : new File("/tenx/working").listFiles((dir, n) -> n.endsWith(".csv"))) {
			if (f.lastModified() >= start && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(name)) {
				assertEquals(expected, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				found = true;
			}
		}
		assertTrue(found);
	}

	@Test
	void aStepStringIsRealized() throws Exception {
		Path dir = Files.createTempDirectory("h3-realize");
		String a = TestSupport.uuid();
		// ###region### is filled from the queue's additionalInfo and each @@@...@@@ expression is
		// evaluated. Padded(6 * 7, 4) gives 42 padded to 0042, and DateToString writes the date in
		// yyyyMMdd form.
		String csv = TestSupport.step("LoadInMemTablesToCSV", "1.0", "\"connectionInfo\":[{\"from\":{\"sourceSpecific-step-id\":\"" + a
				+ "\",\"sourceTable\":\"temp_test_table\"},\"to\":{\"destinationFilePath\":\"" + dir
				+ "/###region###-@@@Padded(6 * 7, 4)@@@-@@@DateToString(AsDate(\\\"2024-03-01\\\"), \\\"yyyyMMdd\\\")@@@.csv\",\"append\":false}}]");
		// additionalInfo is inserted just before the steps array, where the placeholders read it.
		String queue = TestSupport.queue(false, produce(a), csv).replace("\"steps\":", "\"additionalInfo\":{\"region\":\"emea\"},\"steps\":");

		assertTrue(TestSupport.run(queue));
		assertTrue(Files.exists(dir.resolve("emea-0042-20240301.csv")), String.join(",", dir.toFile().list()));
	}
}
