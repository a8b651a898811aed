/*
 * Runs the audit, crawl, EMR, Pig and report steps end to end. Tests seed MySQL rows or files
 * under configured folders, build a one- or two-step queue through TestSupport, run it, and then
 * check database columns, files and captured log lines. A Logback ListAppender is attached to the
 * root logger before each test and detached after it, so logged() and assertFailedCleanly() see
 * only that test's events. Shared helpers build the step JSON strings, so a step's JSON layout
 * changes in one place. Audit ids are random, so tests can share the audit table without clearing
 * it.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import tenx.common.utils.config.AppConfig;

/** The audit, crawl, EMR and Pig steps, each run in a queue by BasicQueue. */
class AuditEmrPigStepsTest {
	/**
	 * Temporary directory shared by every test in the class for HDFS targets, report CSVs and Pig
	 * files; it is created once in start().
	 */
	private static Path tmp;
	/**
	 * JUnit's default per-method lifecycle gives each test a new instance, so each test's list of
	 * captured events starts empty.
	 */
	private final ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();

	@BeforeAll
	static void start() throws Exception {
		TestSupport.init();
		tmp = Files.createTempDirectory("nprep-audit");
		// The crawl step reads its html-<crawl>.json input from this working folder, so the folder
		// must exist before page() writes there.
		new File(AppConfig.getString("common.audit.working.folder")).mkdirs();
	}

	@BeforeEach
	void listen() {
		// Logback's appender base drops events while an appender is not started, so it is started
		// before it is attached.
		log.start();
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(log);
	}

