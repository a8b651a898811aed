/*
 * Runs the in-memory table steps end to end, each inside a queue built as a JSON string from step
 * snippets by TestSupport. Each test writes its input files under a JUnit temporary folder and
 * runs the queue. It then checks the CSV that LoadInMemTablesToCSV writes, along with which input
 * files stayed in place and which moved to the archive. The helpers splice folder paths and
 * settings into the step JSON, and a later step finds an earlier step's table through the id the
 * test passes to both. TestSupport.init runs once before any test, through the BeforeAll hook.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import tenx.common.utils.config.AppConfig;

/**
 * The in-memory table steps, each through a queue: FetchFromCSV, LoadJSONToInMemStep,
 * InMemTransformationsStep and LoadInMemTablesToCSV (which also shows the tables the other steps
 * leave behind).
 */
public class InMemStepsTest {
	/**
	 * JUnit injects a new folder for each test method, so files never carry over between tests;
	 * every relative name used by the helpers resolves against it.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
	}

	private Path write(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		// Creates any subfolders in the relative name, such as in/ or json/, so callers need not
		// make them first.
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
		return p;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	/** FetchFromCSV on the folder in/ with the given settings, archiving to arch/ when asked. */
	private String fetchCsv(String id, boolean archive, String settings) {
		// The settings argument is spliced in raw as a JSON object, so callers pass it with its
		// braces; archive fills archiveOnSuccess, which decides whether matched files move from
		// in/ to arch/ once the queue succeeds.
		return TestSupport.step(id, "FetchFromCSV", "1", "\"connectionInfo\":{\"source\":\"" + dir.resolve("in")
				+ "\",\"archivePath\":\"" + dir.resolve("arch") + "\",\"archiveOnSuccess\":" + archive
				+ "},\"queryInfo\":{\"fileMask\":\"*.csv\",\"settings\":" + settings + "}");
	}

	private String toCsv(String id, String sourceId, String table, String file) {
		// Reads the table named by `table` from the step whose id is sourceId and overwrites
		// `file` because append is false, so each run's output holds only that run's rows.
		return TestSupport.step(id, "LoadInMemTablesToCSV", "1", "\"connectionInfo\":[{\"from\":{\"sourceSpecific-step-id\":\""
				+ sourceId + "\",\"sourceTable\":\"" + table + "\"},\"to\":{\"destinationFilePath\":\"" + dir.resolve(file)
				+ "\",\"append\":false}}]");
	}

	private String transform(String sourceId, String action) {
		// The transformation step gets a fresh random id, since the callers never read its output.
		return TestSupport.step(TestSupport.uuid(), "InMemTransformationsStep", "1", "\"connectionInfo\":{\"sourceSpecific-step-id\":\""
				+ sourceId + "\"},\"actions\":[" + action + "]");
	}

	@Test
	void twoCsvFilesFetchedIntoOneTableAndArchivedOnCommit() throws Exception {
		// Both files share the header id,name, so they are expected to land in the one table CSV
		// as three rows.
		write("in/a.csv", "id,name\n1,alpha\n2,beta\n");
		write("in/b.csv", "id,name\n3,gamma\n");
		String fetch = TestSupport.uuid();
		assertTrue(TestSupport.run(TestSupport.queue(false, fetchCsv(fetch, true, "{\"csvFormat\":\"DEFAULT\",\"limitFiles\":5}"),
				toCsv(TestSupport.uuid(), fetch, "CSV", "out.csv"))));
		// Rows end in CRLF although the input used LF, and the header appears once even though
		// both files had it.
		assertEquals("id,name\r\n1,alpha\r\n2,beta\r\n3,gamma\r\n", read("out.csv"));
		// With archive on, both sources leave in/ and reappear under arch/.
		assertArrayEquals(new String[0], dir.resolve("in").toFile().list());
		assertTrue(new File(dir.resolve("arch").toFile(), "a.csv").isFile() && new File(dir.resolve("arch").toFile(), "b.csv").isFile());
	}

