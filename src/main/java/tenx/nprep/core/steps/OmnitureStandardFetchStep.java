/*
 * Runs one pipeline step that pulls a report through the analytics data tap into an in-memory
 * table and publishes that table as the step's output. Execute first parses the step's connection
 * and query JSON into the fields below. For a rolling fetch it then moves the start date past the
 * end stored by the previous run and clamps the end date to a day tolerance before now. It then
 * configures an OmnitureStandardDataTap, runs the query with at most one retry for known transient
 * errors, and records the row count, the column types and the table connection. SetOutput stores
 * the new end date in the queue state so the next rolling run can resume from it, while early
 * exits skip that write.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.OmnitureStandardDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/**
 * The parsed JSON settings live in these instance fields: initialize fills them, and Execute,
 * SetOutput and the date helpers then read them.
 */
public class OmnitureStandardFetchStep extends BaseStep {
	
	private final static String CLASS_NAME = "OmnitureStandardFetchStep";
	/**
	 * Minimum gap added to the previous end date before a rolling run may proceed; a textual
	 * toleranceForConsecutiveRuns in the query info replaces it.
	 */
	private final static Period  DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS    = DateTimeUtilities.GetPeriodFromString("1h");
	/**
	 * Number of whole days the end date must stay behind now; a numeric toleranceForEndDateInDays
	 * replaces it.
	 */
	private final static int     DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS    = 1;
	
	/**
	 * Matches a four-digit year, two-digit month and day, one whitespace, then a zone name made of
	 * letters, slashes, underscores or hyphens.
	 */
	private final static String REGEX_ABSOLUTE_DATE = "[0-9]{4}-[0-9]{2}-[0-9]{2}[\\s][a-zA-Z\\/\\_\\-]+";
	/**
	 * Same zone suffix, but with the word now in place of the date; both forms are parsed with the
	 * date-plus-zone pattern.
	 */
	private final static String REGEX_NOW = "now[\\s][a-zA-Z\\/\\_\\-]+";
	
	//JSON INPUT PROPERTIES START HERE
	// Connection Info
	private String _report_suite_id;
	/**
	 * Set from the decrypted userName.xkcd value during connection parsing.
	 */
	private String _username;
	/**
	 * Decrypted from secretKey.xkcd and handed to the data tap together with the report suite id
	 * and user name.
	 */
	private String _secret_key;
	// Query Info
	private Period _toleranceForConsecutiveRuns;
	/**
	 * GetEffectiveEndDate keeps a date at least this many days behind now.
	 */
	private int _toleranceForEndDateInDays;
	
	// Querying and permutation
	private final static int MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH = 2;
	/**
	 * Raised before each attempt in the fetch loop and compared with
	 * MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH after a failure.
	 */
	private int _numberOfTriesForDataFetch = 0; 
	private final static int DELAY_BEFORE_RETRY_IN_SECONDS = 5;
	/**
	 * Null when the query info has no non-empty metrics text; the data tap then receives no
	 * metrics.
	 */
	private List<OmnitureStandardDataTap.MetricsDescription> _metrics;
	/**
	 * Null when the elements array is empty.
	 */
	private List<OmnitureStandardDataTap.ElementDescription> _elements;
	
	/**
	 * Start of the query window; a rolling run with a stored end date replaces it with the day
	 * after that end.
	 */
	private DateTime _abs_start_date;
	/**
	 * End of the query window; for rolling runs it is clamped by SetEffectiveEndDate and later
	 * stored as lastEndDate.
	 */
	private DateTime _abs_end_date;
	// Other query parameters
	private String _granularity;
	/**
	 * Null when segment is missing or has no entries.
	 */
	private List<OmnitureStandardDataTap.SegmentDescription> _segments; 
	/**
	 * Stays null when sortBy is absent; a non-text sortBy also leaves it null.
	 */
	private String _sort;
	/**
	 * Set only for a non-empty text locale.
	 */
	private String _locale;
	//JSON INPUT PROPERTIES END HERE
	
	// Used during the step
	private Connection _sqliteConnection;
	// Used during step output
	private HashMap<String, String> _columnDatatypes;
	
