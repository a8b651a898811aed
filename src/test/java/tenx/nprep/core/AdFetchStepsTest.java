/*
 * Each test builds a whole queue with TestSupport and runs it through TestSupport.run, then checks
 * the result on disk. account writes a per-account CSV under the configured local data folder, and
 * fetchAndDump pairs a fetch step with a LoadInMemTablesToCSV step that writes the fetched table
 * to a file the test reads back. The rolling-fetch tests reuse one queue across several runs, so
 * the lastEndDate each run stores carries state into the next. That value is read through
 * TestSupport.lks, keyed by group-id, job-id and step id, and run gives every run a fresh
 * instance-id. setUp must run before any test because it initialises TestSupport and builds creds.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import tenx.common.plumblets.utilities.GADateRangeSplitter;
import tenx.common.utils.config.AppConfig;

/**
 * The ad and analytics fetch steps on their local stand-ins: each reads
 * {@code <common.plumblets.local.data.folder>/<service>/<account>.csv}; a LoadInMemTablesToCSV step
 * after it shows the table.
 */
public class AdFetchStepsTest {
	/**
	 * One temporary directory is shared by all tests of the class. Each test writes its CSV under
	 * its own name (ga.csv, adsense.csv, adx.csv, ...) so the outputs do not overwrite one
	 * another.
	 */
	@TempDir
	static Path out;
	/**
	 * Holds four JSON members, with no braces, whose values are all the same encrypted "x". It is
	 * spliced into connectionInfo objects next to other members.
	 */
	static String creds;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		String e = TestSupport.encrypt("x");
		// The fragment is built without braces or a trailing comma, so callers must add the comma
		// that separates it from their own members.
		creds = "\"refreshToken.xkcd\":\"" + e + "\",\"accessToken.xkcd\":\"" + e + "\",\"clientId.xkcd\":\"" + e
				+ "\",\"clientSecret.xkcd\":\"" + e + "\"";
	}

	/** Writes the account file of a service under the stand-ins' folder; returns the account id. */
	static String account(String service, String... lines) throws Exception {
		// A fresh uuid as the account id keeps this file apart from every other account file in
		// the shared data folder, within a run and across runs.
		String account = TestSupport.uuid();
		// The path is <data folder>/<service>/<account>.csv, the layout the fetch steps read an
		// account from.
		File f = new File(new File(AppConfig.getString("common.plumblets.local.data.folder"), service), account + ".csv");
		// Creates the service folder on first use; the boolean result is ignored because the
		// folder may already exist.
		f.getParentFile().mkdirs();
		// The data folder lies outside the @TempDir, so the file is removed only when the JVM
		// exits.
		f.deleteOnExit();
		// Each argument becomes one line, written as given; the first line is the header the steps
		// read column names from.
		Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return account;
	}

	/** A fetch step followed by a step that writes its table `table` to `csv`. */
	static String[] fetchAndDump(String stepName, String version, String body, String table, File csv) {
		// The id ties the pair together: the dump step's sourceSpecific-step-id names this fetch
		// step.
		String id = TestSupport.uuid();
		// Returns the fetch step first and the dump step second. The dump overwrites csv (append
		// false) with table `table` of the fetch step.
		return new String[] { TestSupport.step(id, stepName, version, body),
				TestSupport.step("LoadInMemTablesToCSV", "1.0", "\"connectionInfo\":[{\"from\":{\"sourceSpecific-step-id\":\""
						+ id + "\",\"sourceTable\":\"" + table + "\"},\"to\":{\"destinationFilePath\":\"" + csv
						+ "\",\"append\":false}}]") };
	}

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void gaRollingFetchResumesAfterLastEndDateThenStopsWhenTooSoon() throws Exception {
		// The date is taken in UTC to match the " UTC" suffix on every date in the step body.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		String[] rows = new String[8];
		rows[0] = "ga:date,ga:source,ga:sessions";
		for (int i = 1; i <= 7; i++) {
			// For i = 1..7 the date is today-(8-i), so the rows run from today-7 with sessions 1
			// up to today-1 with sessions 7.
			rows[i] = today.minusDays(8 - i) + ",google," + i;
		}
		String profile = account("ga", rows);
		File csv = out.resolve("ga.csv").toFile();
		// The window starts at today-7. "END" is left in the body and replaced by each call to
		// run, so one step JSON serves all three runs.
		String body = "\"connectionInfo\":{\"profileID\":\"" + profile + "\",\"serviceEmail\":\"svc@example.invalid\","
				+ "\"keyFilePath.xkcd\":\"" + TestSupport.encrypt("/keys/ga.p12") + "\"},"
				+ "\"queryInfo\":{\"metrics\":\"ga:sessions\",\"dimensions\":\"ga:date\",\"rollingFetch\":true,"
				+ "\"fetchGranularityInDays\":1,\"startDate\":\"" + today.minusDays(7) + " UTC\",\"endDate\":\"END\"}";
		String[] steps = fetchAndDump("FetchFromGA", "3.0", body, "GA", csv);
		// Extracts the fetch step's specific-step-id, which is the key its lastEndDate is stored
		// under.
		String stepId = steps[0].replaceAll(".*\"specific-step-id\":\"([^\"]+)\".*", "$1");
		String queue = TestSupport.queue(false, "STEPS");
		// Together with the step id, the group-id and job-id of this queue address the stored
		// rolling state.
		String groupId = queue.replaceAll(".*\"group-id\":\"([^\"]+)\".*", "$1");
		String jobId = queue.replaceAll(".*\"job-id\":\"([^\"]+)\".*", "$1");

		// first run: two days, the requested columns only
		assertTrue(run(queue, steps, today.minusDays(6) + " UTC"));
		assertEquals(Arrays.asList("ga:date,ga:sessions", today.minusDays(7) + ",1", today.minusDays(6) + ",2"), lines(csv));
		// The stored value is date-time text, so its prefix "<today-6>T" shows that the end of the
		// first window was recorded.
		assertTrue(TestSupport.lks(groupId, jobId).GetLocalStringValue(stepId, "lastEndDate")
				.startsWith(today.minusDays(6) + "T"));

		// second run: from the day after the stored end to now minus one day
		assertTrue(run(queue, steps, "now UTC"));
		assertEquals(Arrays.asList("ga:date,ga:sessions", today.minusDays(5) + ",3", today.minusDays(4) + ",4",
				today.minusDays(3) + ",5", today.minusDays(2) + ",6", today.minusDays(1) + ",7"), lines(csv));

		// third run, too soon: stops before fetching
		assertTrue(csv.delete());
		// run returns false and the deleted CSV is not recreated, which shows neither the fetch
		// nor the dump ran.
		assertFalse(run(queue, steps, "now UTC"));
		assertFalse(csv.exists());
	}

	@Test
	void rollingRerunWithinADayIsTooSoon() throws Exception {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		String e = TestSupport.encrypt("x");
		// The "0s" consecutive-run tolerance makes the same-day second run count as past it. The
		// placeholder column D is renamed per service below.
		String q = "\"queryInfo\":{\"rollingFetch\":true,\"toleranceForConsecutiveRuns\":\"0s\",\"startDate\":\"" + today.minusDays(3)
				+ " UTC\",\"endDate\":\"END\",\"metrics\":\"M\",\"dimensions\":\"D\",\"dateGranularity\":\"day\",\"elements\":[],\"fetchGranularityInDays\":1,"
				+ "\"columns\":\"D, M\",\"reportType\":\"R\",\"downloadFormat\":\"CSV\",\"outputFullPathNoExtension\":\"" + out + "/rerun\","
				+ "\"skipHeader\":true,\"skipColumnHeader\":false,\"skipSummary\":true,\"useRawEnumValues\":false,\"includeZeroImpressions\":false}";
		// Each row gives the step name, its version, the data folder of the service, the date
		// column header, and the connectionInfo members ending in the account-id key whose value
		// is appended.
		String[][] steps = { { "FetchFromAdsense", "1.4", "adsense", "DATE", "\"publisherID\"" },
				{ "FetchFromAdExchangeSeller", "2.0", "adexchangeseller", "DATE", "\"publisherID\"" },
				{ "FetchFromAdwords", "v201802", "adwords", "Date", "\"developerToken.xkcd\":\"" + e + "\",\"clientCustomerId\"" },
				{ "FetchFromGA", "3.0", "ga", "ga:date", "\"serviceEmail\":\"s@example.invalid\",\"keyFilePath.xkcd\":\"" + e + "\",\"profileID\"" },
				{ "FetchFromOmniture", "1.4", "omniture", "date", "\"userName.xkcd\":\"" + e + "\",\"secretKey.xkcd\":\"" + e + "\",\"reportSuiteID\"" } };
		// Captures the events of the "breadcrumbs" logger so the kind of premature exit can be
		// checked.
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		((Logger) LoggerFactory.getLogger("breadcrumbs")).addAppender(log);
		try {
			for (String[] s : steps) {
				// The account file has a header "<date column>,M" and one row dated today-2.
				String account = account(s[2], s[3] + ",M", today.minusDays(2) + ",1");
				String[] step = { TestSupport.step(s[0], s[1], "\"connectionInfo\":{" + creds + "," + s[4] + ":\"" + account + "\"},"
						+ q.replace("\"D", "\"" + s[3])) };
				// One queue per step, used for both runs, so the second run sees the state stored
				// by the first.
				String queue = TestSupport.queue(false, "STEPS");
				assertTrue(run(queue, step, "2099-12-31 UTC"), s[0]);
				// a rerun the same day, past the consecutive-run tolerance: the window would start after its end
				log.list.clear();
				assertFalse(run(queue, step, "2099-12-31 UTC"), s[0]);
				// The captured events are flattened to one string so the two breadcrumb names can
				// be searched.
				String crumbs = log.list.toString();
				assertTrue(crumbs.contains("\"step-premature-exit-with-no-error\""), s[0]);
				assertFalse(crumbs.contains("\"step-premature-exit-with-error\""), s[0]);
			}
		} finally {
			((Logger) LoggerFactory.getLogger("breadcrumbs")).detachAppender(log);
		}
	}

	@Test
	void adsenseAndAdExchangeSellerKeepMaxResultsRows() throws Exception {
		// Each row gives the data folder, the step name, its version and the name of the table the
		// step fills.
		for (String[] s : new String[][] { { "adsense", "FetchFromAdsense", "1.4", "ADSENSE" },
				{ "adexchangeseller", "FetchFromAdExchangeSeller", "2.0", "ADEXCHANGESELLER" } }) {
			String pub = account(s[0], "DATE,CLICKS", "2024-01-01,1", "2024-01-02,2", "2024-01-03,3");
			File csv = out.resolve(s[0] + "-max.csv").toFile();
			// maxResults is 2, so of the three rows inside the January window only 2024-01-01 and
			// 2024-01-02 are kept.
			assertTrue(TestSupport.run(TestSupport.queue(false, fetchAndDump(s[1], s[2], "\"connectionInfo\":{\"publisherID\":\"" + pub
					+ "\"," + creds + "},\"queryInfo\":{\"rollingFetch\":false,\"startDate\":\"2024-01-01 UTC\","
					+ "\"endDate\":\"2024-01-31 UTC\",\"maxResults\":2}", s[3], csv))));
			assertEquals(Arrays.asList("DATE,CLICKS", "2024-01-01,1", "2024-01-02,2"), lines(csv));
		}
	}

	static boolean run(String queue, String[] steps, String endDate) throws Exception {
		// Every call gets a fresh instance-id, and every "END" in the joined steps is replaced by
		// endDate before the steps fill the [STEPS] slot of the template.
		String q = queue.replaceAll("\"instance-id\":\"[^\"]+\"", "\"instance-id\":\"" + TestSupport.uuid() + "\"")
				.replace("\"STEPS\"", "").replace("[STEPS]", "[" + String.join(",", steps).replace("END", endDate) + "]");
		return TestSupport.run(q);
	}

	@Test
	void adsenseFetchKeepsDateRangeAndColumns() throws Exception {
		// With the window 2024-01-01 to 2024-01-02 the 2024-01-05 row is dropped. CLICKS is not
		// requested, and EARNINGS comes back as numbers (1.50 becomes 1.5, 2.00 becomes 2.0).
		String pub = account("adsense", "DATE,AD_UNIT_NAME,EARNINGS,CLICKS", "2024-01-01,top,1.50,3", "2024-01-02,top,2.00,4",
				"2024-01-02,side,0.25,1", "2024-01-05,top,9.00,9");
		File csv = out.resolve("adsense.csv").toFile();
		assertTrue(TestSupport.run(TestSupport.queue(false, fetchAndDump("FetchFromAdsense", "1.4",
				"\"connectionInfo\":{\"publisherID\":\"" + pub + "\"," + creds + "},\"queryInfo\":{\"rollingFetch\":false,"
						+ "\"startDate\":\"2024-01-01 UTC\",\"endDate\":\"2024-01-02 UTC\",\"metrics\":\"EARNINGS\","
						+ "\"dimensions\":\"DATE,AD_UNIT_NAME\",\"sort\":\"-EARNINGS\"}",
				"ADSENSE", csv))));
		assertEquals(Arrays.asList("DATE,AD_UNIT_NAME,EARNINGS", "2024-01-01,top,1.5", "2024-01-02,top,2.0",
				"2024-01-02,side,0.25"), lines(csv));
	}

	@Test
	void adExchangeSellerFetchKeepsDateRangeAndColumns() throws Exception {
		// The 2023-12-31 row falls before the window, and AD_UNIT_ID values such as 007 keep their
		// leading zeros.
		String pub = account("adexchangeseller", "DATE,AD_UNIT_ID,AD_REQUESTS,EARNINGS", "2023-12-31,007,5,0.10",
				"2024-01-01,007,7,0.20", "2024-01-02,012,9,0.30");
		File csv = out.resolve("adx.csv").toFile();
		assertTrue(TestSupport.run(TestSupport.queue(false, fetchAndDump("FetchFromAdExchangeSeller", "2.0",
				"\"connectionInfo\":{\"publisherID\":\"" + pub + "\"," + creds + "},\"queryInfo\":{\"rollingFetch\":false,"
						+ "\"startDate\":\"2024-01-01 UTC\",\"endDate\":\"2024-01-31 UTC\",\"metrics\":\"AD_REQUESTS,EARNINGS\","
						+ "\"dimensions\":\"DATE,AD_UNIT_ID\"}",
				"ADEXCHANGESELLER", csv))));
		// a dimension keeps its text, the metrics are numbers
		assertEquals(Arrays.asList("DATE,AD_UNIT_ID,AD_REQUESTS,EARNINGS", "2024-01-01,007,7,0.2", "2024-01-02,012,9,0.3"), lines(csv));
	}

	@Test
	void adWordsWritesReportFileOfAwqlColumnsAndDuringRange() throws Exception {
		// The 2024-01-09 row lies past the 2024-01-07 end, and CampaignStatus is not among the
		// requested columns.
		String customer = account("adwords", "Date,CampaignName,CampaignStatus,Clicks", "2024-01-01,Brand,ENABLED,10",
				"2024-01-02,Promo,PAUSED,1", "2024-01-09,Brand,ENABLED,50");
		String e = TestSupport.encrypt("x");
		// The expected file aw/CAMPAIGN_PERFORMANCE_REPORT.csv.gz shows that
		// ###ADWORDS_REPORT_TYPE### is replaced by the reportType and that ".csv.gz" is added for
		// GZIPPED_CSV.
		String step = TestSupport.step("FetchFromAdwords", "v201802", "\"connectionInfo\":{\"clientCustomerId\":\"" + customer
				+ "\",\"clientId.xkcd\":\"" + e + "\",\"clientSecret.xkcd\":\"" + e + "\",\"refreshToken.xkcd\":\"" + e
				+ "\",\"developerToken.xkcd\":\"" + e + "\"},\"queryInfo\":{\"rollingFetch\":false,"
				+ "\"columns\":\"Date, CampaignName, Clicks\",\"reportType\":\"CAMPAIGN_PERFORMANCE_REPORT\","
				+ "\"downloadFormat\":\"GZIPPED_CSV\",\"outputFullPathNoExtension\":\"" + out
				+ "/aw/###ADWORDS_REPORT_TYPE###\",\"startDate\":\"2024-01-01 UTC\",\"endDate\":\"2024-01-07 UTC\","
				+ "\"skipHeader\":true,\"skipColumnHeader\":false,\"skipSummary\":true,\"useRawEnumValues\":false,"
				+ "\"includeZeroImpressions\":false}");
		// There is no dump step here; the step writes its own report file.
		assertTrue(TestSupport.run(TestSupport.queue(false, step)));
		try (GZIPInputStream in = new GZIPInputStream(
				new FileInputStream(out.resolve("aw/CAMPAIGN_PERFORMANCE_REPORT.csv.gz").toFile()))) {
			// The header line is kept because skipColumnHeader is false, and lines end in CRLF.
			assertEquals("Date,CampaignName,Clicks\r\n2024-01-01,Brand,10\r\n2024-01-02,Promo,1\r\n",
					new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void omnitureFetchKeepsDateRangeAndColumns() throws Exception {
		// The 2024-01-03 row is outside the window and visits is not requested; the page element
		// adds the page column.
		String suite = account("omniture", "date,page,pageviews,visits", "2024-01-01,home,100,60", "2024-01-02,about,20,15",
				"2024-01-03,home,80,50");
		File csv = out.resolve("omniture.csv").toFile();
		String e = TestSupport.encrypt("x");
		assertTrue(TestSupport.run(TestSupport.queue(false, fetchAndDump("FetchFromOmniture", "1.4",
				"\"connectionInfo\":{\"reportSuiteID\":\"" + suite + "\",\"userName.xkcd\":\"" + e + "\",\"secretKey.xkcd\":\""
						+ e + "\"},\"queryInfo\":{\"rollingFetch\":false,\"startDate\":\"2024-01-01 UTC\","
						+ "\"endDate\":\"2024-01-02 UTC\",\"dateGranularity\":\"day\",\"metrics\":\"pageviews\","
						+ "\"elements\":[{\"id\":\"page\"}]}",
				"OMNITURE", csv))));
		assertEquals(Arrays.asList("date,page,pageviews", "2024-01-01,home,100", "2024-01-02,about,20"), lines(csv));
	}

	@Test
	void splitterRules() throws Exception {
		GADateRangeSplitter s = new GADateRangeSplitter();
		s.newDateRange().setSplitSizeInDays(3).setOutputDateFormat("yyyyMMdd").enforceChronology();
		// The start is 23:00 in New York on 2024-01-01, which is already 2024-01-02 in UTC. The
		// first chunk still begins at 20240101, so the start keeps its own zone's calendar date.
		s.setStartDate(new org.joda.time.DateTime(2024, 1, 1, 23, 0, org.joda.time.DateTimeZone.forID("America/New_York")));
		s.setEndDate("2024-01-07");
		// Splitting 2024-01-01..2024-01-07 into 3-day chunks gives 0101-0103 and 0104-0106, then a
		// last chunk cut short to 0107-0107 at the end.
		assertEquals(Arrays.asList(Pair.of("20240101", "20240103"), Pair.of("20240104", "20240106"),
				Pair.of("20240107", "20240107")), s.split());

		// The relative names are checked against the date in the default zone, not UTC.
		LocalDate today = LocalDate.now();
		s.newDateRange().setStartDate("2daysAgo");
		s.setEndDate("yesterday");
		// Output is in yyyy-MM-dd, so the earlier yyyyMMdd format no longer applies after
		// newDateRange.
		assertEquals(Arrays.asList(Pair.of(today.minusDays(2).toString(), today.minusDays(1).toString())), s.split());

		s.setStartDate("today");
		// A start after the end gives no chunks while chronology is not enforced; once
		// enforceChronology is set, the same range throws.
		assertTrue(s.split().isEmpty());
		assertThrows(IllegalArgumentException.class, () -> s.enforceChronology().split());
	}

	@Test
	void errorPaths() throws Exception {
		// A valid account file exists, so the GA failures below come from the query options and
		// not from missing data.
		String profile = account("ga", "ga:date,ga:sessions", "2024-01-01,1");
		String ci = "\"connectionInfo\":{\"profileID\":\"" + profile + "\",\"serviceEmail\":\"svc@example.invalid\","
				+ "\"keyFilePath.xkcd\":\"" + TestSupport.encrypt("/keys/ga.p12") + "\"},";
		String qi = "\"queryInfo\":{\"metrics\":\"ga:sessions\",\"dimensions\":\"ga:date\",";
		// relative dates with rollingFetch
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("FetchFromGA", "3.0",
				ci + qi + "\"rollingFetch\":true,\"startDate\":\"7daysAgo\",\"endDate\":\"yesterday\"}"))));
		// an end before the start
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("FetchFromGA", "3.0",
				ci + qi + "\"rollingFetch\":false,\"startDate\":\"2024-01-05 UTC\",\"endDate\":\"2024-01-01 UTC\"}"))));
		// a missing account file
		assertFalse(TestSupport.run(TestSupport.queue(false, TestSupport.step("FetchFromAdsense", "1.4",
				"\"connectionInfo\":{\"publisherID\":\"no-such-publisher\"," + creds + "},\"queryInfo\":{\"rollingFetch\":false,"
						+ "\"startDate\":\"2024-01-01 UTC\",\"endDate\":\"2024-01-02 UTC\"}"))));
	}
}