	@AfterEach
	void stopListening() {
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).detachAppender(log);
	}

	/** The log lines of the run, with the class of any exception logged. */
	private String logged() {
		// Events from the "breadcrumbs" logger are left out. The exception class is appended so
		// assertFailedCleanly can reject a NullPointerException even when the message does not
		// name it.
		return log.list.stream().filter(e -> !e.getLoggerName().equals("breadcrumbs"))
				.map(e -> e.getFormattedMessage() + (e.getThrowableProxy() == null ? "" : " " + e.getThrowableProxy().getClassName()))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Checks that a failed run logged the given reason and the premature-exit line, and that no
	 * NullPointerException was logged on the way.
	 */
	private void assertFailedCleanly(String reason) {
		String text = logged();
		assertTrue(text.contains(reason), text);
		assertTrue(text.contains("Exiting prematurely with errors"), text);
		assertFalse(text.contains("NullPointerException"), text);
	}

	private static String newAudit(int pending) throws Exception {
		// An "a" followed by the first 12 characters of a hyphen-free uuid, 13 characters in all,
		// so repeated runs get distinct audit rows.
		String id = "a" + TestSupport.uuid().replace("-", "").substring(0, 12);
		try (Connection c = TestSupport.mysql();
				PreparedStatement ps = c.prepareStatement("INSERT INTO audit (audit_id, audit_type, status, html_parse_pending) VALUES (?, 'basic', 'RUNNING', ?)")) {
			ps.setString(1, id);
			// html_parse_pending is the counter the crawl tests expect to drop by one per handled
			// page, e.g. 2 to 1 and 1 to 0.
			ps.setInt(2, pending);
			ps.executeUpdate();
		}
		return id;
	}

	private static String audit(String id, String column) throws Exception {
		// The column name is joined into the SQL text, so callers pass only fixed column names;
		// the id is bound as a parameter.
		try (Connection c = TestSupport.mysql(); PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM audit WHERE audit_id = ?")) {
			ps.setString(1, id);
			ResultSet r = ps.executeQuery();
			// The audit row is expected to exist. The value is read as a string, so a numeric
			// column comes back as text such as "1".
			r.next();
			return r.getString(1);
		}
	}

	private static Set<String> crawls(String id) throws Exception {
		// A TreeSet keeps the URLs sorted and free of duplicates, so the comparison in the crawl
		// test ignores row order.
		Set<String> urls = new TreeSet<String>();
		try (Connection c = TestSupport.mysql(); PreparedStatement ps = c.prepareStatement("SELECT url FROM audit_crawl WHERE audit_id = ?")) {
			ps.setString(1, id);
			ResultSet r = ps.executeQuery();
			while (r.next())
				urls.add(r.getString(1));
		}
		return urls;
	}

	private static Path page(String crawlId, String html) throws Exception {
		Path p = Path.of(AppConfig.getString("common.audit.working.folder"), "html-" + crawlId + ".json");
		// The HTML is placed inside a JSON string without escaping, so callers use single-quoted
		// attributes and no double quotes or backslashes.
		Files.writeString(p, "{\"html\":\"" + html + "\"}");
		return p;
	}

	private static String crawlStep(String auditId, String crawlId) {
		// The expected crawl rows are built on this base URL, the same one seeded as the audit's
		// first crawl row.
		return TestSupport.step("CrawlGeneratorStep", "1.0", "\"connectionInfo\":{\"audit-id\":\"" + auditId
				+ "\",\"audit-type\":\"basic\",\"crawl-id\":\"" + crawlId + "\",\"base-url\":\"http://localhost:8000/\"}");
	}

	@Test
	void crawlGeneratorAddsThePageLinksOnceAndLowersThePendingCount() throws Exception {
		String id = newAudit(2);
		try (Connection c = TestSupport.mysql();
				PreparedStatement ps = c.prepareStatement("INSERT INTO audit_crawl (crawl_id, audit_id, url, url_hash) VALUES (?, ?, ?, SHA2(?, 256))")) {
			ps.setString(1, TestSupport.uuid());
			ps.setString(2, id);
			ps.setString(3, "http://localhost:8000/");
			ps.setString(4, "http://localhost:8000/");
			ps.executeUpdate();
		}
		// Eight links: /about, a fragment form and a relative form of it, the root, an external
		// host, a PDF, a mailto address and a blog page. The expected set below keeps only /about
		// and /blog/post.html as new rows.
		Path p = page("c1" + id, "<a href='/about'>A</a><a href='/about#x'>A</a><a href='about'>B</a><a href='/'>home</a>"
				+ "<a href='https://other.org/'>X</a><a href='/f.pdf'>P</a><a href='mailto:a@b.c'>M</a><a href='/blog/post.html'>B</a>");

		assertTrue(TestSupport.run(TestSupport.queue(false, crawlStep(id, "c1" + id))));
		assertEquals(new TreeSet<String>(Arrays.asList("http://localhost:8000/", "http://localhost:8000/about", "http://localhost:8000/blog/post.html")),
				crawls(id));
		// One page was handled, so the pending count drops from 2 to 1.
		assertEquals("1", audit(id, "html_parse_pending"));
		// The input file is removed after a successful parse.
		assertFalse(Files.exists(p));
	}

	@Test
	void anEmptyPageFailsKeepsItsFileAndStillLowersThePendingCount() throws Exception {
		String id = newAudit(1);
		Path p = page("c2" + id, "");

		assertFalse(TestSupport.run(TestSupport.queue(false, crawlStep(id, "c2" + id))));
		assertFailedCleanly("html cannot be null or empty!");
		// On failure the input file stays in place. No crawl row is added, yet the pending count
		// still drops from 1 to 0.
		assertTrue(Files.exists(p));
		assertTrue(crawls(id).isEmpty());
		assertEquals("0", audit(id, "html_parse_pending"));
	}

	@Test
	void changeAuditStatusSetsTheStatus() throws Exception {
		String id = newAudit(0);
		assertTrue(TestSupport.run(TestSupport.queue(false, TestSupport.step("ChangeAuditStatusStep", "1.0",
				"\"connectionInfo\":{\"audit-id\":\"" + id + "\",\"audit-type\":\"basic\",\"audit-status\":\"completed\"}"))));
		// The status "completed" from the step JSON is stored upper-cased.
		assertEquals("COMPLETED", audit(id, "status"));
	}

	@Test
	void changeAuditStatusWithoutAStatusPublishesAFailedOutput() throws Exception {
		// An explicit step id lets the assertion find this step's HadNoErrors line in the log.
		String step = TestSupport.uuid();
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step(step, "ChangeAuditStatusStep", "1.0",
				"\"connectionInfo\":{\"audit-id\":\"" + newAudit(0) + "\",\"audit-type\":\"basic\"}"))));
		assertTrue(logged().contains("stepId=" + step + " -> HadNoErrors() returned false"), logged());
	}

	/** Input files of one audit: each JSON file gets `lines` lines of about 1000 bytes. */
	private static Path auditFolder(String id, int htmlLines1, int htmlLines2, int networkLines) throws Exception {
		Path dir = Path.of(AppConfig.getString("common.audit.data.folder"), id);
		// 8 characters of JSON around 990 padding characters make a 1000-character line. With its
		// newline each line is 1001 bytes, so 600 + 500 html lines come to about 1.1 MB.
		String line = "{\"pad\":\"" + "x".repeat(990) + "\"}";
		int[][] files = { { htmlLines1 }, { htmlLines2 }, { networkLines } };
		String[] names = { "html/p1.json", "html/p2.json", "network/n1.json" };
		for (int i = 0; i < names.length; i++) {
			Path f = dir.resolve(names[i]);
			Files.createDirectories(f.getParent());
			// Writes the same line the given number of times; Files.write adds a line separator
			// after each one.
			Files.write(f, Collections.nCopies(files[i][0], line));
		}
		// .complete marks the folder as ready; the aggregator test checks that it is replaced by
		// .uploaded.
		Files.createFile(dir.resolve(".complete"));
		return dir;
	}

	private static String aggregatorStep(String id, String action) {
		// batchSizeInMb 1 sets the merge batch size that the aggregator test sizes its files
		// against.
		return TestSupport.step("AuditDataAggregator", "1.0", "\"connectionInfo\":{\"batchSizeInMb\":1,\"auditId\":\"" + id + "\"},\"actions\":[" + action + "]");
	}

	/** Uploaded merge files (no .crc side files) by name prefix, with their line counts. */
	private static List<String> uploaded(Path folder) throws Exception {
		List<String> found = new ArrayList<String>();
		try (Stream<Path> s = Files.list(folder)) {
			// Files starting with "." are skipped, which leaves out .crc side files and the
			// .complete and .uploaded markers. replaceAll cuts each name at its first hyphen, so
			// "html-..." is listed as "html", and entries come in sorted order.
			for (Path f : s.filter(f -> !f.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList()))
				found.add(f.getFileName().toString().replaceAll("-.*", "") + ":" + Files.readAllLines(f, StandardCharsets.UTF_8).size());
		}
		return found;
	}

	@Test
	void auditDataAggregatorMergesUploadsAndMarksTheAuditUploaded() throws Exception {
		// 1.1 MB of html stays in one batch of 1 MB; the 0.2 MB network file starts its own merge file
		String toHdfs = newAudit(0);
		Path hdfsDir = auditFolder(toHdfs, 600, 500, 200);
		Path hdfs = tmp.resolve("hdfs");
		String toS3 = newAudit(0);
		// A few short lines per file, far under one batch, for the S3 upload.
		auditFolder(toS3, 2, 1, 3);
		// The same encrypted text serves as access and secret key. The check below reads the
		// result from the configured local S3 folder, under the bucket name and then the s3Path.
		String key = TestSupport.encrypt("AKIA-local");

		assertTrue(TestSupport.run(TestSupport.queue(false,
				aggregatorStep(toHdfs, "{\"type\":\"upload-to-hdfs\",\"destinationFolder\":\"" + hdfs + "\"}"),
				aggregatorStep(toS3, "{\"type\":\"upload-to-s3\",\"accessKey\":\"" + key + "\",\"secretKey\":\"" + key
						+ "\",\"region\":\"us-east-1\",\"s3Path\":\"" + toS3 + "/\",\"bucketName\":\"audits\"}"))));

		// The two html files merge into one 1100-line file, and the network file goes into its own
		// 200-line file.
		assertEquals(Arrays.asList("html:1100", "network:200"), uploaded(hdfs));
		assertEquals(Arrays.asList("html:3", "network:3"), uploaded(Path.of(AppConfig.getString("common.s3.local.folder"), "audits", toS3)));
		for (String id : new String[] { toHdfs, toS3 })
			assertEquals("DATA_UPLOADED", audit(id, "status"));
		// After the upload the marker changes from .complete to .uploaded, and the merge and html
		// folders are left empty.
		assertTrue(Files.exists(hdfsDir.resolve(".uploaded")));
		assertFalse(Files.exists(hdfsDir.resolve(".complete")));
		assertEquals(0, hdfsDir.resolve("merge").toFile().list().length);
		assertEquals(0, hdfsDir.resolve("html").toFile().list().length);
	}

	@Test
	void aMissingAuditFolderFailsTheStepCleanly() throws Exception {
		String id = newAudit(0);
		// auditFolder() is not called, so the step finds no data folder for this audit, and the
		// failure message must name the audit id.
		assertFalse(TestSupport.run(TestSupport.queue(false, aggregatorStep(id, "{\"type\":\"upload-to-hdfs\",\"destinationFolder\":\"" + tmp + "/none\"}"))));
		assertFailedCleanly(id);
		// A failed upload leaves the status as RUNNING rather than DATA_UPLOADED.
		assertEquals("RUNNING", audit(id, "status"));
	}

	@Test
	void auditReportGenerationBuildsTheReportTable() throws Exception {
		String id = newAudit(0);
		String csv = tmp.resolve("report-" + id + ".csv").toString();
		try (Connection c = TestSupport.mysql()) {
			// Two crawl rows: the first has title and h1 results, the second only title, so its h1
			// cell must read "no result".
			c.createStatement().execute("CREATE TABLE `" + id + "_report_data` (crawl_id VARCHAR(40), url TEXT, report_data TEXT);"
					+ "INSERT INTO `" + id + "_report_data` VALUES ('c1','http://localhost/','{\"rules\":[{\"rule\":\"title\",\"result\":\"ok\"},"
					+ "{\"rule\":\"h1\",\"result\":\"missing\"}]}'),('c2','http://localhost/about','{\"rules\":[{\"rule\":\"title\",\"result\":\"too long\"}]}')");
		}
		String report = TestSupport.uuid();
		try {
			// The CSV step reads the report step's AuditJobReport table through the step id held
			// in report.
			assertTrue(TestSupport.run(TestSupport.queue(false,
					TestSupport.step(report, "AuditReportGenerationStep", "1.0", "\"connectionInfo\":{\"hostname\":\"127.0.0.1\",\"port\":3306,"
							+ "\"databaseName\":\"test\",\"user\":\"nprep\",\"password.xkcd\":\"" + TestSupport.encrypt("nprep") + "\"},"
							+ "\"queryInfo\":{\"auditId\":\"" + id + "\"}"),
					TestSupport.step("LoadInMemTablesToCSV", "1.0", "\"connectionInfo\":[{\"from\":{\"sourceSpecific-step-id\":\"" + report
							+ "\",\"sourceTable\":\"AuditJobReport\"},\"to\":{\"destinationFilePath\":\"" + csv + "\",\"append\":false}}]"))));
			// The header is url followed by the rule names in the order they first appear.
			assertEquals(Arrays.asList("url,title,h1", "http://localhost/,ok,missing", "http://localhost/about,too long,no result"),
					Files.readAllLines(Path.of(csv)));
		} finally {
			// The per-audit report table is dropped even when the run or an assertion fails, so
			// such tables do not pile up in the test database.
			try (Connection c = TestSupport.mysql()) {
				c.createStatement().execute("DROP TABLE `" + id + "_report_data`");
			}
		}
	}

	@Test
	void auditReportMatchesWholeRuleNamesAndClosesItsConnection() throws Exception {
		String csv = tmp.resolve("report-rules.csv").toString(), report = TestSupport.uuid();
		try (Connection c = TestSupport.mysql()) {
			// CREATE OR REPLACE keeps this fixed table name re-runnable. The rule "meta title"
			// contains "title", so a substring match would put "too long" in the title column.
			c.createStatement().execute("CREATE DATABASE IF NOT EXISTS audit_leak; CREATE OR REPLACE TABLE audit_leak.r1_report_data (crawl_id VARCHAR(40), url TEXT, "
					+ "report_data TEXT); INSERT INTO audit_leak.r1_report_data VALUES ('c1','http://localhost/','{\"rules\":[{\"rule\":\"meta title\","
					+ "\"result\":\"too long\"},{\"rule\":\"title\",\"result\":\"ok\"}]}')");
		}
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step(report, "AuditReportGenerationStep", "1.0", "\"connectionInfo\":{\"hostname\":\"127.0.0.1\",\"port\":3306,"
						+ "\"databaseName\":\"audit_leak\",\"user\":\"root\",\"password.xkcd\":\"" + TestSupport.encrypt("") + "\"},\"queryInfo\":{\"auditId\":\"r1\"}"),
				TestSupport.step("LoadInMemTablesToCSV", "1.0", "\"connectionInfo\":[{\"from\":{\"sourceSpecific-step-id\":\"" + report
						+ "\",\"sourceTable\":\"AuditJobReport\"},\"to\":{\"destinationFilePath\":\"" + csv + "\",\"append\":false}}]"))));
		// The title column holds "ok", which only a whole-name match gives.
		assertEquals(Arrays.asList("url,meta title,title", "http://localhost/,too long,ok"), Files.readAllLines(Path.of(csv)));
		// TestSupport.sessions for this database must be zero after the run; this is how the
		// connection-closing part of the test name is checked.
		assertEquals(0, TestSupport.sessions("audit_leak"));
	}

	private static String emrStep(String actionType) throws Exception {
		// Both keys carry the same encrypted text, and the plain value must not appear in the
		// logged cluster request.
		String key = TestSupport.encrypt("emr-secret-key");
		// Two actions: install-pig, then the action type under test with a script, a version and
		// script arguments.
		return TestSupport.step("EmrServiceStep", "1.0", "\"connectionInfo\":{\"accessKey\":\"" + key + "\",\"secretKey\":\"" + key
				+ "\",\"region\":\"us-east-1\",\"serviceRole\":\"EMR_DefaultRole\",\"serviceFlowRole\":\"EMR_EC2_DefaultRole\",\"ec2Key\":\"k\","
				+ "\"clusterName\":\"audit-a7\",\"logFilePath\":\"s3://b/emr-logs/\",\"amiVersion\":\"3.11.0\",\"hadoopVersion\":\"2.4.0\","
				+ "\"masterInstanceType\":\"m3.xlarge\",\"workerInstanceType\":\"m3.xlarge\",\"instanceCount\":3},"
				+ "\"actions\":[{\"type\":\"install-pig\",\"version\":\"0.12.0\"},{\"type\":\"" + actionType
				+ "\",\"script\":\"s3://b/audit.pig\",\"version\":\"0.12.0\",\"arguments\":[\"-p\",\"AUDIT=a7\"]}]");
	}

	@Test
	void emrServiceRecordsTheClusterRequest() throws Exception {
		assertTrue(TestSupport.run(TestSupport.queue(false, emrStep("run-pig"))));
		// The cluster request is read from the log line saying the cluster was not launched. If
		// that line is missing, the empty string fails every contains check below.
		String record = log.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.contains("EMR cluster not launched"))
				.findFirst().orElse("");
		// Two actions show up as three steps in the record, and the record must carry the
		// script-runner jar, the script path and the AUDIT=a7 argument.
		for (String part : new String[] { "name=audit-a7", "instances=3", "steps=3", "Install Pig", "Run Audit Pig Script",
				"s3://us-east-1.elasticmapreduce/libs/script-runner/script-runner.jar", "s3://b/audit.pig", "AUDIT=a7" })
			assertTrue(record.contains(part), part + " in " + record);
		assertFalse(record.contains("emr-secret-key"));
	}

	@Test
	void anUnknownActionTypeFailsTheStepCleanly() throws Exception {
		assertFalse(TestSupport.run(TestSupport.queue(false, emrStep("run-hive"))));
		assertFailedCleanly("run-hive is not valid type !!");
		// The type is rejected before any cluster request is logged.
		assertFalse(logged().contains("EMR cluster not launched"));
	}

	@Test
	void pigScriptOutputIsWrittenToALocalCsv() throws Exception {
		Path in = tmp.resolve("in.csv");
		Files.write(in, Arrays.asList("a,1", "b,2", "c,3"));
		Path script = tmp.resolve("filter.pig");
		// $input and $min are filled from scriptArguments, so B keeps only the rows with n > 1.
		Files.writeString(script, "A = LOAD '$input' USING PigStorage(',') AS (name:chararray, n:int);\nB = FILTER A BY n > $min;\n");
		Path out = tmp.resolve("pig-out.csv");

		assertTrue(TestSupport.run(TestSupport.queue(false, TestSupport.step("PigScriptLauncher", "1.0",
				"\"actions\":[{\"pigJobName\":\"filter\",\"jarsToRegister\":[],\"scriptArguments\":\"-input " + in + " -min 1\",\"script\":\""
						+ script + "\",\"destination\":{\"type\":\"local\",\"fileFormat\":\"csv\",\"outputVarName\":\"B\",\"destinationFilePath\":\""
						+ out + "\"}}]"))));
		// The header comes from B's schema, and only b and c pass n > 1.
		assertEquals(Arrays.asList("name,n", "b,2", "c,3"), Files.readAllLines(out));
	}
}