    // Determines if this run is a rolling fetch.
	// A rolling fetch is a request to update an existing data set by bringing in only the new data.
	// A non-rolling fetch is a request to bring in all the data.
	private boolean _rollingFetch;
	
	
	/**
	 * Both tolerance defaults are set here, before initialize runs, so query info values overwrite
	 * them only when present with the right JSON type.
	 */
	public OmnitureStandardFetchStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		
		_toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
		_toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
	}

	@Override
	protected void initialize() throws Exception {
		// Connection info is parsed before query info; either parser throws on a missing required
		// field, which Execute's outer catch turns into an error exit.
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		
		QueryInfoJsonParser qijp = new QueryInfoJsonParser();
		qijp.ParseJson();
	}

	@Override
	public void Execute() throws Exception {
		final String my_name ="Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try {
			// Parsing runs before stepEnter, so a parse failure reaches stepPrematureExitWithError
			// without a preceding stepEnter call.
			initialize();

			bc.stepEnter(_instanceId, _stepJson);
			
			String finalStartDate = null;
			String finalEndDate = null;
			
			// Only rolling fetches adjust dates; a non-rolling fetch sends the configured start
			// and end unchanged, with no clamp and no timezone check.
			if (_rollingFetch) 
			{
				// On the queue's first run there is no previous end, so the configured start date
				// is kept and only the end is clamped.
				if(!_qState.IsFirstTime())
				{
					// Null when the previous LKS holds no lastEndDate for this step, in which case
					// the configured start is kept.
					DateTime lastEndDate = tryGetLastEndDate();
					
					if (lastEndDate != null) 
					{
						
						// First check if the timezone has changed, and if so, quit
						if (!Snippets.IsSameTimezone(lastEndDate, _abs_end_date, _t, "Specified timezone DOES NOT match the previous run's timezone!"))
						{
							PrematureExitWithErrors();
							bc.stepPrematureExitWithError(_instanceId, _stepJson);
							return;
						}
						// A run that is too soon exits without error and without fetching, and it
						// leaves the stored end date as it was.
						if (CurrentRunIsTooSoon(lastEndDate)) 
						{
							_t.warn(my_name, "This run is too soon!", _instanceId);
							PrematureExitWithoutErrors();
							bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
							return;
						}
						// Resume after the previous run's end. A previous end on
						// day D gives a start on day D+1, so the day already fetched is not
						// requested again. Without a stored end date, the start date from the
						// query info is used.
						_abs_start_date = lastEndDate.plusDays(1);						
					}			
				}
				
				// Clamping happens after the start was moved, so both ends of the window are final
				// before the zone check and before formatting.
				SetEffectiveEndDate();
				// Start and end come from separately parsed strings, so their zones can differ; a
				// mismatch stops the run with an error.
				if (!Snippets.IsSameTimezone(_abs_start_date, _abs_end_date, _t, "Start and end dates DO NOT have the same timezone!"))
				{
					PrematureExitWithErrors();
					bc.stepPrematureExitWithError(_instanceId, _stepJson);
					return;
				}
			}
			
			// Convert DateTime to String if we have a valid date object.
			if(_abs_start_date != null)
				finalStartDate = DateTimeUtilities.GetStringFromDate(_abs_start_date, "yyyy-MM-dd");
			
			// Only the calendar date is sent and the time and zone are dropped, so an end clamped
			// to now minus one day becomes just that day in its own zone.
			if(_abs_end_date != null)
				finalEndDate = DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd");

			// print all json parameters
			TraceParameters(my_name, finalStartDate, finalEndDate);
			
			
			// DataTap Construction
			OmnitureStandardDataTap omstp = new OmnitureStandardDataTap(_appName); 
			omstp.newQuery();
			
			// DataSource connection information
			omstp.setConnectionInfo(_report_suite_id, _secret_key, _username);
			
			//DataSource date information
			omstp.setStartDate(finalStartDate).setEndDate(finalEndDate).setGranularity(_granularity);
			
			// DataSource metrics and elements to query
			if (_metrics != null) {
				// Metrics, elements, sort, locale and segments are each passed on only when
				// parsing left them non-null.
				omstp.setMetrics(_metrics);
			}
			
			if(_elements != null){
				omstp.setElements(_elements);
			}
			
			if(_sort != null)
				omstp.setSort(_sort);
			
			if(_locale != null){
				omstp.setLocale(_locale);
			}
			
			if(_segments != null){
				omstp.setSegment(_segments);
			}
			
			
			// "Fetch" the data 
			boolean done = false;
			// With MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH at 2, a retryable failure on try 1 sleeps 5
			// seconds and loops. A failure on try 2 fails canRetryExecution (2 < 2 is false) and
			// is rethrown to the outer catch, as is any non-retryable failure on the first try.
			while (!done) {
				_numberOfTriesForDataFetch++;
				_t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>Trying to fetch Omniture data", _instanceId);
				try {
					omstp.execute();
					done = true;
					// save into sqlite table 
					_sqliteConnection = omstp.toInMemTable();
				} catch(Exception e) {
					if (isRetryableError(e) && canRetryExecution()) {
						_t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>FAILED: the Omniture data fetch", _instanceId);
						_t.warn(my_name, e, _instanceId);
						// Blocks the thread; an InterruptedException thrown here is caught by the
						// outer catch and ends the step as an error exit.
						Thread.sleep(DELAY_BEFORE_RETRY_IN_SECONDS * 1000);
					} else {
						throw e;
					}
				}
			}

	        // output fetched rows count
	        _output.setFinalState("FetchedRowsCount", omstp.getFetchedRowsCount());
	        // save datatypes 
	        _columnDatatypes = omstp.getColumnDatatypes();
	       
			// Finish up.
			_t.info(my_name, "Fetched Omniture data to in-memory database...", _instanceId);
			// SetOutput must follow the fetch, because it wraps _sqliteConnection and stores
			// _abs_end_date as the next run's resume point.
			SetOutput();
			_t.info(my_name, "Setting the step output in queue state...", _instanceId);
			setTransaction();
			_t.info(my_name, "Setting transaction in queue state...", _instanceId);
			bc.stepExit(_instanceId, _stepJson);
		} catch (Exception e){
			// Every failure ends here, including parse errors and the last failed fetch attempt;
			// PrematureExitWithErrors publishes an output without the table or a new lastEndDate.
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);			
		}
	}

	/**
	 * Searches the full stack trace text in lower case, so a matching phrase in any nested cause
	 * counts; for example, a wrapped exception whose cause says Please Try Again Later is
	 * retryable.
	 */
	boolean isRetryableError(Exception e) {
		String errorMessage = ExceptionUtils.getStackTrace(e);
		boolean containsRetryableMessages = errorMessage.toLowerCase().contains("please try again later") || errorMessage.toLowerCase().contains("a system failure has occurred");
		if (containsRetryableMessages) {
			return true;
		}
		return false;
	}

	
	/**
	 * Debug dump of the parameters after the dates were adjusted and formatted; the user name and
	 * secret key are not among the logged values.
	 */
	private void TraceParameters(String methodName, String finalStartDate, String finalEndDate) {
		_t.debug(methodName, ".....................................................................", _instanceId);
		_t.debug(methodName, "specific-wf-id=" + _qState.GetQueueJson().getGroupId(), _instanceId);
		_t.debug(methodName, "specific-q-id=" + _qState.GetQueueJson().getJobId(), _instanceId);
		_t.debug(methodName, "specific-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
		
		_t.debug(methodName, "TOLERANCE_FOR_CONSECUTIVE_RUNS=" + DateTimeUtilities.GetStringFromPeriod(_toleranceForConsecutiveRuns), _instanceId);
		_t.debug(methodName, "TOLERANCE_FOR_END_DATE_IN_DAYS=" + _toleranceForEndDateInDays, _instanceId);
		_t.debug(methodName, "report_suite_id=" + _report_suite_id, _instanceId);
		_t.debug(methodName, "start_date=" + finalStartDate, _instanceId);
		_t.debug(methodName, "end_date=" + finalEndDate, _instanceId);
		_t.debug(methodName, "granularity=" + _granularity, _instanceId);
		_t.debug(methodName, "metrics=" + _metrics, _instanceId);
		_t.debug(methodName, "elements=" + _elements, _instanceId);
		_t.debug(methodName, "appName=" + _appName, _instanceId);
		_t.debug(methodName, "sort=" + _sort, _instanceId);
		_t.debug(methodName, "segments=" + _segments, _instanceId);
		_t.debug(methodName, "locale=" + _locale, _instanceId);
		_t.debug(methodName, ".....................................................................");
	}

	/**
	 * Checked only after the counter was already raised for the failing attempt, so it allows one
	 * retry when the maximum is 2.
	 */
	private boolean canRetryExecution() {
		// if you have not exceeded the allowed number of tries, let's try again
		return _numberOfTriesForDataFetch < MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH;
	}
	
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		final String my_name = "PrematureExitWithErrors";
		// Calls the base SetOutput directly rather than this class's override, so no in-memory
		// table is attached and no lastEndDate is written; the next rolling run resumes from the
		// older stored end.
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}
	
	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
		final String my_name = "PrematureExitWithoutErrors";
		
		// Follows the same path as the error exit and is used when a rolling run is too soon;
		// because lastEndDate is not rewritten, a later run still resumes from the previous stored
		// end.
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}
	
	private DateTime tryGetLastEndDate() throws IllegalArgumentException, ParseException {
		final String my_name = "tryGetLastEndDate";
		// Reads the value that SetOutput stored in an earlier run under local/<step
		// id>/lastEndDate.
		LksDataJson previousLks = _qState.GetPreviousLks();
		String strLastEndDate;
		try {
			strLastEndDate = previousLks.GetLocalStringValue(_stepJson.getSpecificStepId(), "lastEndDate"); // could throw
		} catch(IllegalArgumentException e) {
			// Only an IllegalArgumentException whose message contains not found means there is no
			// stored value; any other one is rethrown.
			if (e.getMessage().contains("not found"))
				return null;
			throw e;
		}
		
		//Should be able to parse it.
		DateTime lastEndDate = DateTimeUtilities.GetDateFromString(strLastEndDate, new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});

		
		// The stored text uses the same millisecond-and-zone pattern that SetOutput writes, so the
		// earlier run's zone survives for the timezone check in Execute.
		_t.info(my_name,"Previous last date was: " + DateTimeUtilities.GetStringFromDate(lastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		return lastEndDate;
	}

	/**
	 * With the defaults (1h, 1 day) a run is too soon until 25 hours after the stored end date, and
	 * on the day of the previous run, whose window would start after its end. The stored end was
	 * itself clamped to one day before that run, so a run proceeds from the next day on.
	 */
	private boolean CurrentRunIsTooSoon(DateTime lastEndDate) throws IllegalArgumentException, ParseException {
		final String my_name = "CurrentRunIsTooSoon";
		// Example with tolerances 1h and 1 day: a last end at 09:00 on day 9 gives tolerable 10:00
		// on day 9. A run at 08:00 on day 10 yields effectiveNow 08:00 on day 9, before tolerable,
		// so it is too soon; a run at 10:30 on day 10 yields 10:30 on day 9, which is still before
		// the start of day 10.
		DateTime tolerable = lastEndDate.plus(_toleranceForConsecutiveRuns);
		// Now is taken in the zone of the stored end, so both comparisons use that zone.
		DateTime now = DateTimeUtilities.GetNowAsDateTime(tolerable.getZone().getID());
		// Now passes through the same clamp as the end date, which with a positive day tolerance
		// yields now minus that many days.
		DateTime effectiveNow = GetEffectiveEndDate(now);
		_t.info(my_name,"'effectiveNow'=" + DateTimeUtilities.GetStringFromDate(effectiveNow, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ")
				+ " 'tolerable'=" + DateTimeUtilities.GetStringFromDate(tolerable, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		// The next window starts on the day after the last end, so a run before that day is too soon too.
		return effectiveNow.isBefore(tolerable) || effectiveNow.isBefore(lastEndDate.plusDays(1).withTimeAtStartOfDay());
	}

	
	private void SetEffectiveEndDate()
			throws IllegalArgumentException, ParseException {
		final String my_name = "SetEffectiveEndDate";
		// Overwrites the configured end in place, so the clamped value is both what gets queried
		// and what is later stored.
		_abs_end_date = GetEffectiveEndDate(_abs_end_date);
		
		_t.info(my_name,"Set Effective End Date = " + DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
	}
	
	/**
	 * Caps a date at now minus the day tolerance, in the date's own zone. At 09:00 on day 10 with
	 * tolerance 1, an end on day 12 becomes 09:00 on day 9, while an end on day 5 is returned
	 * unchanged; a date equal to the cap is also kept.
	 */
	private DateTime GetEffectiveEndDate(DateTime dateToCheck) throws IllegalArgumentException, ParseException {
		DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());
		DateTime tolerable = now.minusDays(_toleranceForEndDateInDays);
		if (dateToCheck.isAfter(tolerable))
			return tolerable;
		else
			return dateToCheck;
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		// In Execute this runs after a successful fetch, so the connection and the column types
		// are set by the time they are wrapped here.
		InMemTableOutput imto = new InMemTableOutput("GA", null, _sqliteConnection, _columnDatatypes);
		
		_output.setOutput("InMemTable", imto); // The step has only 1 hard-coded output
		_output.setIHadNoErrors();
		_output.setNextStepCanProceed();
		_output.setWriteMyLksBeforeExit();
		
		// Only rolling fetches store their end date, under the key tryGetLastEndDate reads; the
		// format keeps the time and zone so the next run can compare zones.
		if(_rollingFetch){
			String keyPathLastEndDate = "local/" + _stepJson.getSpecificStepId() + "/" + "lastEndDate";
			_output.setLksStringValue(keyPathLastEndDate, DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));	
		}
		_output.lock(); // Important
		
		// The base SetOutput runs after the lock, once this step has set all of its values.
		super.SetOutput();
	}
	
	/**
	 * Fills the report suite id, user name and secret key from the connection info object; each
	 * must end up non-empty or parsing throws.
	 */
	private class ConnectionInfoJsonParser implements BaseStep.IConnectionInfoJson {
		
		@Override
		public void ParseJson() throws Exception {
			

			// Loaded once and used by both decrypt calls.
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			
			// Get the connection info
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");
			
			// Parse the Omniture report suite
			JsonNode rs = ci.path("reportSuiteID");
			// Checked for text before reading and again for emptiness, since a textual node can
			// hold an empty string.
			Snippets.ThrowIfNotTextualValueNode(rs, "reportSuiteID was not found or it did not contain a textual value!");
			_report_suite_id = rs.asText();
			Snippets.ThrowIfNullOrEmptyString(_report_suite_id, "reportSuiteID is a REQUIRED field!");
			
			// Parse the Omniture userName
			JsonNode un = ci.path("userName.xkcd");
			// Unlike the secret key node, the user name node is not type-checked; only the
			// decrypted result must be non-empty.
			_username = CryptoUtilities.decrypt(un.asText(),cryptoProp); // encrypted		
			Snippets.ThrowIfNullOrEmptyString(_username, "userName.xkcd cannot be null or empty!");

			// Parse the secretKey
			JsonNode sk = ci.path("secretKey.xkcd");
			Snippets.ThrowIfNotTextualValueNode(sk, "secretKey.xkcd is a REQUIRED field!");
			_secret_key = CryptoUtilities.decrypt(sk.asText(),cryptoProp); // encrypted	
			Snippets.ThrowIfNullOrEmptyString(_secret_key, "secretKey.xkcd cannot be null or empty!");
				
		}
	}
	
	/**
	 * Reads the rolling mode, tolerances, dates and report shape from the query info; required
	 * parts throw when missing, while absent optional parts leave their fields at null or at the
	 * defaults.
	 */
	private class QueryInfoJsonParser implements BaseStep.IQueryInfoJson {
		// Outer instance for the data tap's inner description classes
		OmnitureStandardDataTap omstp = new OmnitureStandardDataTap(_appName);
		
		@Override
		public void ParseJson() throws Exception {
			
			// Get the query info
			JsonNode qi = _stepJson.GetQueryInfoAsObject();
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");
			
			// Parse the query info. First check if this is a rolling fetch
			JsonNode rf = qi.path("rollingFetch");
			Snippets.ThrowIfNotBooleanValueNode(rf, "rollingFetch was not found or it did not contain a boolean value!");
			// Required, and read first, because Execute and SetOutput branch on it.
			_rollingFetch = rf.asBoolean();
			
			
			// Check if there is a tolerance for consecutive runs 
			JsonNode tfcr = qi.path("toleranceForConsecutiveRuns");
			// Only a text value replaces the default; a number or any other type is ignored
			// without error.
			if (tfcr.isTextual()) {
				String period = tfcr.asText();
				_toleranceForConsecutiveRuns = DateTimeUtilities.GetPeriodFromString(period);
			}
			JsonNode tfedid = qi.path("toleranceForEndDateInDays");
			// Only a numeric node replaces the default, and asInt truncates, so 1.5 becomes 1.
			if(tfedid.isNumber()) {
				_toleranceForEndDateInDays = tfedid.asInt();
			}
			
			// Get the start date.
			JsonNode sd = qi.path("startDate");
			Snippets.ThrowIfNotTextualValueNode(sd, "startDate was not found or it did not contain a textual value!");
			String sdText = sd.asText();
			// Three forms are accepted. A date or now followed by a zone is parsed with the
			// date-plus-zone pattern. Text wrapped in three @ signs on each side is realized with
			// the queue's additional info and then parsed as a full millisecond timestamp with
			// zone. Anything else throws.
			if (Pattern.matches(REGEX_ABSOLUTE_DATE, sdText) || Pattern.matches(REGEX_NOW, sdText)) {
				_abs_start_date = DateTimeUtilities.GetDateFromString(sdText, new String[]{"yyyy-MM-dd ZZZ"});
			} else if (Pattern.matches("([@]{3}[A-Za-z0-9-_\">,\\\\<=*-/+&|%@() ]+[@]{3})", sdText)) {
				// The realized text must match the millisecond timestamp pattern, not the short
				// date form.
				sdText = _realizeString.newString()
						.putAdditionalInfo(_qState.getAdditionalInfo())
						.setUnrealizedString(sd.asText())
						.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
						.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
				_abs_start_date = DateTimeUtilities.GetDateFromString(sdText, new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
			}
			else
			{
				throw new IllegalArgumentException("startDate has invalid entry: " + sdText);
			}
			
			//Get the end date.
			JsonNode ed = qi.path("endDate");
			Snippets.ThrowIfNotTextualValueNode(ed, "endDate was not found or it did not contain a textual value!");
			String edText = ed.asText();
			// The end date accepts the same three forms as the start date.
			if (Pattern.matches(REGEX_ABSOLUTE_DATE, edText) || Pattern.matches(REGEX_NOW, edText)) {
				_abs_end_date = DateTimeUtilities.GetDateFromString(edText, new String[]{"yyyy-MM-dd ZZZ"});
			} else if(Pattern.matches("([@]{3}[A-Za-z0-9-_\">,\\\\<=*-/+&|%@() ]+[@]{3})", edText)) {
				edText = _realizeString.newString()
						.putAdditionalInfo(_qState.getAdditionalInfo())
						.setUnrealizedString(ed.asText())
						.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
						.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
				_abs_end_date = DateTimeUtilities.GetDateFromString(edText, new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
			}
			else
			{
				throw new IllegalArgumentException("endDate has invalid entry: " + edText);
			}
			
			//granularity
			JsonNode g = qi.path("dateGranularity");
			// A non-text granularity is treated as absent, and null is passed to the tap.
			if(g.isTextual()) {
				_granularity = g.asText();
			}
			else {
				_granularity= null;
			}
			
			//metrics
			JsonNode m = qi.path("metrics");
			// Comma-separated text becomes one metric per piece, split without trimming: a,b gives
			// ids a and b, while a, b gives a and a b with a leading space.
			if(m.isTextual() && !m.asText().isEmpty()) {
				List<String> metrics = Arrays.asList(m.asText().split(","));
				_metrics = new ArrayList<OmnitureStandardDataTap.MetricsDescription>();
				
				for(String metric:metrics){
					OmnitureStandardDataTap.MetricsDescription mDesc = omstp.new MetricsDescription();
					mDesc.setId(metric);
					_metrics.add(mDesc);
				}
			}
			else {
				_metrics=null;
			}
			
			//elements
			JsonNode e = qi.path("elements");
			// Elements must be an array, but an empty array is allowed and leaves _elements null.
			Snippets.ThrowIfNotArrayNode(e, "REQUIRED element elements array not found or was not set as an array");
			
			{
				Iterator<JsonNode> elementsList = e.elements();
				if(elementsList.hasNext()) {
						
					//create a new elements list
					_elements = new ArrayList<OmnitureStandardDataTap.ElementDescription>(); 
					
					//iterate for each element, add to elements list
					while(elementsList.hasNext()){
						OmnitureStandardDataTap.ElementDescription eDesc = omstp.new ElementDescription();
						JsonNode newElement = elementsList.next();
						
						//Elements id
						JsonNode eID = newElement.path("id");
						// id is the only field every element must have.
						Snippets.ThrowIfNotTextualValueNode(eID, "id was not found or it did not contain a textual value!");
						eDesc.setId(eID.asText());
						
						//Elements classification
						JsonNode eCls = newElement.path("classification");
						// When present, classification must be text or parsing throws, so the
						// isTextual test after it always passes.
						if(!eCls.isMissingNode()) {
							Snippets.ThrowIfNotTextualValueNode(eCls, "classification was not found or it did not contain a textual value!");
							if(eCls.isTextual()) {
								eDesc.setClassification(eCls.asText());
							}
						}
						//Element top item
						JsonNode eTop = newElement.path("top");
						if(!eTop.isMissingNode()) {
							// top is used only when it is an integer node; a text or decimal top
							// is skipped without error.
							if(eTop.isInt()) {
								eDesc.setTop(eTop.asInt());
							}
						}

						// Element search item
						if (newElement.has("search")) {
							JsonNode eSearch = newElement.path("search");
							Snippets.ThrowIfMissingNode(eSearch, "type");
							Snippets.ThrowIfMissingNode(eSearch, "keywords");
							
							OmnitureStandardDataTap.ElementSearchDescription eSearchDescription = omstp.new ElementSearchDescription();
							
							JsonNode eSearchType = eSearch.path("type");
							eSearchDescription.setType(eSearchType.asText());
							
							JsonNode eSearchKeyword = eSearch.path("keywords");
							Snippets.ThrowIfNotArrayNode(eSearchKeyword, "REQUIRED element keywords array not found or was not set as an array");
							
							List<String> searchKeywordList = new ArrayList<String>();
							
							Iterator<JsonNode> searchKeywordElements = eSearchKeyword.elements();
							while (searchKeywordElements.hasNext()) {
								// textValue returns null for a non-text entry, so such a keyword
								// enters the list as null.
								String keyword = searchKeywordElements.next().textValue();
								searchKeywordList.add(keyword);
							}
							eSearchDescription.setKeywords(searchKeywordList);
							
							// The element receives the description's built search form rather than
							// the description object.
							eDesc.setSearch(eSearchDescription.getSearchDescription());
						}
						
						//Element selected
						if (newElement.has("selected")) {
							JsonNode eSelected = newElement.path("selected");
							Snippets.ThrowIfNotArrayNode(eSelected, "REQUIRED element selected array not found or was not set as an array");
							
							//create a new selected list
							List<String> selectedList = new ArrayList<String>();
							
							Iterator<JsonNode> selectedElements = eSelected.elements();
							while (selectedElements.hasNext()) {
								String selectedValue = selectedElements.next().textValue();
								selectedList.add(selectedValue);
							}
							eDesc.setSelected(selectedList);
						}
						
						//Element checkpoints
						if (newElement.has("checkpoints")) {
							JsonNode eCheckPoints = newElement.path("checkpoints");
							Snippets.ThrowIfNotArrayNode(eCheckPoints, "REQUIRED element checkpoints array not found or was not set as an array");
							
							//create a new checkpoints list
							List<String> checkPointList = new ArrayList<String>();
							
							Iterator<JsonNode> checkPoints = eCheckPoints.elements();
							while (checkPoints.hasNext()) {
								String checkPointValue = checkPoints.next().textValue();
								checkPointList.add(checkPointValue);
							}
							eDesc.setCheckpoints(checkPointList);
						}
						
						//Element pattern
						if (newElement.has("pattern")) {
							// pattern is an array of arrays; each inner item is read with asText,
							// so numbers become their text form, for example [[1,"x"]] gives
							// [["1","x"]].
							JsonNode ePattern = newElement.path("pattern");
							Snippets.ThrowIfNotArrayNode(ePattern, "REQUIRED element pattern array not found or was not set as an array");
							
							List<List<String>> patternList = new ArrayList<List<String>>();
							Iterator<JsonNode> pattern = ePattern.elements();
							while(pattern.hasNext()) {
								// List of pattern items
								List<String> patternItemList = new ArrayList<String>();
								Iterator<JsonNode> patternItem = pattern.next().elements();
								while(patternItem.hasNext()) {
									String patternItemValue = patternItem.next().asText();
									patternItemList.add(patternItemValue);
								}
								patternList.add(patternItemList);
							}
							eDesc.setPattern(patternList);
						}

						//Add to element list
						_elements.add(eDesc);
					}					
				}
				else {
					_elements =null;
				}
			}
			
			//sortBy
			JsonNode s = qi.path("sortBy");
			// A missing sortBy keeps the field's current value; a present non-text value clears
			// it.
			if(!s.isMissingNode()){
				if(s.isTextual()){
					_sort = s.asText();
				}
				else {
					_sort=null;
				}
			}
			
			//locale
			JsonNode lc = qi.path("locale");
			if(!lc.isMissingNode()) {
				// An empty text locale is treated like a missing one.
				if(lc.isTextual() && !lc.asText().isEmpty()) {
					_locale = lc.asText();
				}
				else {
					_locale = null;
				}
			}
			
			//Segment
			JsonNode seg = qi.path("segment");
			// Each segment entry needs a textual id, and element and classification are copied
			// only when they are text; a scalar segment value yields no entries and leaves
			// _segments null.
			if(!seg.isMissingNode()) {
				Iterator<JsonNode> segmentsList = seg.elements();
				if(segmentsList.hasNext()) {
					//create a new segment list
					_segments = new ArrayList<OmnitureStandardDataTap.SegmentDescription>();
					
					//iterate for each segment, add to segment list
					while(segmentsList.hasNext()){
						OmnitureStandardDataTap.SegmentDescription segDesc = omstp.new SegmentDescription();
						JsonNode newSegment = segmentsList.next();
						
						//Segment id
						JsonNode segID = newSegment.path("id");
						Snippets.ThrowIfNotTextualValueNode(segID, "id was not found or it did not contain a textual value!");
						segDesc.setId(segID.asText());
						
						//Segment element
						JsonNode segEle = newSegment.path("element");
						if(segEle.isTextual()){
							segDesc.setElement(segEle.asText());
						}
						
						//Segment classification
						JsonNode segCls = newSegment.path("classification");
						if(segCls.isTextual()){
							segDesc.setClassification(segCls.asText());
						}

						// Segment search item
						if (newSegment.has("search")) {
							JsonNode segSearch = newSegment.path("search");
							Snippets.ThrowIfMissingNode(segSearch, "type");
							Snippets.ThrowIfMissingNode(segSearch, "keywords");
							
							OmnitureStandardDataTap.SegmentSearchDescription segSearchDescription = omstp.new SegmentSearchDescription();
							
							JsonNode segSearchType = segSearch.path("type");
							segSearchDescription.setType(segSearchType.asText());
							
							JsonNode eSearchKeyword = segSearch.path("keywords");
							Snippets.ThrowIfNotArrayNode(eSearchKeyword, "REQUIRED element keywords array not found or was not set as an array");
							
							List<String> searchKeywordList = new ArrayList<String>();
							
							Iterator<JsonNode> searchKeywordSegment = eSearchKeyword.elements();
							while (searchKeywordSegment.hasNext()) {
								String keyword = searchKeywordSegment.next().textValue();
								searchKeywordList.add(keyword);
							}
							segSearchDescription.setKeywords(searchKeywordList);
							
							// As with elements, the segment receives the built search form.
							segDesc.setSearch(segSearchDescription.getSegmentSearchDescription());
						}
						
						//Add to segment list
						_segments.add(segDesc);
					}
				}
				else {
					_segments = null;
				}
			}
			
		}
	}

	/**
	 * Empty, so the calls from Execute and both exit paths do nothing; commit, abort and rollback
	 * are empty as well, and isTransactional reports false.
	 */
	@Override
	protected void setTransaction() {
	}

	@Override
	public void commit() throws Exception {
	}

	@Override
	public void abort() throws Exception {
	}

	@Override
	public void rollback() {
	}

	@Override
	public boolean isTransactional() {
		return false;
	}

}
