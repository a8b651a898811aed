/*
 * Tests run each step in a queue of its own, built from the body constants, and read the outcome
 * back. setUp first copies the files of src/test/resources/api into the local data folder. fetch
 * then chains a LoadJSONToInMemStep (when a rowsPath is given) and a LoadInMemTablesToCSV step
 * after the step under test, and reads the CSV back as maps keyed by header. The lookup and upload
 * steps run against MySQL through TestSupport.mysql: rows are seeded under a URI unique to the
 * test, and the same URI is used to query the results. The body constants carry "X" where an
 * encrypted value goes, and step swaps in x.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.utils.config.AppConfig;

/**
 * The API fetch, lookup and upload steps on their local stand-ins, which read
 * {@code <common.plumblets.local.data.folder>/<service>/...} (the files of src/test/resources/api are
 * copied there). A fetch step's output is shown by the steps after it: LoadJSONToInMemStep for a
 * "StringArray", then LoadInMemTablesToCSV.
 */
public class ApiFetchStepsTest {
	/**
	 * One temporary directory is shared by every test; fetch names each CSV by a fresh uuid so
	 * calls never collide.
	 */
	@TempDir
	static Path out;
	/**
	 * Holds "secret" encrypted once in setUp; step puts it in place of every quoted "X".
	 */
	static String x;

	/**
	 * A pageSize of "2" forces the three expected mentions onto more than one page.
	 */
	static final String BRANDWATCH = "\"connectionInfo\":{\"accessToken.xkcd\":\"X\"},\"queryInfo\":{\"endPoint\":"
			+ "\"https://api.brandwatch.com/projects/1998/data/mentions\",\"httpMethod\":\"GET\",\"rollingFetch\":false,"
			+ "\"pagination\":true,\"queryParameters\":{\"queryId\":\"42\",\"startDate\":\"2020-01-01\",\"endDate\":"
			+ "\"2020-01-31\",\"pageSize\":\"2\"},\"headers\":{\"Accept\":\"application/json\"}}";
	/**
	 * The export keeps the contacts matching the country filter inside the 2020-01-01..2020-01-31
	 * window; its fields map output names to field templates.
	 */
	static final String ELOQUA = "\"connectionInfo\":{\"authenticationToken.xkcd\":\"X\"},\"queryInfo\":{\"baseURL\":"
			+ "\"https://x.eloqua.com/api/bulk/2.0\",\"exportURL\":\"/contacts/exports\",\"rollingFetch\":false,"
			+ "\"exportElement\":\"Contact\",\"deleteExportDefinitionAfterProcess\":true,\"startDate\":\"2020-01-01 UTC\","
			+ "\"endDate\":\"2020-01-31 UTC\",\"exportDefinition\":{\"name\":\"c\",\"fields\":{\"ContactID\":\"{{Contact.Id}}\","
			+ "\"Email\":\"{{Contact.Field(C_EmailAddress)}}\"},\"filter\":\"'{{Contact.Field(C_Country)}}' = 'US' \"}}";
	/**
	 * The historical rates for 2020-01-02 against base EUR, limited to the USD and GBP symbols.
	 */
	static final String OXR = "\"connectionInfo\":{\"appId.xkcd\":\"X\"},\"queryInfo\":{\"endPoint\":\"historical\","
			+ "\"httpMethod\":\"GET\",\"date\":\"2020-01-02 UTC\",\"queryParameters\":{\"base\":\"EUR\",\"symbols\":\"USD,GBP\"}}";
	/**
	 * Reads A1:C4 of the Leads sheet, skipping the first row.
	 */
	static final String SHEETS = "\"connectionInfo\":{\"spreadsheetId\":\"1AbC\"},\"queryInfo\":{\"sheetName\":\"Leads\","
			+ "\"rangeNotation\":\"A1:C4\",\"majorDimension\":\"ROWS\",\"ignoreTopRows\":1}";
	static final String TARGET = "\"connectionInfo\":{\"tenant\":\"acme\",\"organizationId\":\"org\",\"technicalAccountId\":"
			+ "\"tech\",\"apiKey.xkcd\":\"X\",\"clientSecret.xkcd\":\"X\",\"privateKeyFilePath\":\"/keys/target.key\"},"
			+ "\"queryInfo\":{\"activityType\":\"ab\",\"activity\":{\"id\":\"all\",\"status\":\"approved\"},\"reportType\":\"performance\"}";
	/**
	 * The SOQL is assembled from the fields, an IN filter on Industry, and a sort by Name
	 * ascending with nulls last.
	 */
	static final String SALESFORCE = "\"connectionInfo\":{\"consumerKey.xkcd\":\"X\",\"consumerSecret.xkcd\":\"X\","
			+ "\"securityToken.xkcd\":\"X\",\"username\":\"u@example.invalid\",\"password.xkcd\":\"X\",\"baseURL\":"
			+ "\"https://login.salesforce.com\",\"apiVersion\":\"v47.0\"},\"queryInfo\":{\"fields\":\"Id, Name, Industry\","
			+ "\"object\":\"Account\",\"filters\":[{\"field\":\"Industry\",\"operator\":\"IN\",\"value\":\"'Energy','Retail'\"}],"
			+ "\"sort\":{\"field\":\"Name\",\"order\":\"ASC\",\"nulls\":\"last\"},\"rollingFetch\":false,"
			+ "\"startDate\":\"2020-01-01 UTC\",\"endDate\":\"2020-01-31 UTC\"}";

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		x = TestSupport.encrypt("secret");
		// The copy source is resolved relative to the working directory, so tests must run from
		// the project root.
		Path from = Paths.get("src/test/resources/api");
		Path to = Paths.get(AppConfig.getString("common.plumblets.local.data.folder"));
		// Files.walk lists a directory before its contents and starts with from itself, so each
		// target folder exists before files are copied into it. REPLACE_EXISTING lets reruns
		// overwrite earlier copies.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// relativize and toString turn the source path into a string before it is resolved
				// under the data folder.
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(t);
				else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static String step(String stepId, String stepName, String body) {
		// The version is always "1.0", and only the exact token "X" in quotes is replaced. The "P"
		// placeholder in demandBase is therefore left for the caller.
		return TestSupport.step(stepId, stepName, "1.0", body.replace("\"X\"", "\"" + x + "\""));
	}

