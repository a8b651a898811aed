/*
 * Fetches GA report data through GADataTap for one pipeline step and publishes it as an in-memory
 * table output. Execute first runs initialize, whose two inner parsers fill the instance fields
 * from the step's connection and query JSON. It then works out the date window, splits it into
 * chunks with GADateRangeSplitter, and runs one query per chunk on a single tap, retrying on two
 * kinds of server error. In rolling mode the window resumes the day after the lastEndDate saved by
 * the previous run, the end is capped at now minus a day tolerance, and SetOutput stores that end
 * for the next run. The transaction methods either do nothing or throw.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.GADataTap;
import tenx.common.plumblets.utilities.GADateRangeSplitter;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/**
 * Fields other than the constructor defaults are filled by initialize during Execute, so they are
 * not ready before Execute runs. The attempt counter and backoff interval are never reset, so
 * their budgets are shared across all date chunks of one Execute.
 */
public class GAFetchStep extends BaseStep {
	private static final String CLASS_NAME = "GAFetchStep";
	/**
	 * Minimum gap after the stored lastEndDate before a rolling run may proceed; a textual
	 * toleranceForConsecutiveRuns in the query JSON replaces it.
	 */
	private static final Period DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS = DateTimeUtilities
			.GetPeriodFromString("1h");
	/**
	 * Days subtracted from the current time to cap the end date and to compute effectiveNow; a
	 * numeric toleranceForEndDateInDays replaces it.
	 */
	private static final int DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS = 1;
	/**
	 * Cap on attempts for 500 errors, counted over the whole Execute rather than per chunk.
	 */
	private static final int MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH = 2;
	private static final int DELAY_BEFORE_RETRY_IN_SECONDS = 1;
	/**
	 * Backoff ends once the interval reaches this cap. Sleeps go 5000, 10000, 20000, 40000, 80000
	 * and 160000 ms; the interval is then 320000 and the next too-many-connections error is
	 * rethrown, after 315000 ms of waiting in all.
	 */
	private static final int EXPONENTIAL_BACKOFF_MAX_ELAPSED_TIME_IN_MILLI_SECONDS = 300000;
	/**
	 * Not final because Execute doubles it after each backoff sleep.
	 */
	private int EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS = 5000 ;
	/**
	 * Absolute form: a four-digit year, two-digit month and day, one whitespace character, then a
	 * zone name of letters, slashes, underscores or hyphens; it is parsed with "yyyy-MM-dd ZZZ".
	 */
	private static final String REGEX_ABSOLUTE_DATE = "[0-9]{4}-[0-9]{2}-[0-9]{2}[\\s][a-zA-Z\\/\\_\\-]+";
	/**
	 * The word now, one whitespace character, and a zone name in the same character set as above.
	 */
	private static final String REGEX_NOW = "now[\\s][a-zA-Z\\/\\_\\-]+";
	/**
	 * Relative forms are kept as text and handed to the splitter: today, yesterday, or one or more
	 * digits followed by daysAgo. Pattern.matches needs the whole string to fit one alternative.
	 */
	private static final String REGEX_RELATIVE_DATE = "today|yesterday|[0-9]+(daysAgo)";
	private String _profile_id;
	private String _service_account_mailid;
	private String _key_file_path;
	private String _refreshToken;
	private String _accessToken;
	private String _clientId;
	private String _clientSecret;
	private boolean _useRefreshToken;
	private Period _toleranceForConsecutiveRuns;
	private int _toleranceForEndDateInDays;
	private String _metrics;
	private String _dimensions;
	/**
	 * After parsing, exactly one of _abs_start_date and _relative_start_date is non-null, and
	 * likewise for the end pair; rolling fetch demands the absolute ones.
	 */
	private DateTime _abs_start_date;
	private String _relative_start_date;
	private DateTime _abs_end_date;
	private String _relative_end_date;
	private String _filter;
	private String _sort;
	private String _segments;
	private int _max_results;
	private String _sampling_level;
	/**
	 * Zero or less leaves the tap's timeout unset; the parser stores -1 when timeoutMilliseconds
	 * is not a number.
	 */
	private int _timeoutMilliseconds;
	/**
	 * Set from the tap after all chunks are fetched, and read by SetOutput.
	 */
	private Connection _sqliteConnection;
	private HashMap<String, String> _columnDatatypes;
	private boolean _rollingFetch;
	/**
	 * Incremented before each execute call and checked by canRetryExecution.
	 */
	private int _numberOfTriesForDataFetch;
	/**
	 * Passed to the splitter as its chunk size; the parser stores 0 when fetchGranularityInDays is
	 * not a number.
	 */
	private int _fetchGranularityInDays;

