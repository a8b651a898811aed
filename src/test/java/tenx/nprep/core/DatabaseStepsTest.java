/*
 * Runs each database step in a queue against the local MySQL-compatible and PostgreSQL servers,
 * then checks the resulting rows, files, mail or locks with plain JDBC. Before every test the h5_
 * tables are dropped and rebuilt with two rows, one holding a comma, so each test starts from the
 * same data; dropTables removes them and the weblog rows at the end. The steps' connection
 * settings are JSON fragments built once, with passwords passed through TestSupport.encrypt. sql()
 * and rows() close the connection they are given, so callers pass a fresh one each time.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import tenx.common.utils.config.AppConfig;

/** The database steps, each run in a queue against this machine's MariaDB and PostgreSQL. */
public class DatabaseStepsTest {

	private static String my;
	private static String pg;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		// A JSON fragment spliced into connectionInfo. It has no dbType, so tests that need one
		// append it.
		my = "\"hostname\":\"127.0.0.1\",\"port\":3306,\"databaseName\":\"test\",\"user\":\"nprep\",\"password.xkcd\":\""
				+ TestSupport.encrypt("nprep") + "\"";
		// The same fields for PostgreSQL plus dbType, which unknownDbTypeFails rewrites to an
		// unsupported value.
		pg = "\"hostname\":\"127.0.0.1\",\"port\":5432,\"databaseName\":\"test\",\"user\":\"postgres\",\"password.xkcd\":\""
				+ TestSupport.encrypt("postgres") + "\",\"dbType\":\"postgresql\"";
	}

	@BeforeEach
	void tables() throws Exception {
		// 'B,b' contains a comma so the CSV tests can check quoting.
		sql(TestSupport.mysql(), "DROP TABLE IF EXISTS h5_people, h5_people_copy, h5_tx",
				"CREATE TABLE h5_people (id INT, name VARCHAR(50))", "CREATE TABLE h5_people_copy (id INT, name VARCHAR(50))",
				"CREATE TABLE h5_tx (id INT)", "INSERT INTO h5_people VALUES (1,'Ann'),(2,'B,b')");
		sql(pg(), "DROP TABLE IF EXISTS h5_people, h5_people_copy", "CREATE TABLE h5_people (id int, name text)",
				"CREATE TABLE h5_people_copy (id int, name text)", "INSERT INTO h5_people VALUES (1,'Ann'),(2,'B,b')");
	}

	@AfterAll
	static void dropTables() throws Exception {
		// Also drops h5_odd, which only one test creates, and removes the weblog rows whose URIs
		// carry the /dl/h5- prefix.
		sql(TestSupport.mysql(), "DROP TABLE IF EXISTS h5_people, h5_people_copy, h5_tx, h5_odd", "DELETE FROM direct_download_logs WHERE cs_uri LIKE '/dl/h5-%'");
		sql(pg(), "DROP TABLE IF EXISTS h5_people, h5_people_copy");
	}

	@Test
	void mySqlQueryToInMemTableThenLoadedIntoMySql() throws Exception {
		// The same id names the query step and serves as the sourceSpecific-step-id the load step
		// reads people_mem from.
		String id = TestSupport.uuid();
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step(id, "MySqlQueryToInMemTable", "1", "\"connectionInfo\":{\"from\":{" + my
						+ "},\"to\":{\"actions\":[{\"sourceSql\":\"SELECT id, name FROM h5_people\",\"outputInMemName\":\"people_mem\"}]}}"),
				TestSupport.step("LoadInMemTablesToMySql", "1", "\"connectionInfo\":{\"from\":[{\"sourceSpecific-step-id\":\"" + id
						+ "\",\"sourceTable\":\"people_mem\",\"destinationTable\":\"h5_people_copy\"}],\"to\":{" + my + "}}"))));
		assertEquals("1 Ann|2 B,b", rows(TestSupport.mysql(), "SELECT id, name FROM h5_people_copy ORDER BY id"));
	}

	@Test
	void dbToInMemTablesThenLoadedIntoPostgreSql() throws Exception {
		String id = TestSupport.uuid();
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step(id, "DBToInMemTables", "1", "\"connectionInfo\":{\"from\":{" + pg
						+ "},\"to\":{\"actions\":[{\"sourceSql\":\"SELECT id, name FROM h5_people\",\"outputInMemName\":\"people_mem\"}]}}"),
				TestSupport.step("InMemTablesToDB", "1", "\"connectionInfo\":{\"from\":[{\"sourceSpecific-step-id\":\"" + id
						+ "\",\"sourceTable\":\"people_mem\",\"destinationTable\":\"h5_people_copy\"}],\"to\":{" + pg + "}}"))));
		assertEquals("1 Ann|2 B,b", rows(pg(), "SELECT id, name FROM h5_people_copy ORDER BY id"));
	}

	@Test
	void queriesWrittenToCsvFiles() throws Exception {
		Path dir = Files.createTempDirectory("h5-csv");
		// Shared tail of both steps' JSON; only the output file name differs.
		String action = "\"to\":{\"actions\":[{\"sourceSql\":\"SELECT id, name FROM h5_people ORDER BY id\",\"outputCSVFile\":\"";
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step("MySqlQueryToCSVFile", "1", "\"connectionInfo\":{\"from\":{" + my + "}," + action + dir + "/my.csv\"}]}}"),
				TestSupport.step("DBToCSVFile", "1", "\"connectionInfo\":{\"from\":{" + pg + "}," + action + dir + "/pg.csv\"}]}}"))));
		// Lines end in CRLF and "B,b" is quoted; both steps must write identical files.
		String expected = "id,name\r\n1,Ann\r\n2,\"B,b\"\r\n";
		assertEquals(expected, Files.readString(dir.resolve("my.csv")));
		assertEquals(expected, Files.readString(dir.resolve("pg.csv")));
	}

	@Test
	void queriesExecuted() throws Exception {
		// The second action holds two statements separated by a semicolon, and both must run,
		// giving 1|2|3.
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step("ExecuteQueriesOnMySql", "1", "\"connectionInfo\":{" + my
						+ "},\"actions\":[{\"sql\":\"INSERT INTO h5_tx VALUES (1)\"},{\"sql\":\"INSERT INTO h5_tx VALUES (2); INSERT INTO h5_tx VALUES (3)\"}]"),
				TestSupport.step("ExecuteDBQueries", "1", "\"connectionInfo\":{" + pg
						+ "},\"actions\":[{\"sql\":\"DELETE FROM h5_people WHERE id = 1\"}]"))));
		assertEquals("1|2|3", rows(TestSupport.mysql(), "SELECT id FROM h5_tx ORDER BY id"));
		// PostgreSQL keeps only row 2 after the delete.
		assertEquals("2 B,b", rows(pg(), "SELECT id, name FROM h5_people"));
	}

	@Test
	void htmlTemplateFilledFromQueryAndMailed() throws Exception {
		// A GreenMail SMTP server on the configured mail host and port receives what the mail step
		// sends.
		GreenMail mail = new GreenMail(new ServerSetup(AppConfig.getInt("common.utils.mail.port"),
				AppConfig.getString("common.utils.mail.host"), "smtp"));
		mail.start();
		try {
			String id = TestSupport.uuid();
			// Each ###name### placeholder is filled from the query column with that alias. The
			// second query runs an UPDATE before its SELECT, and top still comes out as 2.
			// messageFrom names the template step, whose HTML becomes the mail body.
			assertTrue(TestSupport.run(TestSupport.queue(false,
					TestSupport.step(id, "FillHtmlTemplateFromMySqlStep", "1", "\"connectionInfo\":{" + my
							+ "},\"actions\":{\"sqlQueries\":[{\"sql\":\"SELECT COUNT(*) AS cnt FROM h5_people\"},"
							+ "{\"sql\":\"UPDATE h5_people SET id = id WHERE id < 0; SELECT MAX(id) AS top FROM h5_people\"}],\"htmlTemplate\":\"<p>Rows: ###cnt###, top: ###top###</p>\"}"),
					TestSupport.step("SendAnEmailWithAttachment", "1", "\"connectionInfo\":{\"to\":\"ops@localhost\",\"cc\":\"\","
							+ "\"subject\":\"people\",\"messageFrom\":\"" + id + "\",\"priority\":\"normal\"}"))));
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			assertTrue(GreenMailUtil.getBody(received[0]).contains("<p>Rows: 2, top: 2</p>"));
		} finally {
			// Stopping in finally frees the port for later tests.
			mail.stop();
		}
	}

	@Test
	void gzippedWeblogLoadedAndDeduplicated() throws Exception {
		String uri = "/dl/h5-" + TestSupport.uuid() + ".exe";
		// Tab-separated fields in the order of the #Fields header; the cookie's svid value is what
		// ends up in visitor_id.
		String line = "2018-01-02\t10:00:00\t127.0.0.1\tGET\t" + uri + "\t200\t1234\t15\t-\tMozilla/5.0\tsvid=abc;x=1";
		// The valid line plus three variants: one with a bot user agent, one with status 404, and
		// one for another URI that the final query does not select.
		String log = "#Fields: date time c-ip cs-method cs-uri sc-status sc-bytes time-taken cs(Referer) cs(User-Agent) cs(Cookie)\n"
				+ line + "\n" + line.replace("Mozilla/5.0", "Googlebot/2.1") + "\n" + line.replace("\t200\t", "\t404\t") + "\n"
				+ line.replace(uri, "/p.aspx?id=1") + "\n";
		Path dir = Files.createTempDirectory("h5-weblog");
		// The double escaping yields \d in the regexes. logFilterMask keeps only lines that start
		// with a date and a tab, which leaves out the #Fields header.
		String step = TestSupport.step("InfyWeblogToDBStep", "1", "\"connectionInfo\":{\"from\":{\"compressedLogFileFullPath\":\""
				+ dir + "/ex.log.gz\",\"logFilterMask\":\"^\\\\d{4}-\\\\d{2}-\\\\d{2}\\\\t.*\",\"botIgnoreMask\":\"(?i)bot|spider\","
				+ "\"validHttpStatusMask\":\"^(200|206)$\"},\"to\":{" + my + "}}");
		// Two runs over the same content. The file is rewritten each time because the step removes
		// it, and the single row at the end shows that the second load added no duplicate.
		for (int run = 0; run < 2; run++) {
			try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("ex.log.gz")))) {
				out.write(log.getBytes(StandardCharsets.UTF_8));
			}
			assertTrue(TestSupport.run(TestSupport.queue(false, step)));
			assertFalse(Files.exists(dir.resolve("ex.log.gz")) || Files.exists(dir.resolve("ex.log")));
		}
		// The bot line and the 404 line are not stored, so one row with status 200 remains.
		assertEquals("abc 200", rows(TestSupport.mysql(), "SELECT visitor_id, sc_status FROM direct_download_logs WHERE cs_uri = ?", uri));
	}

	@Test
	void transactedQueueCommitsTheReusedConnection() throws Exception {
		String id = TestSupport.uuid();
		// queue(true) makes a transacted queue. The second step reuses the first step's connection
		// by its id, and both inserts are committed at the end.
		assertTrue(TestSupport.run(TestSupport.queue(true,
				TestSupport.step(id, "ExecuteQueriesOnMySql", "1", "\"connectionInfo\":{" + my + "},\"actions\":[{\"sql\":\"INSERT INTO h5_tx VALUES (1)\"}]"),
				TestSupport.step("ExecuteDBQueries", "1", "\"connectionInfo\":{\"reuseConnectionFrom\":\"" + id
						+ "\"},\"actions\":[{\"sql\":\"INSERT INTO h5_tx VALUES (2)\"}]"))));
		assertEquals("1|2", rows(TestSupport.mysql(), "SELECT id FROM h5_tx ORDER BY id"));
	}

	@Test
	void transactedQueueRollsBackWhenALaterStepFails() throws Exception {
		String id = TestSupport.uuid();
		// The second step's insert fails, so the first step's insert on the shared connection is
		// rolled back and h5_tx stays empty.
		assertFalse(TestSupport.run(TestSupport.queue(true,
				TestSupport.step(id, "ExecuteQueriesOnMySql", "1", "\"connectionInfo\":{" + my + "},\"actions\":[{\"sql\":\"INSERT INTO h5_tx VALUES (1)\"}]"),
				TestSupport.step("ExecuteDBQueries", "1", "\"connectionInfo\":{\"reuseConnectionFrom\":\"" + id
						+ "\"},\"actions\":[{\"sql\":\"INSERT INTO h5_no_such_table VALUES (2)\"}]"))));
		assertEquals("", rows(TestSupport.mysql(), "SELECT id FROM h5_tx"));
	}

	@Test
	void wrongPasswordFails() throws Exception {
		// Only the encrypted password differs from my; the failed login leaves h5_tx empty.
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("ExecuteQueriesOnMySql", "1", "\"connectionInfo\":{"
				+ my.replace(TestSupport.encrypt("nprep"), TestSupport.encrypt("wrong")) + "},\"actions\":[{\"sql\":\"INSERT INTO h5_tx VALUES (1)\"}]"))));
		assertEquals("", rows(TestSupport.mysql(), "SELECT id FROM h5_tx"));
	}

	@Test
	void unknownDbTypeFails() throws Exception {
		// With dbType changed the step fails before deleting anything, so both PostgreSQL rows
		// remain.
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("ExecuteDBQueries", "1", "\"connectionInfo\":{"
				+ pg.replace("postgresql", "oracle") + "},\"actions\":[{\"sql\":\"DELETE FROM h5_people\"}]"))));
		assertEquals("1 Ann|2 B,b", rows(pg(), "SELECT id, name FROM h5_people ORDER BY id"));
	}

	@Test
	void sqlErrorWhileCopyingToInMemTableFailsTheStep() throws Exception {
		// A column name given twice cannot make the in-memory table.
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("MySqlQueryToInMemTable", "1", "\"connectionInfo\":{\"from\":{"
				+ my + "},\"to\":{\"actions\":[{\"sourceSql\":\"SELECT id, id FROM h5_people\",\"outputInMemName\":\"n\"}]}}"))));
	}

	@Test
	void columnNamesWithSpacesOrReservedWordsReachTheInMemTables() throws Exception {
		String a = TestSupport.uuid(), b = TestSupport.uuid();
		// Backquoted column names: one with a space and one that is a reserved word.
		sql(TestSupport.mysql(), "DROP TABLE IF EXISTS h5_odd", "CREATE TABLE h5_odd (`order` INT, `full name` VARCHAR(50))");
		String to = "},\"to\":{\"actions\":[{\"sourceSql\":\"SELECT id AS `order`, name AS `full name` FROM h5_people\",\"outputInMemName\":\"m\"}]}}";
		String from = "{\"sourceSpecific-step-id\":\"%s\",\"sourceTable\":\"m\",\"destinationTable\":\"h5_odd\"}";
		// Both in-memory tables are loaded into h5_odd, so each source row appears twice.
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step(a, "MySqlQueryToInMemTable", "1", "\"connectionInfo\":{\"from\":{" + my + to),
				TestSupport.step(b, "DBToInMemTables", "1", "\"connectionInfo\":{\"from\":{" + my + ",\"dbType\":\"mysql\"" + to),
				TestSupport.step("LoadInMemTablesToMySql", "1", "\"connectionInfo\":{\"from\":[" + from.formatted(a) + "," + from.formatted(b)
						+ "],\"to\":{" + my + "}}"))));
		assertEquals("1 Ann|1 Ann|2 B,b|2 B,b", rows(TestSupport.mysql(), "SELECT `order`, `full name` FROM h5_odd ORDER BY 1, 2"));
	}

	@Test
	void stepsCloseTheConnectionsTheyOpen() throws Exception {
		// Each step takes a named lock on its connection; the lock is free again once that connection is closed.
		String lock = "leak-" + TestSupport.uuid(), dir = Files.createTempDirectory("leak-csv").toString();
		// Locks 1 to 4 are taken by the four query steps, each given dbType mysql. GET_LOCK with
		// timeout 0 takes the lock at once or returns 0.
		String from = "\"connectionInfo\":{\"from\":{" + my + ",\"dbType\":\"mysql\"},\"to\":{\"actions\":[{\"sourceSql\":\"SELECT GET_LOCK('" + lock;
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step("MySqlQueryToInMemTable", "1", from + "1', 0) AS l\",\"outputInMemName\":\"l\"}]}}"),
				TestSupport.step("DBToInMemTables", "1", from + "2', 0) AS l\",\"outputInMemName\":\"l\"}]}}"),
				TestSupport.step("MySqlQueryToCSVFile", "1", from + "3', 0) AS l\",\"outputCSVFile\":\"" + dir + "/3.csv\"}]}}"),
				TestSupport.step("DBToCSVFile", "1", from + "4', 0) AS l\",\"outputCSVFile\":\"" + dir + "/4.csv\"}]}}"))));
		// Steps 5 and 6 take their lock and then fail on a missing table, so their connections
		// must be closed on the error path too.
		String failing = ",\"dbType\":\"mysql\"},\"actions\":[{\"sql\":\"SELECT GET_LOCK('" + lock
				+ "%s', 0)\"},{\"sql\":\"INSERT INTO h5_no_such_table VALUES (1)\"}]";
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("ExecuteQueriesOnMySql", "1", "\"connectionInfo\":{" + my + failing.formatted(5)))));
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("ExecuteDBQueries", "1", "\"connectionInfo\":{" + my + failing.formatted(6)))));
		String all = "";
		// IS_FREE_LOCK returns 1 for a free lock, so six free locks make "111111".
		for (int i = 1; i <= 6; i++)
			all += rows(TestSupport.mysql(), "SELECT IS_FREE_LOCK(?)", lock + i);
		assertEquals("111111", all);
	}

	private static Connection pg() throws Exception {
		// A new connection on each call; sql() and rows() close it.
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
	}

	private static void sql(Connection c, String... sqls) throws Exception {
		// try (c; ...) closes the caller's connection along with the statement. Statements run in
		// order, and the first one that fails stops the rest.
		try (c; Statement st = c.createStatement()) {
			for (String s : sqls)
				st.execute(s);
		}
	}

	/** The rows as "v1 v2|v1 v2". */
	private static String rows(Connection c, String sql, String... params) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Parameters are bound as strings, in order. Values in a row are joined by spaces and rows
		// by "|", so an empty result gives "".
		try (c; PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setString(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				List<String> values = new ArrayList<String>();
				// String.join writes a null column value as "null".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					values.add(rs.getString(i));
				rows.add(String.join(" ", values));
			}
		}
		return String.join("|", rows);
	}
}