	static List<Map<String, String>> fetch(String stepName, String body, String rowsPath, String table) throws Exception {
		// Each call makes a fresh queue and step id, so no rolling state is shared between calls.
		return fetch(TestSupport.queue(false, "STEPS"), TestSupport.uuid(), stepName, body, rowsPath, table);
	}

	/**
	 * Runs the fetch step with this id in `queue` under a fresh instance-id, then writes `table` (of the fetch step,
	 * or of LoadJSONToInMemStep on `rowsPath`) to a CSV file, read back as rows.
	 */
	static List<Map<String, String>> fetch(String queue, String id, String stepName, String body, String rowsPath, String table)
			throws Exception {
		// The fetch step always comes first in the list.
		List<String> steps = new ArrayList<String>(Arrays.asList(step(id, stepName, body)));
		// With a rowsPath, a loader step reads the fetch output as a StringArray. id is then moved
		// to the loader, so the dump reads the loader's table instead of the fetch step's.
		if (rowsPath != null) {
			String fetchId = id;
			id = TestSupport.uuid();
			steps.add(TestSupport.step(id, "LoadJSONToInMemStep", "1.0", "\"connectionInfo\":{\"sourceStepId\":\"" + fetchId
					+ "\",\"sourceOutputType\":\"StringArray\"},\"queryInfo\":{\"rowsPath\":\"" + rowsPath + "\"}"));
		}
		// A uuid file name keeps repeated calls within one test apart.
		File csv = out.resolve(TestSupport.uuid() + ".csv").toFile();
		steps.add(TestSupport.step("LoadInMemTablesToCSV", "1.0", "\"connectionInfo\":[{\"from\":{\"sourceSpecific-step-id\":\""
				+ id + "\",\"sourceTable\":\"" + table + "\"},\"to\":{\"destinationFilePath\":\"" + csv + "\",\"append\":false}}]"));
		// The queue template is left unchanged, so the same queue (and its stored state) can be
		// passed again with a new instance-id. A failed run stops the test before the CSV is read.
		assertTrue(TestSupport.run(queue.replaceAll("\"instance-id\":\"[^\"]+\"", "\"instance-id\":\"" + TestSupport.uuid() + "\"")
				.replace("[STEPS]", "[" + String.join(",", steps) + "]")));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try (Reader in = Files.newBufferedReader(csv.toPath(), StandardCharsets.UTF_8)) {
			// The first record is taken as the header and skipped, so each map is keyed by column
			// name.
			for (CSVRecord r : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(in)) {
				rows.add(r.toMap());
			}
		}
		return rows;
	}

