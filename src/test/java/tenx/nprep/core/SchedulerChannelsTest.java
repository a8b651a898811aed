/*
 * Starts one NprepWorker for the whole class, with a channel executor that watches an inbox
 * folder. Each test drops a trigger file into that folder, named as action, dot, tag, and waits
 * for its ack record under acks/. Some tests also check side effects: a queue's
 * lastfinishtimestamp read through the Lks, rows in the Quartz tables, and files produced by the
 * split, S3 and IMAP actions. All waiting goes through await, which polls every 100 ms for up to
 * 200 tries, about 20 seconds. Because the worker and its scheduler are shared, every job goes
 * into a chtest- group, so purge can clear them before and after the class.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import tenx.common.utils.config.AppConfig;

/**
 * The worker runs a channel executor every second on a watched folder; each test drops trigger
 * files there and reads their acks. Every job the tests schedule is in a group "chtest-...".
 */
class SchedulerChannelsTest {
	private static final ObjectMapper M = new ObjectMapper();
	/**
	 * Root of the shared temporary tree; the inbox, the second channel folder and all action
	 * outputs live under it.
	 */
	private static Path _dir;
	private static File _inbox;
	/**
	 * Used only to check whether a queue's node exists before its Lks is read.
	 */
	private static CuratorFramework _zk;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.init();
		// Clears chtest- jobs left by an earlier aborted run so they do not fire during this one.
		purge();
		// RetryOneTime(100) retries a failed operation once, after 100 ms.
		_zk = CuratorFrameworkFactory.newClient(AppConfig.getString("common.zk.hosts"), new RetryOneTime(100));
		_zk.start();
		_dir = Files.createTempDirectory("nprep-channels");
		_inbox = _dir.resolve("inbox").toFile();
		Path executor = _dir.resolve("inbox-executor.json");
		Files.write(executor, executorJson("inbox", _inbox).getBytes(StandardCharsets.UTF_8));
		// The worker receives the executor file's path; that executor's schedule fires every
		// second, so a dropped trigger is picked up within about a second.
		NprepWorker.start(new String[] { executor.toString() });
	}

	@AfterAll
	static void stop() throws Exception {
		// The worker stops first, so its scheduler is no longer firing jobs while their rows are
		// deleted.
		NprepWorker.stop();
		_zk.close();
		purge();
	}

	/** Removes the tests' jobs from the Quartz store. */
	private static void purge() throws Exception {
		try (Connection c = TestSupport.mysql()) {
			// The order follows the Quartz schema's foreign keys: simple and cron triggers first,
			// then triggers, then job details. Trigger tables are filtered on TRIGGER_GROUP and
			// job details on JOB_GROUP.
			for (String t : new String[] { "QRTZ_SIMPLE_TRIGGERS", "QRTZ_CRON_TRIGGERS", "QRTZ_TRIGGERS", "QRTZ_JOB_DETAILS" })
				c.createStatement().executeUpdate("DELETE FROM " + t + " WHERE " + (t.equals("QRTZ_JOB_DETAILS") ? "JOB_GROUP" : "TRIGGER_GROUP")
						+ " LIKE 'chtest-%'");
		}
	}

	private static String executorJson(String id, File folder) {
		// Creates the watched folder as a side effect, so the executor has a folder to watch from
		// the start.
		folder.mkdirs();
		// The random suffix makes each executor a new job id; the cron expression * * * * * ?
		// fires every second.
		return "{\"type\":\"channel-executor\",\"group-id\":\"chtest-channels\",\"group-name\":\"test channels\",\"job-id\":\"" + id
				+ "-" + TestSupport.uuid() + "\",\"job-name\":\"" + id + "\",\"folder\":\"" + folder + "\",\"schedule\":\"* * * * * ?\"}";
	}

	private static String queue(String schedule) {
		// A RunTest queue whose only action has shouldRun false, so it finishes at once; its group
		// id gets the chtest- prefix so purge removes it.
		String q = TestSupport.queue(false, TestSupport.step("RunTest", "1.0", "\"actions\":[{\"type\":\"sleep-in-seconds\",\"shouldRun\":false}]"))
				.replace("\"group-id\":\"", "\"group-id\":\"chtest-");
		// A non-null schedule becomes the first key of the object by replacing the opening brace;
		// null leaves the queue with no schedule.
		return schedule == null ? q : q.replaceFirst("^\\{", "{\"schedule\":\"" + schedule + "\",");
	}

	private static String workflow(String... queues) {
		StringBuilder qs = new StringBuilder();
		for (String q : queues)
			qs.append(qs.length() == 0 ? "" : ",").append(q);
		// Each workflow gets its own random chtest- group; the tests read its queues' finish times
		// under this group-id, not the queues' own.
		return "{\"type\":\"workflow\",\"group-id\":\"chtest-" + TestSupport.uuid() + "\",\"group-name\":\"test workflow\",\"client\":\"acme\","
				+ "\"project\":\"tests\",\"queues\":[" + qs + "]}";
	}

	/** Drops a trigger file into the folder (written aside, then moved in). */
	private static void drop(File folder, String name, String text) throws Exception {
		Path tmp = folder.toPath().resolve("." + name + ".tmp");
		Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
		// The temporary name begins with a dot and ends in .tmp, and the atomic move makes the
		// real name appear only once the content is complete.
		Files.move(tmp, folder.toPath().resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}

	/** Waits for the ack of a trigger file and returns its last record. */
	private static JsonNode ack(File folder, String name) throws Exception {
		File acks = new File(folder, "acks");
		return await(() -> {
			// An ack file is named after the trigger file followed by a dot; only the first match
			// is read.
			File[] f = acks.listFiles((d, n) -> n.startsWith(name + "."));
			if (f == null || f.length == 0)
				return null;
			List<String> lines = Files.readAllLines(f[0].toPath());
			// An empty file means the ack is not yet written, so null keeps the poll going; the
			// last line is the newest record.
			return lines.isEmpty() ? null : M.readTree(lines.get(lines.size() - 1));
		});
	}

	private static <T> T await(Callable<T> c) throws Exception {
		// 200 tries 100 ms apart bound each wait to about 20 seconds; a null result from the
		// callable means "not ready yet".
		for (int i = 0; i < 200; i++) {
			T t = c.call();
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		fail("timed out");
		return null;
	}

	private static String id(String json, String key) throws Exception {
		return M.readTree(json).path(key).asText();
	}

	/** The queue's lastFinishTimestamp; null before the queue has made its node (reading it then would make it). */
	private static String finished(String group, String job) throws Exception {
		// The node path uses the group and job ids lower-cased, as in /nprep/<group>/<job>.
		if (_zk.checkExists().forPath("/nprep/" + group.toLowerCase() + "/" + job.toLowerCase()) == null)
			return null;
		// asText("") turns a missing field into an empty string, which is reported as null, the
		// same as a missing node.
		String t = TestSupport.lks(group, job).asObject().path("global").path("lastfinishtimestamp").asText("");
		return t.isEmpty() ? null : t;
	}

	private static String finishedAfter(String group, String job, String before) throws Exception {
		return await(() -> {
			String t = finished(group, job);
			// Any finish time that differs from before counts; with before null the first finish
			// counts, so the same helper serves first runs and runs after resume.
			return t != null && !t.equals(before) ? t : null;
		});
	}

	private static void assertSuccess(JsonNode ack, String subAction) {
		// The whole ack goes into the failure message so any error it carried shows up.
		assertEquals("SUCCESS", ack.path("status").asText(), ack.toString());
		assertEquals(subAction, ack.path("sub-action").asText());
	}

	@Test
	void scheduleRunsEveryQueueOfAWorkflow() throws Exception {
		String q1 = queue(null), q2 = queue(null);
		String wf = workflow(q1, q2);
		// The action is the file name up to its first dot, here smb-schedule; the rest only keeps
		// the trigger names distinct.
		drop(_inbox, "smb-schedule.wf.json", wf);
		assertSuccess(ack(_inbox, "smb-schedule.wf.json"), "SCHEDULED");
		finishedAfter(id(wf, "group-id"), id(q1, "job-id"), null);
		finishedAfter(id(wf, "group-id"), id(q2, "job-id"), null);
	}

	@Test
	void pauseStopsAQueueOrWorkflowFiringAndResumeLetsItFireAgain() throws Exception {
		String q = queue("* * * * * ?");
		String w1 = queue("* * * * * ?"), w2 = queue("* * * * * ?");
		String wf = workflow(w1, w2);
		String g = id(q, "group-id"), j = id(q, "job-id"), wg = id(wf, "group-id");
		drop(_inbox, "smb-schedule.q.json", q);
		drop(_inbox, "smb-schedule.w.json", wf);
		// Both schedules fire every second, so each queue must have finished at least once before
		// the pause.
		finishedAfter(g, j, null);
		finishedAfter(wg, id(w1, "job-id"), null);
		finishedAfter(wg, id(w2, "job-id"), null);

		drop(_inbox, "smb-pause.q.json", q);
		drop(_inbox, "smb-pause.w.json", wf);
		assertSuccess(ack(_inbox, "smb-pause.q.json"), "PAUSED");
		assertSuccess(ack(_inbox, "smb-pause.w.json"), "PAUSED");
		// The 1.5 s wait lets any run already underway at pause time finish before the baselines
		// are read. The next 3 s would cover about three firings, and none may change a finish
		// time.
		Thread.sleep(1500);
		String pq = finished(g, j), p1 = finished(wg, id(w1, "job-id")), p2 = finished(wg, id(w2, "job-id"));
		Thread.sleep(3000);
		assertEquals(pq, finished(g, j));
		assertEquals(p1, finished(wg, id(w1, "job-id")));
		assertEquals(p2, finished(wg, id(w2, "job-id")));

		drop(_inbox, "smb-resume.q.json", q);
		drop(_inbox, "smb-resume.w.json", wf);
		assertSuccess(ack(_inbox, "smb-resume.q.json"), "RESUMED");
		assertSuccess(ack(_inbox, "smb-resume.w.json"), "RESUMED");
		// After the resume, each finish time must move past its value while paused.
		finishedAfter(g, j, pq);
		finishedAfter(wg, id(w1, "job-id"), p1);
		finishedAfter(wg, id(w2, "job-id"), p2);
		// Pauses again so these every-second jobs stop firing during later tests; the acks are
		// only awaited, not checked.
		drop(_inbox, "smb-pause.q-end.json", q);
		drop(_inbox, "smb-pause.w-end.json", wf);
		ack(_inbox, "smb-pause.q-end.json");
		ack(_inbox, "smb-pause.w-end.json");
	}

	@Test
	void addJobRunsAQueueOnce() throws Exception {
		String q = queue(null);
		drop(_inbox, "smb-add-job.q.json", q);
		assertSuccess(ack(_inbox, "smb-add-job.q.json"), "ADDED");
		finishedAfter(id(q, "group-id"), id(q, "job-id"), null);
		// a job that runs once leaves nothing in the store
		try (Connection c = TestSupport.mysql(); PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM QRTZ_JOB_DETAILS WHERE JOB_GROUP=?")) {
			st.setString(1, id(q, "group-id"));
			// The job details row may disappear some time after the finish time is written, so the
			// count is polled until it reaches 0.
			await(() -> {
				try (ResultSet r = st.executeQuery()) {
					r.next();
					return r.getInt(1) == 0 ? true : null;
				}
			});
		}
	}

	@Test
	void addChannelJobSchedulesASecondChannel() throws Exception {
		File second = _dir.resolve("second").toFile();
		// An add-channel-job trigger carrying another executor's JSON starts a second channel on
		// the folder second.
		drop(_inbox, "smb-add-channel-job.second.json", executorJson("second", second));
		assertSuccess(ack(_inbox, "smb-add-channel-job.second.json"), "SCHEDULED");
		drop(second, "unknown-action.txt", "x");
		// An ERROR ack for a file dropped into second shows that the new channel is polling; the
		// unknown action name causes the error.
		assertEquals("ERROR", ack(second, "unknown-action.txt").path("status").asText());
	}

	@Test
	void splitFileWritesItsParts() throws Exception {
		File data = _dir.resolve("split/data.csv").toFile();
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), "a\nb\nc\nd\ne\n".getBytes(StandardCharsets.UTF_8));
		File to = _dir.resolve("split/parts").toFile();
		// Five lines split by 2 give part1 with a and b, part2 with c and d, part3 with e alone,
		// and no part4; each part keeps the base name and the extension.
		drop(_inbox, "smb-split-file.data.json", "{\"file\":\"" + data + "\",\"lines\":2,\"to\":\"" + to + "\"}");
		assertSuccess(ack(_inbox, "smb-split-file.data.json"), "SPLIT");
		assertEquals(List.of("a", "b"), Files.readAllLines(new File(to, "data.part1.csv").toPath()));
		assertEquals(List.of("c", "d"), Files.readAllLines(new File(to, "data.part2.csv").toPath()));
		assertEquals(List.of("e"), Files.readAllLines(new File(to, "data.part3.csv").toPath()));
		assertFalse(new File(to, "data.part4.csv").exists());
	}

	@Test
	void s3DownloadFileCopiesTheObject() throws Exception {
		String bucket = "chtest-" + TestSupport.uuid();
		// The object sits in the configured local S3 folder as bucket/key, here
		// chtest-<uuid>/in/report.csv.
		File object = new File(new File(AppConfig.getString("common.s3.local.folder"), bucket), "in/report.csv");
		object.getParentFile().mkdirs();
		Files.write(object.toPath(), "x,y\n1,2\n".getBytes(StandardCharsets.UTF_8));
		File to = _dir.resolve("s3").toFile();
		drop(_inbox, "s3-download-file.r.json", "{\"bucket\":\"" + bucket + "\",\"key\":\"in/report.csv\",\"to\":\"" + to + "\"}");
		assertSuccess(ack(_inbox, "s3-download-file.r.json"), "DOWNLOADED");
		// Only the key's last segment names the copy under to.
		assertEquals("x,y\n1,2\n", Files.readString(new File(to, "report.csv").toPath()));
	}

	@Test
	void imapDownloadAttachmentSavesTheAttachmentsOfNewMails() throws Exception {
		int port;
		// Binding port 0 gets a free port from the operating system; the socket is closed so
		// GreenMail can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		mail.start();
		try {
			GreenMailUser user = mail.setUser("reports@localhost", "reports", "secret");
			MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
			m.setFrom(new InternetAddress("sender@localhost"));
			m.setRecipients(MimeMessage.RecipientType.TO, "reports@localhost");
			m.setSubject("report");
			MimeBodyPart text = new MimeBodyPart();
			text.setText("see attached");
			MimeBodyPart att = new MimeBodyPart();
			att.setDataHandler(new DataHandler(new ByteArrayDataSource("k,v\n1,2\n".getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
			// Forces base64 transfer encoding on the attachment part.
			att.setHeader("Content-Transfer-Encoding", "base64");
			att.setFileName("daily.csv");
			att.setDisposition(MimeBodyPart.ATTACHMENT);
			m.setContent(new MimeMultipart(text, att));
			// Puts the message straight into the user's mailbox, so no SMTP server is needed.
			user.deliver(m);

			File to = _dir.resolve("mail").toFile();
			// The password is given under password.xkcd as TestSupport.encrypt output, the same
			// form used for appId.xkcd in InMemStepsTest.
			drop(_inbox, "imap-download-attachment.m.json", "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"user\":\"reports\",\"password.xkcd\":\""
					+ TestSupport.encrypt("secret") + "\",\"to\":\"" + to + "\"}");
			assertSuccess(ack(_inbox, "imap-download-attachment.m.json"), "DOWNLOADED");
			assertEquals("k,v\n1,2\n", Files.readString(new File(to, "daily.csv").toPath()));
		} finally {
			mail.stop();
		}
	}

	@Test
	void triggerFileWithBadJsonGetsAnErrorAck() throws Exception {
		// The JSON is cut off, so the ack names doAction as its sub-action rather than an action
		// result, and carries a non-empty message.
		drop(_inbox, "smb-schedule.bad.json", "{\"type\":\"queue\",");
		JsonNode ack = ack(_inbox, "smb-schedule.bad.json");
		assertEquals("ERROR", ack.path("status").asText());
		assertEquals("doAction", ack.path("sub-action").asText());
		assertTrue(ack.path("status-message").asText().length() > 0);
	}

	@Test
	void unknownActionNameGetsAnErrorAck() throws Exception {
		drop(_inbox, "smb-frobnicate.x.json", "{}");
		JsonNode ack = ack(_inbox, "smb-frobnicate.x.json");
		assertEquals("ERROR", ack.path("status").asText());
		assertEquals("smb-frobnicate is not a known action!", ack.path("status-message").asText());
		// The trigger file is removed from the inbox even when its ack is an error.
		assertFalse(new File(_inbox, "smb-frobnicate.x.json").exists());
	}
}