	/**
	 * The defaults set here for max results, sampling level and timeout are overwritten by the two
	 * parsers; only the two tolerances keep their defaults when the JSON omits those keys. The
	 * Tracer uses _taskId, so it is built after super.
	 */
	public GAFetchStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);
		this._max_results = 10000;
		this._sampling_level = "Default";
		this._timeoutMilliseconds = -1;
		this._numberOfTriesForDataFetch = 0;
		this._fetchGranularityInDays = 0;

		this._t = new Tracer(this._appName, CLASS_NAME, this._taskId);
		this._toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
		this._toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
	}

	@Override
	protected void initialize() throws Exception {
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		QueryInfoJsonParser qijp = new QueryInfoJsonParser();
		qijp.ParseJson();
	}

	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";

		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, this._appName);
		try {
			initialize();
			bc.stepEnter(this._instanceId, this._stepJson);

			// On the first run, or when no lastEndDate was stored, the configured start date
			// stands; the end is capped either way.
			if (_rollingFetch) {
				if (!this._qState.IsFirstTime()) {
					// Null means the previous LKS holds no lastEndDate for this step id.
					DateTime lastEndDate = tryGetLastEndDate();
					if (lastEndDate != null) {
						// Both dates are absolute here, because the parser rejects relative dates
						// in rolling mode.
						if (!Snippets.IsSameTimezone(lastEndDate, _abs_end_date, this._t,
								"Specified timezone DOES NOT match the previous run's timezone!")) {
							this.PrematureExitWithErrors();
							bc.stepPrematureExitWithError(this._instanceId, this._stepJson);
							return;
						}

						// With the defaults (1 hour, 1 day), effectiveNow is now minus one day. A
						// run therefore counts as too soon until 25 hours have passed since the
						// stored lastEndDate, and on the day of the previous run, whose window would
						// start after its end.
						if (CurrentRunIsTooSoon(lastEndDate)) {
							this._t.warn(my_name, "This run is too soon!", this._instanceId);
							this.PrematureExitWithoutErrors();
							bc.stepPrematureExitWithNoError(this._instanceId, this._stepJson);
							return;
						}

						// The new start is one day after the stored end, with the same time of day
						// and zone; the splitter is told to format its dates as yyyy-MM-dd.
						this._abs_start_date = lastEndDate.plusDays(1);
					}
				}
				// Caps _abs_end_date at now minus the day tolerance; this capped value is what
				// SetOutput stores as the next lastEndDate.
				SetEffectiveEndDate();

				// Checked after capping and after the start may have been replaced by the stored
				// end plus one day, so a start and end in different zones stop the run.
				if (!Snippets.IsSameTimezone(_abs_start_date, _abs_end_date, this._t,
						"Start and end dates DO NOT have the same timezone!")) {
					this.PrematureExitWithErrors();
					bc.stepPrematureExitWithError(this._instanceId, this._stepJson);
					return;
				}
			}

			// One range per Execute; the granularity from the query JSON sets the chunk size, and
			// dates come back as yyyy-MM-dd strings.
			GADateRangeSplitter gaDRSplitter = new GADateRangeSplitter();
			gaDRSplitter.newDateRange().setSplitSizeInDays(_fetchGranularityInDays)
					.setOutputDateFormat("yyyy-MM-dd").enforceChronology();

			// Because the parser nulls the other member of each pair, exactly one of the two start
			// setters and one of the two end setters runs.
			if (_abs_start_date != null) {
				gaDRSplitter.setStartDate(_abs_start_date);
			}

			if (_abs_end_date != null) {
				gaDRSplitter.setEndDate(_abs_end_date);
			}

			if (_relative_start_date != null) {
				gaDRSplitter.setStartDate(_relative_start_date);
			}

			if (_relative_end_date != null) {
				gaDRSplitter.setEndDate(_relative_end_date);
			}

			ArrayList<Pair<String, String>> splitDates = gaDRSplitter.split();

			// Guard so the get(0) and last-element reads below cannot fail on an empty list.
			if (splitDates.size() <= 0) {
				throw new IllegalStateException("Date splitter did NOT return any elements!");
			}

			// The overall range, from the first chunk's start to the last chunk's end, is used
			// only for tracing.
			String finalStart = splitDates.get(0).getLeft();
			String finalEnd = splitDates.get(splitDates.size() - 1).getRight();
			TraceParameters(my_name, finalStart, finalEnd);

			// One tap serves every chunk: the query and credentials are set once, and the row
			// count, table and column types are read from it only after the loop.
			GADataTap gadt = new GADataTap(this._appName);
			gadt.newQuery();
			// The connection parser chooses refresh-token mode when refreshToken.xkcd is present;
			// otherwise the service-account email and key file path are used.
			if(_useRefreshToken)
			{
				gadt.setConnectionInfo(this._profile_id, this._clientId, this._clientSecret, this._accessToken, this._refreshToken);
			}
			else
			{
				gadt.setConnectionInfo(this._profile_id, this._service_account_mailid, this._key_file_path);
			}

			for (Pair<String, String> splitDate : splitDates) {
				// Every query setting is reapplied for each chunk, though only the start and end
				// strings change.
				gadt.startAt(splitDate.getLeft()).endAt(splitDate.getRight()).setMetrics(this._metrics)
						.setDimensions(this._dimensions).setApplicationName(this._appName).setSort(this._sort)
						.setFilters(this._filter).setSegments(this._segments).setMaxResults(this._max_results)
						.setSamplingLevel(this._sampling_level);

				if (this._timeoutMilliseconds > 0) {
					gadt.setTimeOut(this._timeoutMilliseconds);
				}

				// Each pass counts one attempt in the shared counter, whichever error branch ends
				// up retrying.
				boolean done = false;
				while (!done) {
					_numberOfTriesForDataFetch++;
					
					this._t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>Trying to fetch GA data", this._instanceId);
									
					try {
						gadt.execute();
						done = true;
					} catch (Exception e) {
						// Errors are classified by text in their full stack trace. A 500 is
						// retried after a fixed one-second pause while attempts remain. Too many
						// concurrent connections is retried with a doubling pause until the
						// interval cap; this branch does not consult the attempt counter but still
						// raises it. Anything else is rethrown. So even one backoff retry on the
						// first chunk leaves no 500 retry for later chunks.
						if (isServerInternalError(e) && canRetryExecution()) {
							this._t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>FAILED: the GA data fetch", this._instanceId);
							this._t.warn(my_name, e, this._instanceId);
							Thread.sleep(DELAY_BEFORE_RETRY_IN_SECONDS * 1000);
						} else if ( areToManyConcurrentConnections(e) && canExponentialBackOff() ) {
							this._t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>FAILED: the GA data fetch", this._instanceId);
							this._t.warn(my_name, e, this._instanceId);
							Thread.sleep(EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS);	
							// Doubled only after the sleep, so the first wait is the starting 5000
							// ms.
							EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS = EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS * 2;
						}
						else {
							// Rethrown to the outer catch, which ends the step with errors.
							throw e;
						}
					}
				}
			}

			// The count is recorded before the table is built and the output is set.
			this._output.setFinalState("FetchedRowsCount", gadt.getFetchedRowsCount());
			this._sqliteConnection = gadt.toInMemTable();
			this._columnDatatypes = gadt.getColumnDatatypes();
			this._t.info(my_name, "Fetched GA data to in-memory database...", this._instanceId);

			// SetOutput locks the output; the row count was placed on it above, before that lock.
			this.SetOutput();
			this._t.info(my_name, "Setting the step output in queue state...", this._instanceId);

			this.setTransaction();
			this._t.info(my_name, "Setting transaction in queue state...", this._instanceId);

			bc.stepExit(this._instanceId, this._stepJson);
		} catch (Exception e) {
			this._t.error(my_name, e, this._instanceId);
			this.PrematureExitWithErrors();
			bc.stepPrematureExitWithError(this._instanceId, this._stepJson, e);
		}
	}
	
	/**
	 * True while fewer than two attempts have been made in total. The counter has already been
	 * raised for the failed attempt, so a 500 retry can follow only the very first attempt of the
	 * whole Execute.
	 */
	private  boolean canRetryExecution() {
		return _numberOfTriesForDataFetch < MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH;
	}
	
	/**
	 * Depends only on the current interval, so the limit is reached after six backoff sleeps
	 * however many attempts the 500 branch used.
	 */
	private  boolean canExponentialBackOff() {
		return EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS < EXPONENTIAL_BACKOFF_MAX_ELAPSED_TIME_IN_MILLI_SECONDS;
	}
	
	/**
	 * ExceptionUtils.getStackTrace includes the cause chain, so a 500 wrapped inside another
	 * exception still matches; the match is a plain case-sensitive substring test.
	 */
	boolean isServerInternalError(Exception e) {
		String errorMessage = ExceptionUtils.getStackTrace(e);
		
		if (errorMessage.contains("500 Internal Server Error")) {
			return true;
		}
		
		return false;
	}

	/**
	 * Same stack-trace test as above, looking for the phrase in lower case exactly as written.
	 */
	boolean areToManyConcurrentConnections(Exception e) {
		String errorMessage = ExceptionUtils.getStackTrace(e);

		if (errorMessage.contains("too many concurrent connections")) {
			return true;
		}

		return false;
	}
	
	/**
	 * Logs the run's settings at debug level; for credentials only the chosen mode is written,
	 * never the token, client or key values.
	 */
	private void TraceParameters(String methodName, String finalStartDate, String finalEndDate) {
		this._t.debug(methodName, ".....................................................................",
				this._instanceId);
		this._t.debug(methodName, "specific-wf-id=" + this._qState.GetQueueJson().getGroupId(), this._instanceId);
		this._t.debug(methodName, "specific-q-id=" + this._qState.GetQueueJson().getJobId(), this._instanceId);
		this._t.debug(methodName, "specific-step-id=" + this._stepJson.getSpecificStepId(), this._instanceId);
		this._t.debug(methodName,
				"TOLERANCE_FOR_CONSECUTIVE_RUNS="
						+ DateTimeUtilities.GetStringFromPeriod(_toleranceForConsecutiveRuns),
				this._instanceId);
		this._t.debug(methodName, "TOLERANCE_FOR_END_DATE_IN_DAYS=" + _toleranceForEndDateInDays, this._instanceId);
		this._t.debug(methodName, "profile_id=" + this._profile_id, this._instanceId);
		if(_useRefreshToken)
		{
			this._t.debug(methodName, "Using refresh token for this fetch...", this._instanceId);
		}
		else
		{
			this._t.debug(methodName, "Using service account for this fetch...", this._instanceId);
		}

		this._t.debug(methodName, "start_date=" + finalStartDate, this._instanceId);
		this._t.debug(methodName, "end_date=" + finalEndDate, this._instanceId);
		this._t.debug(methodName, "metrics=" + this._metrics, this._instanceId);
		this._t.debug(methodName, "dimensions=" + this._dimensions, this._instanceId);
		this._t.debug(methodName, "appName=" + this._appName, this._instanceId);
		this._t.debug(methodName, "sort=" + this._sort, this._instanceId);
		this._t.debug(methodName, "filter=" + this._filter, this._instanceId);
		this._t.debug(methodName, "segments=" + this._segments, this._instanceId);
		this._t.debug(methodName, "max_results=" + this._max_results);
		this._t.debug(methodName, "sampling_level=" + this._sampling_level);
		this._t.debug(methodName, ".....................................................................");
	}

	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithErrors";
		super.PrematureExitWithErrors();
		super.SetOutput();
		this.setTransaction();
		this._t.error(my_name, "Exiting prematurely with errors...", this._instanceId);
	}

	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithoutErrors";
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		this.setTransaction();
		this._t.error(my_name, "Exiting prematurely without errors...", this._instanceId);
	}

	/**
	 * Reads the value that SetOutput stored under this step's id in the previous LKS. An
	 * IllegalArgumentException whose message contains "not found" means there is no earlier value
	 * and yields null; any other exception goes up to Execute.
	 */
	private DateTime tryGetLastEndDate() throws IllegalArgumentException, ParseException {
		String my_name = "tryGetLastEndDate";
		LksDataJson previousLks = this._qState.GetPreviousLks();
		String strLastEndDate;
		try {
			strLastEndDate = previousLks.GetLocalStringValue(this._stepJson.getSpecificStepId(), "lastEndDate");
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("not found")) {
				return null;
			}
			throw e;
		}

		// Same pattern that SetOutput writes, so a round trip keeps the time, milliseconds and
		// zone.
		DateTime lastEndDate = DateTimeUtilities.GetDateFromString(strLastEndDate,
				new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ" });
		this._t.info(my_name, "Previous last date was: "
				+ DateTimeUtilities.GetStringFromDate(lastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), this._instanceId);
		return lastEndDate;
	}

	/**
	 * Compares two moments in lastEndDate's zone. tolerable is lastEndDate plus the run tolerance;
	 * effectiveNow is now minus the day tolerance, since with a positive day tolerance now is
	 * after that cap. With the defaults and a stored end at 10:00 on day D: at 12:00 on day D+1,
	 * effectiveNow is 12:00 on D, which is past tolerable at 11:00 but before the start of D+1, so
	 * the run is too soon. At 00:30 on D+2 it proceeds.
	 */
	private boolean CurrentRunIsTooSoon(DateTime lastEndDate) throws IllegalArgumentException, ParseException {
		String my_name = "CurrentRunIsTooSoon";
		DateTime tolerable = lastEndDate.plus(_toleranceForConsecutiveRuns);
		DateTime now = DateTimeUtilities.GetNowAsDateTime(tolerable.getZone().getID());
		DateTime effectiveNow = GetEffectiveEndDate(now);

		this._t.info(my_name, "'effectiveNow'="
				+ DateTimeUtilities.GetStringFromDate(effectiveNow, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ") + " 'tolerable'="
				+ DateTimeUtilities.GetStringFromDate(tolerable, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), this._instanceId);
		// The next window starts on the day after the last end, so a run before that day is too soon too.
		return effectiveNow.isBefore(tolerable) || effectiveNow.isBefore(lastEndDate.plusDays(1).withTimeAtStartOfDay());
	}

	/**
	 * Requires _abs_end_date to be set, which rolling mode guarantees by rejecting relative dates.
	 */
	private void SetEffectiveEndDate() throws IllegalArgumentException, ParseException {
		String my_name = "SetEffectiveEndDate";
		this._abs_end_date = GetEffectiveEndDate(this._abs_end_date);
		this._t.info(my_name, "Set Effective End Date = "
				+ DateTimeUtilities.GetStringFromDate(this._abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"),
				this._instanceId);
	}

	/**
	 * Returns dateToCheck unless it is later than now minus the day tolerance, measured in
	 * dateToCheck's zone; in that case it returns that cap, which carries the current time of day.
	 * With a one-day tolerance, an end set a week ahead becomes this moment yesterday, while an
	 * end a month back is kept.
	 */
	private DateTime GetEffectiveEndDate(DateTime dateToCheck) throws IllegalArgumentException, ParseException {
		DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());
		DateTime tolerable = now.minusDays(this._toleranceForEndDateInDays);
		if (dateToCheck.isAfter(tolerable)) {
			return tolerable;
		}
		return dateToCheck;
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		InMemTableOutput imto = new InMemTableOutput("GA", null, this._sqliteConnection, this._columnDatatypes);
		this._output.setOutput("InMemTable", imto).setIHadNoErrors().setNextStepCanProceed()
				.setWriteMyLksBeforeExit();

		if (this._rollingFetch) {
			// The key local/<step id>/lastEndDate matches the step id and name that
			// tryGetLastEndDate reads through GetLocalStringValue.
			String keyPathLastEndDate = new StringBuilder().append("local/").append(this._stepJson.getSpecificStepId())
					.append("/").append("lastEndDate").toString();
			// Stores the capped end in the format tryGetLastEndDate parses.
			this._output.setLksStringValue(keyPathLastEndDate,
					DateTimeUtilities.GetStringFromDate(this._abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));
		}
		// Locked after every value above is set and before the base SetOutput runs.
		this._output.lock();
		super.SetOutput();
	}

	@Override
	public void setTransaction() {
		// GAFetchStep has no transactions.
	}

	/**
	 * Requires a textual, non-empty profileID; timeoutMilliseconds is optional. The presence of a
	 * refreshToken.xkcd key, whatever its type, selects refresh-token mode, which then also
	 * requires accessToken.xkcd, clientId.xkcd and clientSecret.xkcd. Otherwise a plain-text
	 * serviceEmail and a keyFilePath.xkcd are required. Each .xkcd value goes through
	 * CryptoUtilities.decrypt with the loaded crypto properties and must not come back null or
	 * empty.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = GAFetchStep.this._stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

			JsonNode pi = ci.path("profileID");
			Snippets.ThrowIfNotTextualValueNode(pi, "profileID was not found or it did not contain a textual value!");
			GAFetchStep.this._profile_id = pi.asText();
			Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._profile_id, "profileID is a REQUIRED field!");

			JsonNode timeout = ci.path("timeoutMilliseconds");
			// A missing or non-numeric timeout stores -1, which Execute treats as no timeout
			// setting.
			if (timeout.isNumber()) {
				GAFetchStep.this._timeoutMilliseconds = timeout.asInt();
			} else {
				GAFetchStep.this._timeoutMilliseconds = -1;
			}		

			JsonNode rt = ci.path("refreshToken.xkcd");
			if (!rt.isMissingNode()) {
				GAFetchStep.this._refreshToken = CryptoUtilities.decrypt(rt.asText(), cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._refreshToken, "refreshToken.xkcd cannot be null or empty!");
				GAFetchStep.this._useRefreshToken = true;

				JsonNode at = ci.path("accessToken.xkcd");
				Snippets.ThrowIfNotTextualValueNode(at, "accessToken.xkcd is a REQUIRED field!");
				GAFetchStep.this._accessToken = CryptoUtilities.decrypt(at.asText(), cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._accessToken, "accessToken.xkcd cannot be null or empty!");
				
				JsonNode cid = ci.path("clientId.xkcd");
				Snippets.ThrowIfNotTextualValueNode(cid, "clientId.xkcd is a REQUIRED field!");
				GAFetchStep.this._clientId = CryptoUtilities.decrypt(cid.asText(), cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._clientId, "clientId.xkcd cannot be null or empty!");
				
				JsonNode cs = ci.path("clientSecret.xkcd");
				Snippets.ThrowIfNotTextualValueNode(cs, "clientSecret.xkcd is a REQUIRED field!");
				GAFetchStep.this._clientSecret = CryptoUtilities.decrypt(cs.asText(), cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._clientSecret, "clientSecret.xkcd cannot be null or empty!");

			} else {
				GAFetchStep.this._useRefreshToken = false;

				JsonNode smi = ci.path("serviceEmail");
				Snippets.ThrowIfNotTextualValueNode(smi, "serviceEmail was not found or it did not contain a textual value!");
				GAFetchStep.this._service_account_mailid = smi.asText();
				Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._service_account_mailid,	"serviceEmail is a REQUIRED field!");

				JsonNode kfp = ci.path("keyFilePath.xkcd");
				Snippets.ThrowIfNotTextualValueNode(kfp, "keyFilePath.xkcd was not found or it did not contain a textual value!");
				GAFetchStep.this._key_file_path = CryptoUtilities.decrypt(kfp.asText(), cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._key_file_path, "keyFilePath.xkcd is a REQUIRED field!");
			}
		}
	}

	/**
	 * Fills the query fields. metrics, dimensions, rollingFetch, startDate and endDate are
	 * required. The two tolerances keep their current values when absent, while the other optional
	 * keys are reset to fixed defaults.
	 */
	private class QueryInfoJsonParser implements IQueryInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode qi = GAFetchStep.this._stepJson.GetQueryInfoAsObject();
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");

			JsonNode m = qi.path("metrics");
			Snippets.ThrowIfNotTextualValueNode(m, "metrics was not found or it did not contain a textual value!");
			GAFetchStep.this._metrics = m.asText();
			Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._metrics, "metrics is a REQUIRED field!");

			JsonNode d = qi.path("dimensions");
			Snippets.ThrowIfNotTextualValueNode(d, "dimensions was not found or it did not contain a textual value!");
			GAFetchStep.this._dimensions = d.asText();
			Snippets.ThrowIfNullOrEmptyString(GAFetchStep.this._dimensions, "dimensions is a REQUIRED field!");


			JsonNode rf = qi.path("rollingFetch");
			Snippets.ThrowIfNotBooleanValueNode(rf, "rollingFetch was not found or it did not contain a boolean value!");
			GAFetchStep.this._rollingFetch = rf.asBoolean();

			JsonNode tfcr = qi.path("toleranceForConsecutiveRuns");
			if (tfcr.isTextual()) {
				String period = tfcr.asText();
				GAFetchStep.this._toleranceForConsecutiveRuns = DateTimeUtilities.GetPeriodFromString(period);
			}

			JsonNode tfedid = qi.path("toleranceForEndDateInDays");
			if (tfedid.isNumber()) {
				GAFetchStep.this._toleranceForEndDateInDays = tfedid.asInt();
			}			

			JsonNode sd = qi.path("startDate");
			Snippets.ThrowIfNotTextualValueNode(sd, "startDate was not found or it did not contain a textual value!");
			// The raw text goes through the realize chain with the queue state, its additional
			// info, and the common function and operator maps; only the realized string is matched
			// against the date patterns.
			String sdText = GAFetchStep.this._realizeString.newString()
					.putState("queueState", GAFetchStep.this._qState)
					.putAdditionalInfo(GAFetchStep.this._qState.getAdditionalInfo())
					.setUnrealizedString(sd.asText())
					.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();

			Snippets.ThrowIfNullOrEmptyString(sdText, "'start date' was not found!");
			// Absolute and now forms are parsed into a DateTime with "yyyy-MM-dd ZZZ"; relative
			// forms stay as text; anything else is an invalid entry.
			if (Pattern.matches(REGEX_ABSOLUTE_DATE, sdText) || Pattern.matches(REGEX_NOW, sdText)) {
				GAFetchStep.this._abs_start_date = DateTimeUtilities.GetDateFromString(sdText,
						new String[] { "yyyy-MM-dd ZZZ" });
				GAFetchStep.this._relative_start_date = null;
			} else if (Pattern.matches(REGEX_RELATIVE_DATE, sdText)) {
				GAFetchStep.this._abs_start_date = null;
				GAFetchStep.this._relative_start_date = sdText;
			} else {
				throw new IllegalArgumentException("startDate has invalid entry: " + sdText);
			}

			JsonNode ed = qi.path("endDate");
			Snippets.ThrowIfNotTextualValueNode(ed, "endDate was not found or it did not contain a textual value!");
			String edText = GAFetchStep.this._realizeString.newString()
					.putState("queueState", GAFetchStep.this._qState)
					.putAdditionalInfo(GAFetchStep.this._qState.getAdditionalInfo())
					.setUnrealizedString(ed.asText())
					.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();

			// Unlike the start date, only null is rejected here; an empty end string matches none
			// of the patterns and is thrown below as an invalid entry.
			Snippets.ThrowIfNull(edText, "'end date' was not found!");
			if (Pattern.matches(REGEX_ABSOLUTE_DATE, edText) || Pattern.matches(REGEX_NOW, edText)) {
				GAFetchStep.this._abs_end_date = DateTimeUtilities.GetDateFromString(edText,
						new String[] { "yyyy-MM-dd ZZZ" });
				GAFetchStep.this._relative_end_date = null;
			} else if (Pattern.matches(REGEX_RELATIVE_DATE, edText)) {
				GAFetchStep.this._abs_end_date = null;
				GAFetchStep.this._relative_end_date = edText;
			} else {
				throw new IllegalArgumentException("endDate has invalid entry: " + edText);
			}

			// Rolling mode needs DateTime bounds, because Execute compares their zones, shifts the
			// start and caps the end.
			if (GAFetchStep.this._rollingFetch
					&& (GAFetchStep.this._relative_start_date != null || GAFetchStep.this._relative_end_date != null)) {
				throw new IllegalArgumentException("Cannot use relative dates with 'rollingFetch'!");
			}

			JsonNode granularity = qi.path("fetchGranularityInDays");
			// Anything other than a number resets the chunk size to 0.
			if (granularity.isNumber()) {
				GAFetchStep.this._fetchGranularityInDays = granularity.asInt();
			}
			else
			{
				GAFetchStep.this._fetchGranularityInDays = 0;
			}
			
			// filters, sort and segments each fall back to an empty string when absent or not
			// text.
			JsonNode f = qi.path("filters");
			if (f.isTextual()) {
				GAFetchStep.this._filter = f.asText();
			} else {
				GAFetchStep.this._filter = "";
			}

			JsonNode s = qi.path("sort");
			if (s.isTextual()) {
				GAFetchStep.this._sort = s.asText();
			} else {
				GAFetchStep.this._sort = "";
			}

			JsonNode seg = qi.path("segments");
			if (seg.isTextual()) {
				GAFetchStep.this._segments = seg.asText();
			} else {
				GAFetchStep.this._segments = "";
			}

			// Same default as the constructor, 10000.
			JsonNode mr = qi.path("maxResults");
			if (mr.isNumber()) {
				GAFetchStep.this._max_results = mr.asInt();
			} else {
				GAFetchStep.this._max_results = 10000;
			}

			// Absent or non-text values fall back to "Default".
			JsonNode sr = qi.path("samplingLevel");
			if (sr.isTextual()) {
				GAFetchStep.this._sampling_level = sr.asText();
			} else {
				GAFetchStep.this._sampling_level = "Default";
			}
		}
	}

	@Override // TX
	public void commit() {
		// No Op...GAFetchStep is not transaction safe.
	}

	@Override // TX
	public void abort() {
		// No Op...GAFetchStep is not transaction safe.
	}

	@Override // TX
	public void rollback() {
		throw new NotImplementedException();
	}

	@Override // TX
	public boolean isTransactional() {
		return false;
	}
}