	static List<String> column(List<Map<String, String>> rows, String name) {
		List<String> values = new ArrayList<String>();
		// A row without that column adds null.
		for (Map<String, String> r : rows) values.add(r.get(name));
		return values;
	}

	static boolean runOne(String stepName, String body) throws Exception {
		// A single-step queue with no loader or dump; only run's success is returned.
		return TestSupport.run(TestSupport.queue(false, step(TestSupport.uuid(), stepName, body)));
	}

	@Test
	void brandWatchReturnsAllPagesOfTheQueryAndWindow() throws Exception {
		List<Map<String, String>> rows = fetch("FetchFromBrandWatchAnalyticsAPI", BRANDWATCH, "/results", "JsonFetched");
		// Three ids with a pageSize of 2 shows that rows from a later page are joined to the first
		// page's.
		assertEquals(Arrays.asList("m1", "m2", "m5"), column(rows, "id"));
	}

	@Test
	void eloquaExportsFieldsOfFilteredContactsInWindow() throws Exception {
		List<Map<String, String>> rows = fetch("FetchFromEloquaBulkAPI", ELOQUA, "/items", "JsonFetched");
		assertEquals(Arrays.asList("3", "4"), column(rows, "ContactID"));
		assertEquals(Arrays.asList("c@x.com", "d@x.com"), column(rows, "Email"));
	}

