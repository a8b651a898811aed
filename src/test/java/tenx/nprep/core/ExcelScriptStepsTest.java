/*
 * Runs the Excel and script steps through queues against local MySQL and PostgreSQL, a GreenMail
 * SMTP server and script files under test resources, then checks the resulting workbooks, table
 * rows, mail and files. setUp creates the h6 tables in both databases and starts the mail server.
 * The helpers build step JSON (scriptStep, anomalyStep), write a fresh template workbook, and
 * flatten a workbook or query result into one string, so that a single assertEquals checks each
 * outcome. Each test builds a queue with TestSupport.queue and asserts the boolean that
 * TestSupport.run returns.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import tenx.common.utils.config.AppConfig;

/**
 * The Excel and script steps, each in a queue. Needs python3-openpyxl, r-base-core, the mariadb client,
 * /tenx/working and /tenx/scripts/python-scripts, and stubs/bin (the wscript stand-in) on PATH.
 */
public class ExcelScriptStepsTest {

	private static Path dir;
	/**
	 * A MySQL connection fragment without braces, spliced into a "from" object by several tests.
	 */
	private static String my;
	private static GreenMail mail;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		dir = Files.createTempDirectory("h6-excel");
		my = "\"hostname\":\"127.0.0.1\",\"port\":3306,\"databaseName\":\"test\",\"user\":\"nprep\",\"password.xkcd\":\""
				+ TestSupport.encrypt("nprep") + "\"";
		// h6_sales holds three rows over two years, so filtering by year picks north and south for
		// 2025 and east alone for 2026.
		sql(TestSupport.mysql(), "DROP TABLE IF EXISTS h6_sales, h6_loaded", "CREATE TABLE h6_sales (region VARCHAR(20), amount DECIMAL(8,2), yr INT)",
				"INSERT INTO h6_sales VALUES ('north',10.5,2025),('south',20,2025),('east',7,2026)",
				"CREATE TABLE h6_loaded (region VARCHAR(20), amount DECIMAL(8,2))");
		// PostgreSQL gets its own h6_sales with west and east, so its sheets differ from the MySQL
		// results.
		sql(DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", ""), "DROP TABLE IF EXISTS h6_sales",
				"CREATE TABLE h6_sales (region text, amount numeric)", "INSERT INTO h6_sales VALUES ('west',3),('east',4)");
		mail = new GreenMail(new ServerSetup(AppConfig.getInt("common.utils.mail.port"), AppConfig.getString("common.utils.mail.host"), "smtp"));
		mail.start();
	}

	@AfterAll
	static void tearDown() {
		mail.stop();
	}

	/**
	 * Takes the passed connection over and closes it after running the statements in the given
	 * order.
	 */
	private static void sql(Connection c, String... statements) throws Exception {
		try (Connection con = c; Statement st = con.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/**
	 * Resolves a file under src/test/resources/scripts to an absolute path against the current
	 * working directory.
	 */
	private static String script(String name) {
		return Paths.get("src/test/resources/scripts", name).toAbsolutePath().toString();
	}

	/** A workbook with one sheet "Cover". */
	private static String template() throws Exception {
		// Overwrites template.xlsx on each call, so every test starts from a workbook holding only
		// "Sales" in Cover A1.
		Path t = dir.resolve("template.xlsx");
		try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(t)) {
			wb.createSheet("Cover").createRow(0).createCell(0).setCellValue("Sales");
			wb.write(out);
		}
		return t.toString();
	}

	/** Sheet names, then each sheet's rows as "a b|c d". */
	private static String book(String file) throws Exception {
		// Cells print through Cell.toString, so numeric cells show as doubles; for example, 20
		// appears as "20.0".
		List<String> parts = new ArrayList<String>();
		try (Workbook wb = WorkbookFactory.create(new FileInputStream(file))) {
			for (Sheet sheet : wb) {
				List<String> rows = new ArrayList<String>();
				for (Row row : sheet) {
					List<String> cells = new ArrayList<String>();
					for (Cell cell : row)
						cells.add(cell.toString());
					rows.add(String.join(" ", cells));
				}
				parts.add(sheet.getSheetName() + ": " + String.join("|", rows));
			}
		}
		return String.join("; ", parts);
	}

	/**
	 * Reads only the first two columns, joining them with a space and joining rows with "|".
	 */
	private static String mysqlRows(String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = TestSupport.mysql(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
			while (rs.next())
				rows.add(rs.getString(1) + " " + rs.getString(2));
		}
		return String.join("|", rows);
	}

	/**
	 * The arguments are encrypted before they are embedded in the arguments.xkcd field.
	 */
	private static String scriptStep(String scriptName, int timeout, String args) throws Exception {
		return TestSupport.step("ScriptLaunchStep", "1", "\"actions\":[{\"script\":\"" + scriptName + "\",\"timeoutSeconds\":" + timeout
				+ ",\"arguments.xkcd\":\"" + TestSupport.encrypt(args) + "\"}]");
	}

	@Test
	void mySqlQueriesWrittenIntoOneSheetOfATemplateWorkbook() throws Exception {
		String out = dir.resolve("my.xlsx").toString();
		// The action is formatted twice. For 2025 with append false, it writes Data with a header
		// and two rows. For 2026 with append true, it adds east 7.0 below them with no second
		// header, as the assertion shows.
		String action = "{\"sourceSql\":\"SELECT region, amount FROM h6_sales WHERE yr = %d ORDER BY region\",\"destinationSheetName\":\"Data\",\"appendIfSheetExists\":%b}";
		assertTrue(TestSupport.run(TestSupport.queue(false, TestSupport.step("MySqlQueryToExcelSheet", "1", "\"connectionInfo\":{\"from\":{" + my
				+ "},\"to\":[{\"inputExcelTemplate\":\"" + template() + "\",\"outputExcel\":\"" + out + "\",\"actions\":["
				+ String.format(action, 2025, false) + "," + String.format(action, 2026, true) + "]}]}"))));
		assertEquals("Cover: Sales; Data: region amount|north 10.5|south 20.0|east 7.0", book(out));
	}

	@Test
	void postgreSqlQueriesWrittenIntoTwoSheets() throws Exception {
		String pg = "\"hostname\":\"127.0.0.1\",\"port\":5432,\"databaseName\":\"test\",\"user\":\"postgres\",\"password.xkcd\":\""
				+ TestSupport.encrypt("postgres") + "\",\"dbType\":\"postgresql\"";
		String out = dir.resolve("pg.xlsx").toString();
		assertTrue(TestSupport.run(TestSupport.queue(false, TestSupport.step("DBToExcelSheet", "1", "\"connectionInfo\":{\"from\":{" + pg
				+ "},\"to\":[{\"inputExcelTemplate\":\"" + template() + "\",\"outputExcel\":\"" + out + "\",\"actions\":["
				+ "{\"sourceSql\":\"SELECT region FROM h6_sales ORDER BY region\",\"destinationSheetName\":\"Regions\",\"appendIfSheetExists\":false},"
				+ "{\"sourceSql\":\"SELECT SUM(amount) AS total FROM h6_sales\",\"destinationSheetName\":\"Total\",\"appendIfSheetExists\":false}]}]}"))));
		// Total sums 3 and 4 to 7, which is read back as 7.0.
		assertEquals("Cover: Sales; Regions: region|east|west; Total: total|7.0", book(out));
	}

	@Test
	void excelStepsSkipUpdateCountsMakeFilesWithoutActionsAndCloseTheirConnection() throws Exception {
		// A separate database lets the session count below see only the connections made for it.
		sql(TestSupport.mysql(), "CREATE DATABASE IF NOT EXISTS excel_leak", "CREATE OR REPLACE TABLE excel_leak.t (n INT)", "INSERT INTO excel_leak.t VALUES (4)");
		String from = "\"hostname\":\"127.0.0.1\",\"port\":3306,\"databaseName\":\"excel_leak\",\"user\":\"root\",\"dbType\":\"mysql\",\"password.xkcd\":\""
				+ TestSupport.encrypt("") + "\"";
		for (String step : new String[] { "MySqlQueryToExcelSheet", "DBToExcelSheet" }) {
			String out = dir.resolve(step + ".xlsx").toString(), empty = dir.resolve(step + "-empty.xlsx").toString();
			// The first output's SQL starts with a SET before the SELECT; the second output has an
			// empty actions list.
			assertTrue(TestSupport.run(TestSupport.queue(false, TestSupport.step(step, "1", "\"connectionInfo\":{\"from\":{" + from + "},\"to\":["
					+ "{\"inputExcelTemplate\":\"" + template() + "\",\"outputExcel\":\"" + out + "\",\"actions\":[{\"sourceSql\":"
					+ "\"SET @k := 1; SELECT n FROM t\",\"destinationSheetName\":\"N\",\"appendIfSheetExists\":false}]},"
					+ "{\"inputExcelTemplate\":\"" + template() + "\",\"outputExcel\":\"" + empty + "\",\"actions\":[]}]}"))));
			// Sheet N holds only the SELECT's header and row.
			assertEquals("Cover: Sales; N: n|4.0", book(out));
			// With no actions, the output is still written as a copy of the template.
			assertEquals("Cover: Sales", book(empty));
			// No open sessions on excel_leak after the run shows that the connection was closed;
			// this is checked for each step type.
			assertEquals(0, TestSupport.sessions("excel_leak"));
		}
	}

	@Test
	void scriptLaunchedWithEncryptedArgumentsAndItsTextMailed() throws Exception {
		mail.reset();
		String id = TestSupport.uuid();
		// messageFrom names the script step's id, so the mail body comes from that step's output.
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step(id, "ScriptLaunchStep", "1", "\"actions\":[{\"script\":\"" + script("greet.py")
						+ "\",\"timeoutSeconds\":30,\"arguments.xkcd\":\"" + TestSupport.encrypt("world,x,y") + "\"}]"),
				TestSupport.step("SendAnEmailWithAttachment", "1", "\"connectionInfo\":{\"to\":\"ops@localhost\",\"cc\":\"\","
						+ "\"subject\":\"greeting\",\"messageFrom\":\"" + id + "\",\"priority\":\"Low\"}"))));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("hello world", GreenMailUtil.getBody(((MimeMultipart) received[0].getContent()).getBodyPart(0)));
	}

	@Test
	void csvLoadedIntoWorkbookByTheWscriptStandIn() throws Exception {
		Path csv = dir.resolve("in.csv");
		// The second data row has a quoted field containing a comma, and the header row is
		// excluded.
		Files.writeString(csv, "region,amount\nnorth,1.5\n\"s,outh\",2\n");
		String out = dir.resolve("vb.xlsx").toString();
		assertTrue(TestSupport.run(TestSupport.queue(false, TestSupport.step("VBScriptLoadCsvToExcelStep", "1",
				"\"connectionInfo\":{\"script\":\"" + script("LoadCsv.vbs") + "\",\"timeoutSeconds\":60},\"actions\":["
						+ "{\"type\":\"copyTemplate\",\"templateExcel\":\"" + template() + "\",\"destinationExcel\":\"" + out + "\"},"
						+ "{\"type\":\"loadCsv\",\"from\":{\"sourceCsv\":\"" + csv + "\",\"excludeHeaders\":true},\"to\":{\"destinationExcel\":\""
						+ out + "\",\"destinationSheet\":\"Cover\",\"destinationCell\":\"B2\",\"clearData\":true}}]"))));
		// The data starts at B2, so rows 2 and 3 have no column A cell and book prints only the
		// loaded values.
		assertEquals("Cover: Sales|north 1.5|s,outh 2.0", book(out));
	}

	@Test
	void excelJsonHandedToPythonAndFileArchivedOnCommit() throws Exception {
		Path in = Files.createDirectories(dir.resolve("in"));
		Path archive = Files.createDirectories(dir.resolve("archive"));
		// The header row is text; the data rows hold a text region and a numeric amount, and
		// "o'hara" carries a quote into the insert.
		try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(in.resolve("sales.xlsx"))) {
			Sheet s = wb.createSheet("Sheet1");
			String[][] rows = { { "region", "amount" }, { "north", "1.25" }, { "o'hara", "2" } };
			for (int r = 0; r < rows.length; r++) {
				s.createRow(r).createCell(0).setCellValue(rows[r][0]);
				if (r == 0)
					s.getRow(r).createCell(1).setCellValue(rows[r][1]);
				else
					s.getRow(r).createCell(1).setCellValue(Double.parseDouble(rows[r][1]));
			}
			wb.write(out);
		}
		assertTrue(TestSupport.run(TestSupport.queue(true, TestSupport.step("PyScriptLoadExcelToMySql", "1", "\"connectionInfo\":{\"script\":\""
				+ script("load_excel.py") + "\",\"timeoutSeconds\":60,\"json-to-script\":{\"connectionInfo\":{\"from\":{\"sourceExcelFile\":\""
				+ in.resolve("sales.xlsx") + "\",\"archiveOnSuccess\":true,\"archivePath\":\"" + archive + "\"},\"to\":{\"host\":\"127.0.0.1\","
				+ "\"port\":3306,\"user\":\"nprep\",\"database\":\"test\",\"password.xkcd\":\"" + TestSupport.encrypt("nprep") + "\"}},"
				+ "\"actions\":[{\"from\":{\"sourceSheetName\":\"Sheet1\"},\"to\":{\"table\":\"h6_loaded\"}}]}}"))));
		// Amounts come back from DECIMAL(8,2) with two decimals, so 2 reads as 2.00.
		assertEquals("north 1.25|o'hara 2.00", mysqlRows("SELECT region, amount FROM h6_loaded ORDER BY amount"));
		// The source is gone and a copy sits in archive: the file was moved.
		assertFalse(Files.exists(in.resolve("sales.xlsx")));
		assertTrue(Files.exists(archive.resolve("sales.xlsx")));
		// No JSON file left in /tenx/working may contain the source workbook's path.
		for (File f : new File("/tenx/working").listFiles((d, n) -> n.endsWith(".json")))
			assertFalse(Files.readString(f.toPath()).contains(in.resolve("sales.xlsx").toString()), f.toString());
	}

	/**
	 * Every secret field carries the same encrypted value; notificationsCSVPath hands the R script
	 * the given CSV.
	 */
	private static String anomalyStep(String id, String csv) throws Exception {
		String enc = TestSupport.encrypt("secret");
		return TestSupport.step(id, "GAAnomalyDetectionStep", "1", "\"connectionInfo\":{\"script\":\"" + script("anomalies.R")
				+ "\",\"clientName\":\"acme\",\"notificationsCSVPath\":\"" + csv + "\",\"mySQLHost\":\"127.0.0.1\",\"mySQLUserName\":\"nprep\","
				+ "\"mySQLDatabaseName\":\"test\",\"keyFile.xkcd\":\"" + enc + "\",\"clientId.xkcd\":\"" + enc + "\",\"clientSecret.xkcd\":\"" + enc
				+ "\",\"mySQLPassword.xkcd\":\"" + enc + "\",\"profileId\":1,\"mySQLPort\":3306,\"timeoutSeconds\":60},"
				+ "\"queryInfo\":{\"dimensions\":\"ga:date\",\"metrics\":\"ga:sessions\",\"anomalyPeriodInDays\":1,\"getDataTillLastNDays\":1}");
	}

	@Test
	void anomaliesReportedAndMailedOrQueueEndedQuietly() throws Exception {
		// Five days near 100 form the baseline; the value on the sixth day decides the outcome.
		String days = "date,sessions\n2026-12-01,100\n2026-12-02,104\n2026-12-03,98\n2026-12-04,101\n2026-12-05,99\n";
		// The subject and message placeholders name the anomaly step; %s receives that step's id
		// for attachFilesFrom.
		String mailStep = "\"connectionInfo\":{\"to\":\"ops@localhost\",\"cc\":\"\",\"subject\":\"###GAAnomalyDetectionStep_subject###\","
				+ "\"message\":\"###GAAnomalyDetectionStep_message###\",\"priority\":\"High\",\"attachFilesFrom\":\"%s\",\"attachFilesType\":\"HtmlFiles\"}";
		Path csv = dir.resolve("ga.csv");
		// A value of 12 on 2026-12-06 lies far below the baseline, so one anomaly is reported and
		// mailed with an HTML attachment.
		Files.writeString(csv, days + "2026-12-06,12\n");
		mail.reset();
		String id = TestSupport.uuid();
		assertTrue(TestSupport.run(TestSupport.queue(false, anomalyStep(id, csv.toString()),
				TestSupport.step("SendAnEmailWithAttachment", "1", String.format(mailStep, id)))));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("1 anomalies found for acme", received[0].getSubject());
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		assertEquals("ga:sessions out of range on 2026-12-06", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertEquals("acme-anomalies.html", parts.getBodyPart(1).getFileName());
		assertTrue(new String(parts.getBodyPart(1).getInputStream().readAllBytes()).contains("<td>2026-12-06</td><td>12</td>"));

		// A value of 102 stays in range: the queue still succeeds, but no mail is sent.
		Files.writeString(csv, days + "2026-12-06,102\n");
		mail.reset();
		id = TestSupport.uuid();
		assertTrue(TestSupport.run(TestSupport.queue(false, anomalyStep(id, csv.toString()),
				TestSupport.step("SendAnEmailWithAttachment", "1", String.format(mailStep, id)))));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	void finalReportBuiltFromAnEarlierStepsCsvFiles() throws Exception {
		String id = TestSupport.uuid();
		// Both CSV names start with audit_a7_; the report step writes report_a7.xlsx, with sheets
		// named after the rest of each file name.
		assertTrue(TestSupport.run(TestSupport.queue(false,
				TestSupport.step(id, "MySqlQueryToCSVFile", "1", "\"connectionInfo\":{\"from\":{" + my + "},\"to\":{\"actions\":["
						+ "{\"sourceSql\":\"SELECT region FROM h6_sales ORDER BY region\",\"outputCSVFile\":\"" + dir + "/audit_a7_regions.csv\"},"
						+ "{\"sourceSql\":\"SELECT yr, COUNT(*) AS n FROM h6_sales GROUP BY yr ORDER BY yr\",\"outputCSVFile\":\"" + dir
						+ "/audit_a7_years.csv\"}]}}"),
				TestSupport.step("AuditFinalRerpotGenerationStep", "1", "\"connectionInfo\":{\"sourceStepId\":\"" + id
						+ "\",\"sourceOutputType\":\"CSVFiles\",\"script\":\"" + script("final_report.py") + "\",\"timeoutSeconds\":60}"))));
		// In years, 2025 has two rows and 2026 has one.
		assertEquals("regions: region|east|north|south; years: yr n|2025 2|2026 1", book(dir + "/report_a7.xlsx"));
	}

	@Test
	void scriptWritingANonZeroStatusFailsTheQueue() throws Exception {
		// fail.py reports a non-zero status, so the run returns false.
		assertFalse(TestSupport.run(TestSupport.queue(false, scriptStep(script("fail.py"), 30, "sales.csv"))));
	}

	@Test
	void scriptPastItsTimeoutIsKilled() throws Exception {
		long start = System.currentTimeMillis();
		assertFalse(TestSupport.run(TestSupport.queue(false, scriptStep(script("slow.py"), 1, "x"))));
		// The 20-second bound is far above the 1-second timeout, showing the script was stopped
		// rather than left to finish.
		assertTrue(System.currentTimeMillis() - start < 20000);
	}

	@Test
	void scriptWithAnUnsupportedExtensionIsRefused() throws Exception {
		Path sh = dir.resolve("job.sh");
		Files.writeString(sh, "exit 0\n");
		// A .sh script is refused even though it would exit 0.
		assertFalse(TestSupport.run(TestSupport.queue(false, scriptStep(sh.toString(), 30, "x"))));
	}

	@Test
	void scriptFoundByNameUnderTenxScripts() throws Exception {
		// The random name avoids clashes in the shared scripts folder; only the bare name is
		// passed to the step.
		String name = "h6-greet-" + TestSupport.uuid() + ".py";
		File placed = new File("/tenx/scripts/python-scripts", name);
		Files.copy(Paths.get(script("greet.py")), placed.toPath());
		try {
			assertTrue(TestSupport.run(TestSupport.queue(false, scriptStep(name, 30, "world"))));
		} finally {
			// Removed even when the assertion fails, so the shared folder does not fill up.
			placed.delete();
		}
	}

	@Test
	void scriptOutputLinesWithAnEmptyValueOrNoSeparatorAreRead() throws Exception {
		Path py = dir.resolve("outputs.py");
		// The script reads --uuid and --path from its arguments. It writes <uuid>-output.txt with
		// the lines "Text|hi", "note|" and "flag", and <uuid>.txt holding the status 0.
		Files.writeString(py, "import sys\na = sys.argv[1:]\nu = a[a.index('--uuid') + 1]\np = a[a.index('--path') + 1]\n"
				+ "open(p + u + '-output.txt', 'w').write('Text|hi\\nnote|\\nflag\\n')\nopen(p + u + '.txt', 'w').write('0')\n");
		// Success shows that a line with an empty value or without "|" does not break reading.
		assertTrue(TestSupport.run(TestSupport.queue(false, scriptStep(py.toString(), 30, "x"))));
	}
}