	@Test
	void jsonFromFilesAndAnEarlierStepsStringArrayLoadedIntoJsonFetched() throws Exception {
		// The Open Exchange Rates stand-in answers "usage" with this file as the one string of its "StringArray".
		Path usage = Paths.get(AppConfig.getString("common.plumblets.local.data.folder"), "openexchangerates", "usage.json");
		// This file sits under the configured local data folder rather than under dir, as the
		// comment above describes.
		Files.createDirectories(usage.getParent());
		Files.write(usage, "{\"status\":200,\"data\":{\"usage\":{\"requests\":42,\"requests_quota\":1000}}}".getBytes(StandardCharsets.UTF_8));
		// In jan.json /data/usage is an array of two records, while in usage.json it is a single
		// object; both shapes feed the same table.
		write("json/jan.json", "{\"status\":200,\"data\":{\"usage\":[{\"requests\":7,\"requests_quota\":1000},{\"requests\":9}]}}");
		String oxr = TestSupport.uuid();
		String json = TestSupport.uuid();
		// The JSON step takes the earlier step's StringArray string and the files in json/, and
		// the expected table lists the string's row (42) before the file rows (7 and 9).
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step(oxr, "FetchFromOpenExchangeRatesAPI", "1", "\"connectionInfo\":{\"appId.xkcd\":\""
						+ TestSupport.encrypt("app") + "\"},\"queryInfo\":{\"endPoint\":\"usage\",\"httpMethod\":\"GET\",\"date\":\"now UTC\"}"),
				TestSupport.step(json, "LoadJSONToInMemStep", "1", "\"connectionInfo\":{\"sourceStepId\":\"" + oxr
						+ "\",\"sourceOutputType\":\"StringArray\",\"sourcePath\":\"" + dir.resolve("json") + "\",\"fileMask\":\"*.json\","
						+ "\"limitFiles\":10,\"latestFirst\":false,\"archiveOnSuccess\":false},\"queryInfo\":{\"rowsPath\":\"/data/usage\"}"),
				toCsv(TestSupport.uuid(), json, "JsonFetched", "out.csv"))));
		// The header covers the keys of all records; the record {requests:9} has no quota, so its
		// row ends in an empty cell: "9,".
		assertEquals("requests,requests_quota\r\n42,1000\r\n7,1000\r\n9,\r\n", read("out.csv"));
	}

	/** LoadJSONToInMemStep on the file json/in.json with these columns, its table written to `file`. */
	private boolean jsonColumns(String rowsPath, String columns, String file) throws Exception {
		// Returns the run result instead of asserting it, so a test can expect success or failure;
		// the exact mask and limitFiles 1 load only json/in.json.
		String json = TestSupport.uuid();
		return TestSupport.run(TestSupport.queue(false, TestSupport.step(json, "LoadJSONToInMemStep", "1", "\"connectionInfo\":{"
				+ "\"sourcePath\":\"" + dir.resolve("json") + "\",\"fileMask\":\"in.json\",\"limitFiles\":1,\"latestFirst\":false,"
				+ "\"archiveOnSuccess\":false},\"queryInfo\":{\"rowsPath\":\"" + rowsPath + "\",\"columns\":" + columns + "}"),
				toCsv(TestSupport.uuid(), json, "JsonFetched", file)));
	}

	@Test
	void jsonColumnsAreRealizedForEachRecordWithItsKeyValueAndIndex() throws Exception {
		// /rates is an object with two members and /items is an array of two records, so Key() and
		// Value() are tried on both shapes.
		write("json/in.json", "{\"rates\":{\"EUR\":0.89,\"GBP\":0.76},\"items\":[{\"a\":{\"b\":\"x\"}},{\"a\":{\"b\":\"y\"}}]}");
		// Over an object each member becomes a row, with Key() giving the member name (EUR) and
		// Value() its value (0.89).
		assertTrue(jsonColumns("/rates", "{\"currency\":\"@@@Key()@@@\",\"rate\":\"@@@Value()@@@\"}", "rates.csv"));
		assertEquals("currency,rate\r\nEUR,0.89\r\nGBP,0.76\r\n", read("rates.csv"));
		// JsonRecordIndex() counts from 0, so + 1 yields 1 and 2. Value('a/b') follows the nested
		// path, and the literal b= before it is kept. Key() on an array element comes out empty,
		// as the rows 1,b=x, and 2,b=y, show.
		assertTrue(jsonColumns("/items", "{\"n\":\"@@@JsonRecordIndex() + 1@@@\",\"b\":\"b=@@@Value('a/b')@@@\",\"k\":\"@@@Key()@@@\"}", "items.csv"));
		assertEquals("n,b,k\r\n1,b=x,\r\n2,b=y,\r\n", read("items.csv"));
		// A path that matches nothing in a record makes the queue fail instead of producing an
		// empty cell.
		assertFalse(jsonColumns("/items", "{\"b\":\"@@@Value('no/such')@@@\"}", "none.csv"));
	}

	@Test
	void transformationAppliedToAFetchedTable() throws Exception {
		write("in/a.csv", "id,name\n1,alpha\n2,beta\n");
		String fetch = TestSupport.uuid();
		String xform = TestSupport.uuid();
		// The two SQL statements run in order on table CSV: the update turns alpha and beta into
		// ALPHA and BETA, then the delete drops id '1', leaving only 2,BETA. toCsv reads from
		// xform, not fetch, so it sees the transformed table.
		assertTrue(TestSupport.run(TestSupport.queue(false, fetchCsv(fetch, false, "{\"csvFormat\":\"RFC4180\"}"),
				TestSupport.step(xform, "InMemTransformationsStep", "1", "\"connectionInfo\":{\"sourceSpecific-step-id\":\"" + fetch
						+ "\"},\"actions\":[{\"sourceTable\":\"CSV\",\"transformation\":\"ExecuteSql\",\"inputJson\":{\"sql\":"
						+ "[\"UPDATE CSV SET name=upper(name)\",\"DELETE FROM CSV WHERE id='1'\"]}}]"),
				toCsv(TestSupport.uuid(), xform, "CSV", "out.csv"))));
		assertEquals("id,name\r\n2,BETA\r\n", read("out.csv"));
	}

	@Test
	void tablesWrittenToACsvFileWhosePathIsInCSVFiles() throws Exception {
		write("in/a.csv", "id,name\n1,alpha\n");
		String fetch = TestSupport.uuid();
		// This id is the one the mail step names in attachFilesFrom.
		String csv = TestSupport.uuid();
		// The mail step attaches the files the step lists in "CSVFiles".
		GreenMail mail = new GreenMail(new ServerSetup(AppConfig.getInt("common.utils.mail.port"),
				AppConfig.getString("common.utils.mail.host"), "smtp"));
		// The server must be listening on the configured mail host and port before the queue runs,
		// because the mail step sends during the run.
		mail.start();
		try {
			assertTrue(TestSupport.run(TestSupport.queue(false, fetchCsv(fetch, false, "{\"csvFormat\":\"EXCEL\"}"),
					toCsv(csv, fetch, "CSV", "names.csv"),
					TestSupport.step("SendAnEmailWithAttachment", "1", "\"connectionInfo\":{\"to\":\"a@localhost\",\"cc\":\"\","
							+ "\"subject\":\"names\",\"message\":\"attached\",\"priority\":\"Normal\",\"attachFilesFrom\":\"" + csv
							+ "\",\"attachFilesType\":\"CSVFiles\"}"))));
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			// Body part 0 is the message text and part 1 is the attached CSV.
			BodyPart attachment = ((MimeMultipart) received[0].getContent()).getBodyPart(1);
			assertEquals("names.csv", attachment.getFileName());
			assertEquals("id,name\r\n1,alpha\r\n", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound for later
			// tests.
			mail.stop();
		}
	}

	@Test
	void csvWithOtherHeadersIsSkippedWithIgnoreMismatchedFilesElseFailsTheStep() throws Exception {
		write("in/a.csv", "id,name\n1,alpha\n");
		write("in/c.csv", "id,label\n2,beta\n");
		// Left unclosed so the two runs below differ only in ignoreMismatchedFiles.
		String settings = "{\"csvFormat\":\"DEFAULT\",\"limitFiles\":5,\"headers\":[\"id\",\"name\"],\"ignoreMismatchedFiles\":";
		String fetch = TestSupport.uuid();
		// With ignore on, the header id,label of c.csv does not match id,name, so that file is
		// skipped and only the row from a.csv reaches out.csv.
		assertTrue(TestSupport.run(TestSupport.queue(false, fetchCsv(fetch, false, settings + "true}"),
				toCsv(TestSupport.uuid(), fetch, "CSV", "out.csv"))));
		assertEquals("id,name\r\n1,alpha\r\n", read("out.csv"));
		// With ignore off, the same mismatch fails the step; archive is on, yet a.csv is still in
		// in/ afterwards, so a failed queue moves no files.
		assertFalse(TestSupport.run(TestSupport.queue(false, fetchCsv(TestSupport.uuid(), true, settings + "false}"))));
		assertTrue(dir.resolve("in/a.csv").toFile().isFile());
	}

	@Test
	void csvStepThatLoadsNoFileOrLacksCsvFormatEndsTheQueueUnfinished() throws Exception {
		write("in/c.csv", "id,label\n2,beta\n");
		// The only file has the wrong header and is skipped, so nothing loads and the queue fails;
		// c.csv then stays where it is despite archive being on.
		assertFalse(TestSupport.run(TestSupport.queue(false, fetchCsv(TestSupport.uuid(), true,
				"{\"csvFormat\":\"DEFAULT\",\"headers\":[\"id\",\"name\"],\"ignoreMismatchedFiles\":true}"))));
		assertTrue(dir.resolve("in/c.csv").toFile().isFile());
		// Collects the root logger's events so the test can look for the error about the missing
		// csvFormat.
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		root.addAppender(log);
		try {
			assertFalse(TestSupport.run(TestSupport.queue(false, fetchCsv(TestSupport.uuid(), false, "{\"limitFiles\":5}"))));
		} finally {
			// Detached in finally so later tests do not keep adding events to this list.
			root.detachAppender(log);
		}
		assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("csvFormat is a REQUIRED field")));
	}

	@Test
	void jsonFileWithNoRowsAddsNothingAndTheNextFileIsLoaded() throws Exception {
		// A timestamp of 0 makes a.json the older file; with latestFirst false it loads first, so
		// its empty items array is met before b.json.
		write("json/a.json", "{\"items\":[]}").toFile().setLastModified(0);
		write("json/b.json", "{\"items\":[{\"a\":\"1\"}]}");
		String json = TestSupport.uuid();
		assertTrue(TestSupport.run(TestSupport.queue(false, TestSupport.step(json, "LoadJSONToInMemStep", "1", "\"connectionInfo\":{"
				+ "\"sourcePath\":\"" + dir.resolve("json") + "\",\"fileMask\":\"*.json\",\"limitFiles\":5,\"latestFirst\":false,"
				+ "\"archiveOnSuccess\":false},\"queryInfo\":{\"rowsPath\":\"/items\"}"), toCsv(TestSupport.uuid(), json, "JsonFetched", "out.csv"))));
		// Only the one record from b.json appears; the empty file adds no rows and no columns.
		assertEquals("a\r\n1\r\n", read("out.csv"));
	}

	@Test
	void noFileMatchingTheMaskEndsTheQueueUnfinished() throws Exception {
		write("in/a.txt", "id,name\n1,alpha\n");
		// The mask *.csv does not match a.txt, so nothing loads and the queue fails, leaving a.txt
		// in place even with archive on.
		assertFalse(TestSupport.run(TestSupport.queue(false, fetchCsv(TestSupport.uuid(), true, "{\"csvFormat\":\"DEFAULT\"}"))));
		assertTrue(dir.resolve("in/a.txt").toFile().isFile());
	}

	@Test
	void unknownTransformationFailsTheStep() throws Exception {
		write("in/a.csv", "id,name\n1,alpha\n");
		String fetch = TestSupport.uuid();
		// The unknown transformation name Uppercase fails the queue after the fetch has run, and
		// a.csv is not archived.
		assertFalse(TestSupport.run(TestSupport.queue(false, fetchCsv(fetch, true, "{\"csvFormat\":\"DEFAULT\"}"),
				transform(fetch, "{\"sourceTable\":\"CSV\",\"transformation\":\"Uppercase\",\"inputJson\":{}}"))));
		assertTrue(dir.resolve("in/a.csv").toFile().isFile());
	}
}