	@Test
	void openExchangeRatesGivesHistoricalRatesAgainstBase() throws Exception {
		List<Map<String, String>> rows = fetch("FetchFromOpenExchangeRatesAPI", OXR, "/rates", "JsonFetched");
		// The /rates object becomes one row with one column per requested symbol, two in all.
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).size());
		assertEquals("1.118944", rows.get(0).get("USD"));
		assertEquals("0.84995", rows.get(0).get("GBP"));
	}

	@Test
	void googleSheetsLoadsRangeUnderHeaderRowIntoGS() throws Exception {
		// No rowsPath: the dump reads the GS table the step fills itself, with column names taken
		// from the sheet's header row.
		List<Map<String, String>> rows = fetch("FetchFromGoogleSheets", SHEETS, null, "GS");
		assertEquals(Arrays.asList("Ann", "Bob"), column(rows, "name"));
		assertEquals(Arrays.asList("IN", "US"), column(rows, "country"));
		assertEquals(Arrays.asList("5", "7"), column(rows, "score"));
	}

	@Test
	void adobeTargetLoadsOneRowPerExperienceOfApprovedActivities() throws Exception {
		List<Map<String, String>> rows = fetch("FetchFromAdobeTarget", TARGET, null, "AdobeTargetFetched");
		// Row order is not relied on, so the rows for experiences A and B are picked by name.
		assertEquals(2, rows.size());
		Map<String, String> a = rows.get(0).get("experience").equals("A") ? rows.get(0) : rows.get(1);
		Map<String, String> b = rows.get(0).get("experience").equals("A") ? rows.get(1) : rows.get(0);
		assertEquals(Arrays.asList("101", "Hero banner", "2020-01-01 00:00", "100", "7"), Arrays.asList(a.get("activity_id"),
				a.get("activity_name"), a.get("report_start"), a.get("visitor_entries"), a.get("visitor_conversions")));
		assertEquals(Arrays.asList("B", "0", "0"), Arrays.asList(b.get("experience"), b.get("visitor_entries"), b.get("visitor_conversions")));
	}

	@Test
	void adobeTargetReportsOnlyActivitiesOfTheTypeAndKeepsDecimalOrderTotals() throws Exception {
		// acme also has an approved xt activity, which has no ab report
		List<Map<String, String>> rows = fetch("FetchFromAdobeTarget", TARGET.replace("performance", "orders"), null, "AdobeTargetFetched");
		// Swapping reportType to "orders" gives order totals with their decimals kept as written,
		// such as 12.5 and 78.25.
		assertEquals(Arrays.asList("A", "B"), column(rows, "experience"));
		assertEquals(Arrays.asList("2", "12.5", "78.25"), Arrays.asList(rows.get(0).get("orders_count"), rows.get(0).get("orders_sales"),
				rows.get(0).get("orders_sumOfSquares")));
	}

	@Test
	void salesForceRunsTheSoqlOverTheObjectsRecords() throws Exception {
		List<Map<String, String>> rows = fetch("FetchFromSalesForceRestAPI", SALESFORCE, "/records", "JsonFetched");
		assertEquals(Arrays.asList("Acme", "Apex"), column(rows, "Name"));
		assertEquals(Arrays.asList("001A", "001D"), column(rows, "Id"));
		// The nested attributes object is written to the CSV as JSON text and is parsed back here.
		JsonNode attributes = new ObjectMapper().readTree(rows.get(0).get("attributes"));
		assertEquals("Account", attributes.path("type").asText());
	}

	@Test
	void salesForceRollingFetchIsClampedOnItsFirstRunThenResumesAfterTheStoredEnd() throws Exception {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		// A nanoTime suffix gives the test a fresh object, and so a record file of its own.
		String object = "Rolling" + System.nanoTime();
		List<String> records = new ArrayList<String>(Arrays.asList("Id,Name,Industry,SystemModStamp"));
		// For i = 4..0 record 00i (name Ni) is stamped today-i at 08:00Z, so the five records
		// cover today-4 through today.
		for (int i = 4; i >= 0; i--) records.add("00" + i + ",N" + i + ",Energy," + today.minusDays(i) + "T08:00:00Z");
		Files.write(Paths.get(AppConfig.getString("common.plumblets.local.data.folder"), "salesforce", object + ".csv"), records);
		// TOL is the placeholder for toleranceForEndDateInDays, filled per run. The window starts
		// at today-4 and ends in 2099.
		String body = SALESFORCE.replace("Account", object).replace("\"rollingFetch\":false", "\"rollingFetch\":true,"
				+ "\"toleranceForEndDateInDays\":TOL").replace("2020-01-01 UTC", today.minusDays(4) + " UTC").replace("2020-01-31", "2099-12-31");
		String queue = TestSupport.queue(false, "STEPS");
		String stepId = TestSupport.uuid();

		// first run: the end (2099) is clamped to now minus the tolerance, and that is stored
		assertEquals(Arrays.asList("N3", "N4"), column(fetch(queue, stepId, "FetchFromSalesForceRestAPI", body.replace("TOL", "3"),
				"/records", "JsonFetched"), "Name"));
		// The stored lastEndDate, keyed by this queue's group-id and job-id and the fixed step id,
		// has the date part today-3.
		assertTrue(TestSupport.lks(queue.replaceAll(".*\"group-id\":\"([^\"]+)\".*", "$1"), queue.replaceAll(
				".*\"job-id\":\"([^\"]+)\".*", "$1")).GetLocalStringValue(stepId, "lastEndDate").startsWith(today.minusDays(3) + "T"));
		// second run: from the day after the stored end
		assertEquals(Arrays.asList("N1", "N2"), column(fetch(queue, stepId, "FetchFromSalesForceRestAPI", body.replace("TOL", "1"),
				"/records", "JsonFetched"), "Name"));
		// a rerun the same day, past the consecutive-run tolerance: too soon, not an error
		assertTrue(TestSupport.run(queue.replaceAll("\"instance-id\":\"[^\"]+\"", "\"instance-id\":\"" + TestSupport.uuid() + "\"").replace(
				"[STEPS]", "[" + step(stepId, "FetchFromSalesForceRestAPI", body.replace("TOL", "1,\"toleranceForConsecutiveRuns\":\"0s\"")) + "]")));
	}

	/** Adds web log rows of these IPs under a URI of their own; returns that URI. */
	static String logRows(Connection c, String... ips) throws Exception {
		// A URI unique to each call keeps these rows apart from rows left by other tests and runs.
		String uri = "/h9/" + TestSupport.uuid();
		// Each row gets hash MD5(uri + ip) and company_name_info "info of <ip>", the text later
		// checks look for.
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO direct_download_logs (`date`,`time`,cs_ip,cs_method,cs_uri,"
				+ "sc_status,sc_bytes,time_taken,cs_referrer,cs_user_agent,cs_cookie,hash,company_name_info) VALUES "
				+ "(CURDATE(),CURTIME(),?,'GET',?,200,1,1,'-','-','-',MD5(CONCAT(?,?)),?)")) {
			// The one prepared statement is rebound and executed once per IP.
			for (String ip : ips) {
				ps.setString(1, ip);
				ps.setString(2, uri);
				ps.setString(3, uri);
				ps.setString(4, ip);
				ps.setString(5, "info of " + ip);
				ps.execute();
			}
		}
		return uri;
	}

	/**
	 * The SQL must have exactly one parameter, the URI; only the first column of each row is
	 * returned.
	 */
	static List<String> query(Connection c, String sql, String uri) throws Exception {
		List<String> values = new ArrayList<String>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, uri);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) values.add(rs.getString(1));
			}
		}
		return values;
	}

	static String demandBase(String sql, String threadCount) {
		// threadCount is inserted as raw JSON, so callers choose a number ("2") or a string
		// ("\"2\""). The password placeholder "P" is not replaced by step.
		return "\"connectionInfo\":{\"demandBase\":{\"apiKey.xkcd\":\"X\",\"endPoint\":\"https://api.demandbase.com/api/v2/ip.json\","
				+ "\"threadCount\":" + threadCount + "},\"lookupData\":{\"hostname\":\"127.0.0.1\",\"port\":3306,\"databaseName\":"
				+ "\"test\",\"user\":\"nprep\",\"password.xkcd\":\"P\",\"sql\":\"" + sql + "\"}}";
	}

	@Test
	void demandBaseLookupUpdatesRowsAndMarksUnknownIp() throws Exception {
		try (Connection c = TestSupport.mysql()) {
			String uri = logRows(c, "10.9.0.1", "10.9.0.2", "10.9.0.3");
			// Only rows not yet looked up (demandbase_lookup_status FALSE) under this URI are
			// selected, in id order.
			String body = demandBase("SELECT id, cs_ip FROM direct_download_logs WHERE cs_uri='" + uri
					+ "' AND demandbase_lookup_status=FALSE ORDER BY id", "2").replace("\"P\"", "\"" + TestSupport.encrypt("nprep") + "\"");
			assertTrue(runOne("InfyDemandBaseLookupStep", body));
			// CONCAT_WS skips NULL values, so a row with fewer filled columns gives fewer fields.
			String sql = "SELECT CONCAT_WS('|', company_name_info, company_segment_info, isp, demandbase_lookup_status, "
					+ "demandbase_lookup_error, LEFT(demandbase_data_dump, 15)) FROM direct_download_logs WHERE cs_uri=? ORDER BY id";
			// The first IP gets company and location data with isp 0. The second is marked as an
			// ISP visitor with isp 1. The third keeps its seeded company_name_info and records the
			// error "404 Not Found: ".
			assertEquals(Arrays.asList(
					"111:Acme Corp:Software:SaaS:Enterprise:$1B+:Enterprise Business:Software & Technology|Not In List:Pune:MH:India:"
							+ "Target:Not In List:Not In List:Not In List|0|1|0|{\"ip\":\"10.9.0.1",
					"ISP Visitor:ISP Visitor:ISP Visitor:ISP Visitor:ISP Visitor:ISP Visitor:Residential:ISP Visitor|Not In List:"
							+ "Not In List:Not In List:Not In List:Not In List:Not In List:Not In List:ISP Visitor|1|1|0|{\"ip\":\"10.9.0.2",
					"info of 10.9.0.3|1|1|404 Not Found: "), query(c, sql, uri));
		}
	}

	static String omniture(String suite, String sql) throws Exception {
		// suite must carry its own trailing comma; passing "" leaves reportSuiteID out of the
		// target entirely.
		return "\"connectionInfo\":{\"from\":{\"hostname\":\"127.0.0.1\",\"port\":3306,\"databaseName\":\"test\",\"user\":\"nprep\","
				+ "\"password.xkcd\":\"" + TestSupport.encrypt("nprep") + "\"},\"to\":{\"user\":\"wsuser:acme\",\"secretKey.xkcd\":\"X\","
				+ suite + "\"datasourceID\":\"7\",\"endPoint\":\"https://api.omniture.com/admin/1.4/rest/\",\"actions\":[{\"name\":\"dd\","
				+ "\"sourceSql\":\"" + sql + "\",\"outputColumn\":[\"Date\",\"Evar 10\",\"Event 5\"]}]}}";
	}

	@Test
	void omnitureUploadRecordsJobAndMarksRowsUploaded() throws Exception {
		try (Connection c = TestSupport.mysql()) {
			String uri = logRows(c, "10.9.1.1", "10.9.1.2");
			String suite = "suite" + System.nanoTime();
			// job_name LIKE ... yields NULL while job_name is unset, and CONCAT_WS then drops it,
			// so untouched rows show as "0|0".
			String status = "SELECT CONCAT_WS('|', adobe_lock_for_upload, adobe_cloud_upload_status, job_name LIKE 'infy_wl_dd_auto_upload_%')"
					+ " FROM direct_download_logs WHERE cs_uri=? ORDER BY id";

			// a row narrower than the columns: refused, the rows are unlocked again
			assertFalse(runOne("InfyOmnitureDatasourceUploadStep", omniture("\"reportSuiteID\":\"" + suite + "\",",
					"SELECT id, JSON_ARRAY('01/15/2020', company_name_info) FROM direct_download_logs WHERE cs_uri='" + uri + "'")));
			assertEquals(Arrays.asList("0|0", "0|0"), query(c, status, uri));

			// With three values per row, both rows are locked, marked uploaded and given a job
			// name with the expected prefix.
			assertTrue(runOne("InfyOmnitureDatasourceUploadStep", omniture("\"reportSuiteID\":\"" + suite + "\",",
					"SELECT id, JSON_ARRAY('01/15/2020', company_name_info, '1') FROM direct_download_logs WHERE cs_uri='" + uri
							+ "' AND adobe_cloud_upload_status=0 ORDER BY id")));
			assertEquals(Arrays.asList("1|1|1", "1|1|1"), query(c, status, uri));
			// The upload lands in <suite>_7.jsonl, named by the report suite and datasourceID "7".
			Path file = Paths.get(AppConfig.getString("common.plumblets.local.data.folder"), "omniture_datasources", suite + "_7.jsonl");
			List<String> jobs = Files.readAllLines(file);
			// The file is deleted after it is read, so it does not stay in the shared data folder.
			Files.delete(file);
			// Both rows go into a single job line, their arrays in id order under the three
			// declared columns.
			assertEquals(1, jobs.size());
			JsonNode job = new ObjectMapper().readTree(jobs.get(0));
			assertEquals("[\"Date\",\"Evar 10\",\"Event 5\"]", job.path("columns").toString());
			assertEquals("[[\"01/15/2020\",\"info of 10.9.1.1\",\"1\"],[\"01/15/2020\",\"info of 10.9.1.2\",\"1\"]]",
					job.path("rows").toString());
		}
	}

	@Test
	void errorPaths() throws Exception {
		// a missing data file
		assertFalse(runOne("FetchFromGoogleSheets", SHEETS.replace("Leads", "NoSuchSheet")));
		// an option value each step checks
		assertFalse(runOne("FetchFromBrandWatchAnalyticsAPI", BRANDWATCH.replace("\"pagination\":true", "\"pagination\":\"yes\"")));
		assertFalse(runOne("FetchFromEloquaBulkAPI", ELOQUA.replace("\"2020-01-01 UTC\"", "\"2020/01/01\"")));
		assertFalse(runOne("FetchFromOpenExchangeRatesAPI", OXR.replace("historical", "daily")));
		assertFalse(runOne("FetchFromGoogleSheets", SHEETS.replace("ROWS", "rows")));
		assertFalse(runOne("FetchFromAdobeTarget", TARGET.replace("\"ab\"", "\"mvt\"")));
		assertFalse(runOne("FetchFromSalesForceRestAPI", SALESFORCE.replace("\"IN\"", "\"LIKE\"")));
		// threadCount is passed as the JSON string "2" instead of a number.
		assertFalse(runOne("InfyDemandBaseLookupStep", demandBase("SELECT 1, '10.9.0.1'", "\"2\"")));
		// The empty suite fragment leaves the upload target without a reportSuiteID.
		assertFalse(runOne("InfyOmnitureDatasourceUploadStep", omniture("", "SELECT 1, '[]'")));
	}
}
