/*
 * Fetches an AdSense report into an in-memory table as one pipeline step and publishes that table
 * as the step's output. Execute first runs the two inner parsers, which fill the connection fields
 * (decrypting the credentials) and the query fields from the step JSON; every later method reads
 * those shared fields. With rollingFetch on, the start date moves to the day after the end date
 * saved by the previous run, and the end date is clamped to now minus a tolerance in days. A run
 * is skipped when the clamped now has not yet passed the saved end plus a tolerance period. The
 * fetch is retried once on a server 500, and on success SetOutput saves the clamped end date in
 * the step's local LKS state so the next rolling run can continue from it.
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

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.AdsenseDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/**
 * Fields are written with no locking in a fixed order: initialize fills them, Execute may then
 * adjust the start and end dates, and SetOutput reads the final end date.
 */
public class AdsenseFetchStep extends BaseStep
{
	private static final String CLASS_NAME = AdsenseFetchStep.class.getSimpleName();
	
	/**
	 * Default minimum gap, parsed from "1h", between the previous run's saved end date and the
	 * clamped current time; a textual toleranceForConsecutiveRuns in the query info replaces it.
	 */
	private static final Period DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS = DateTimeUtilities.GetPeriodFromString("1h");
	/**
	 * Default number of days subtracted from now to get the latest end date a query may use; a
	 * numeric toleranceForEndDateInDays replaces it.
	 */
	private static final int DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS = 1;
	/**
	 * Counts attempts, not retries: with 2, one failed attempt on a server 500 is followed by
	 * exactly one more.
	 */
	private static final int MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH = 2;
	private static final int DELAY_BEFORE_RETRY_IN_SECONDS = 1;
	/**
	 * A four-digit year, month and day, whitespace, then a zone ID made of letters, slashes,
	 * underscores or hyphens; such text is parsed with the yyyy-MM-dd ZZZ pattern.
	 */
	private static final String REGEX_ABSOLUTE_DATE = "[0-9]{4}-[0-9]{2}-[0-9]{2}[\\s][a-zA-Z\\/\\_\\-]+";
	/**
	 * The word now, whitespace and a zone ID; treated as an absolute date just like
	 * REGEX_ABSOLUTE_DATE.
	 */
	private static final String REGEX_NOW = "now[\\s][a-zA-Z\\/\\_\\-]+";
	/**
	 * Relative forms passed to the data tap unchanged, such as today, today-7d, startOfMonth-2m or
	 * latest; Pattern.matches needs the whole text to match, so today-7 without the d is rejected.
	 */
	private static final String REGEX_RELATIVE_DATE = "today|today-[0-9]+(d)|startOfMonth|startOfMonth-[0-9]+[dm]|startOfYear|latest|latest-[0-9]{2}-[0-9]{2}|latest-latest-[0-9]{2}";
	
	// connection info
	private String _publisher_id;
	/**
	 * All four credentials are decrypted from connection info and must be non-empty after
	 * decryption.
	 */
	private String _refreshToken;
	private String _accessToken;
	private String _clientId;
	private String _clientSecret;

	// query info
	private Period _toleranceForConsecutiveRuns;
	private int _toleranceForEndDateInDays;
	private List<String> _metrics;
	private List<String> _dimensions;
    /**
     * Each date is held either as an absolute DateTime or as a relative string; the parser sets
     * one of each pair and nulls the other.
     */
    private DateTime _abs_start_date;
    private String _relative_start_date;
    private DateTime _abs_end_date;
    private String _relative_end_date;
    private List<String> _filter;
	private List<String> _sort;
	/**
	 * Reset to 50000 by the parser whenever maxResults is absent or not a number.
	 */
	private int _max_results = 50000;
	private String _currency_type;
	private String _locale;
	private boolean _use_timezone_reporting;

	/**
	 * Stays -1 unless connection info holds a number; Execute passes it to the tap only when
	 * positive, so 0 or a negative value is never sent.
	 */
	private int _timeoutMilliseconds = -1;
	/**
	 * Set only by a successful fetch and read by SetOutput together with _columnDatatypes.
	 */
	private Connection _sqliteConnection;
	private HashMap<String, String> _columnDatatypes;
	private boolean _rollingFetch;
	// counts attempts for data fetch
	private int _numberOfTriesForDataFetch = 0;
	/**
	 * Sets only the two tolerance defaults; every other field is filled later by initialize, which
	 * Execute calls first.
	 */
	public AdsenseFetchStep(final StepJson stepJson, final BasicQueueState qState, final String appName)
		throws Exception
	{
		super(stepJson, qState, appName);
		this._t = new Tracer(_appName, CLASS_NAME, _taskId);
		
		_toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
		_toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
	}

	/**
	 * Connection info is parsed before query info; either parser throws on a missing or invalid
	 * required field, and Execute's catch turns that into a premature exit with errors.
	 */
	@Override
	protected void initialize() throws Exception
	{
		// parse json
		IConnectionInfoJson cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		IQueryInfoJson qijp = new QueryInfoJsonParser();
		qijp.ParseJson();
	}

	@Override
	public void Execute() throws Exception
	{
		final String my_name = "Execute";
		
		// Created outside the try so the catch below can report the failure through it.
		final Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		
		try
		{
			// initialize data members
			initialize();
			
			// Entry is recorded only after initialize succeeds; a parse failure goes straight to
			// the catch.
			bc.stepEnter(_instanceId, _stepJson);
			
			String finalStartDate = null;
			String finalEndDate = null;

			if (_rollingFetch) 
			{
				// On the first run, or when no end date was saved, the configured start date is
				// used as is.
				if (!_qState.IsFirstTime())
				{
					final DateTime lastEndDate = tryGetLastEndDate();
                    
					if (lastEndDate != null)
					{
						// Compares the zone of the saved end date with that of the configured end
						// date, before the end date is clamped.
						if (! Snippets.IsSameTimezone(lastEndDate, _abs_end_date, _t, "Specified timezone DOES NOT match the previous run's timezone!"))
						{
							this.PrematureExitWithErrors();
							bc.stepPrematureExitWithError(_instanceId, _stepJson);
							return;
						}
						
						// With the defaults, effectiveNow is now minus 1 day and tolerable is the
						// last end plus 1 hour. Say the previous run at 09:00 stored an end of
						// 09:00 the day before. A rerun at 09:30 compares 09:30 against 10:00 and
						// stops, and so does one at 10:30 that day, whose window would start after
						// its end. A rerun the next day proceeds.
						if (this.CurrentRunIsTooSoon(lastEndDate))
						{
							_t.warn(my_name, "This run is too soon!", _instanceId);
							this.PrematureExitWithoutErrors();
							bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
							return;
						}
						
						// plusDays keeps the time and zone, but only the yyyy-MM-dd part is sent,
						// so the window starts on the calendar day after the saved end and that
						// day is not requested again.
						_abs_start_date = lastEndDate.plusDays(1);
					}
				}
				
				// Clamping runs on every rolling run, including the first; the zone is kept
				// because now is requested with the end date's own zone ID.
				this.SetEffectiveEndDate();
				
				// The start date may come from the config or from the saved end date, so its zone
				// is checked again against the clamped end.
				if (! Snippets.IsSameTimezone(_abs_start_date, _abs_end_date, _t, "Start and end dates DO NOT have the same timezone!"))
				{
					this.PrematureExitWithErrors();
					bc.stepPrematureExitWithError(_instanceId, _stepJson);
					return;
				}
			}
			
			// Absolute dates are reduced to yyyy-MM-dd, dropping time and zone; a relative string,
			// when set, replaces the formatted value, though the parser never sets both forms of
			// one date.
			if (_abs_start_date != null)
				finalStartDate = DateTimeUtilities.GetStringFromDate(_abs_start_date, "yyyy-MM-dd");
			
			if (_abs_end_date != null)
				finalEndDate = DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd");

			if (_relative_start_date != null)
				finalStartDate = _relative_start_date;
			
			if (_relative_end_date != null)
				finalEndDate = _relative_end_date;
			
			TraceParameters(my_name, finalStartDate, finalEndDate); 
			
			// Optional settings that are null or unset are not passed to the tap at all.
			AdsenseDataTap asdt = new AdsenseDataTap(_appName);
			
			asdt.newQuery();
			asdt.setConnectionInfo(_publisher_id, _clientId, _clientSecret, _accessToken, _refreshToken );
			
			asdt.startAt(finalStartDate)
	   		 	.endAt(finalEndDate)
	   		 	.setApplicationName(_appName)
	   		 	.setMaxResults(_max_results)
	   		 	.SetTimezoneReporting(_use_timezone_reporting);

			if (_timeoutMilliseconds > 0)
			{
				asdt.setTimeOut(_timeoutMilliseconds);
			}
			
			if(_metrics != null)
			{
				asdt.setMetrics(_metrics);
			}

			if(_dimensions != null)
			{
				asdt.setDimensions(_dimensions);
			}
			
			if(_sort != null)
			{
				asdt.setSort( _sort );
			}
			
			if(_filter != null)
			{
				asdt.setFilters(_filter);
			}
			
			if(_currency_type != null)
			{
				asdt.setCurrency(_currency_type);
			}
			
			if(_locale != null)
			{
				asdt.setLocale(_locale);
			}

			// Example: a 500 on attempt 1 gives 1 < 2, so it waits one second and tries again; a
			// 500 on attempt 2 gives 2 < 2, false, and is rethrown to the outer catch. Any other
			// error is rethrown at once.
			boolean done = false;
			while(!done){
				_numberOfTriesForDataFetch++;
				_t.info(my_name, "ATTEMPT : "+_numberOfTriesForDataFetch+"====>Trying to fetch Adsense data", _instanceId);
				try{
					_sqliteConnection = asdt.execute().toInMemTable();
					// The row count is recorded before done is set, so it is written only after a
					// successful fetch.
					_output.setFinalState("FetchedRowsCount", asdt.getFetchedRowsCount());
					done = true;
				}
				catch(Exception e){
					if(!(isServerInternalError(e) && canRetryExecution())){
						throw e;
					}
					_t.info(my_name, "ATTEMPT : "+_numberOfTriesForDataFetch+"====>FAILED: the Adsense data fetch", _instanceId);
					_t.warn(my_name, e, _instanceId);
					Thread.sleep(DELAY_BEFORE_RETRY_IN_SECONDS *1000);
				}
			}
			// Read after the loop because SetOutput needs the column types together with the
			// connection.
			_columnDatatypes = asdt.getColumnDatatypes();

			_t.info(my_name, "Fetched Adsense data to in-memory database...", _instanceId);

			// SetOutput must follow the fetch: it saves the clamped end date that the next rolling
			// run reads through tryGetLastEndDate.
			SetOutput();
			_t.info(my_name, "Setting the step output in queue state...", _instanceId);
			
			setTransaction();
			_t.info(my_name, "Setting transaction in queue state...", _instanceId);

			bc.stepExit(_instanceId, _stepJson);
		}
		catch(final Exception e)
		{
			// Any exception, whether a parse error or a rethrown fetch error, ends the step with
			// errors; it is logged and not propagated to the caller.
			_t.error(my_name, e, _instanceId);
			this.PrematureExitWithErrors();			
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}

	/**
	 * Reads the attempt count after it was already incremented for the failed attempt.
	 */
	private boolean canRetryExecution() 
	{
		return _numberOfTriesForDataFetch < MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH;
	}

	/**
	 * Searches the whole printed stack trace, including any Caused by sections, so a 500 wrapped
	 * inside another exception also counts; only the exact phrase matches.
	 */
	boolean isServerInternalError(Exception e) 
	{
		String errorMessage = ExceptionUtils.getStackTrace(e);
		if(errorMessage.contains("500 Internal Server Error"))
			return true;
		return false;
	}
	
	/**
	 * Credentials are never logged here, only a note that the refresh token is used.
	 */
	private void TraceParameters(
			String methodName, 
			String finalStartDate, 
			String finalEndDate)
	{
		_t.debug(methodName, ".....................................................................", _instanceId);
		_t.debug(methodName, "specific-wf-id=" + this._qState.GetQueueJson().getGroupId(), _instanceId);
		_t.debug(methodName, "specific-q-id=" + this._qState.GetQueueJson().getJobId(), _instanceId);
		_t.debug(methodName, "specific-step-id=" + this._stepJson.getSpecificStepId(), _instanceId);
		_t.debug(methodName, "TOLERANCE_FOR_CONSECUTIVE_RUNS=" + DateTimeUtilities.GetStringFromPeriod(_toleranceForConsecutiveRuns), _instanceId);
		_t.debug(methodName, "TOLERANCE_FOR_END_DATE_IN_DAYS=" + _toleranceForEndDateInDays, _instanceId);
		_t.debug(methodName, "profile_id=" + _publisher_id, _instanceId);

		_t.debug(methodName, "Using refresh token for this fetch...", _instanceId);

		_t.debug(methodName, "start_date=" + finalStartDate, _instanceId);
		_t.debug(methodName, "end_date=" + finalEndDate, _instanceId);
		_t.debug(methodName, "metrics=" + _metrics, _instanceId);
		_t.debug(methodName, "dimensions=" + _dimensions, _instanceId);
		_t.debug(methodName, "appName=" + _appName, _instanceId);
		_t.debug(methodName, "sort=" + _sort, _instanceId);
		_t.debug(methodName, "filter=" + _filter, _instanceId);
		_t.debug(methodName, "max_results=" + _max_results, _instanceId);
		_t.debug(methodName, "locale=" + _locale, _instanceId);
		_t.debug(methodName, "use_timezone_reporting=" + _use_timezone_reporting);
		_t.debug(methodName, "currency_type=" + _currency_type, _instanceId);
		_t.debug(methodName, ".....................................................................");
	}

	/**
	 * Calls super.SetOutput rather than the override, so no table output is set and no new
	 * lastEndDate is saved; the next rolling run resumes from the same saved end date.
	 */
	@Override
	protected void PrematureExitWithErrors() 
		throws IllegalArgumentException, ParseException
	{
		final String my_name = "PrematureExitWithErrors";
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}

	/**
	 * Also bypasses the SetOutput override, so a run skipped as too soon leaves the saved end date
	 * unchanged.
	 */
	@Override
	protected void PrematureExitWithoutErrors()
		throws IllegalArgumentException, ParseException
	{
		final String my_name = "PrematureExitWithoutErrors";

		super.PrematureExitWithoutErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}

	/**
	 * Returns null when the previous LKS has no lastEndDate for this step, which Execute treats
	 * like a first run; other IllegalArgumentExceptions propagate.
	 */
	private DateTime tryGetLastEndDate() throws IllegalArgumentException, ParseException
	{
		final String my_name = "tryGetLastEndDate";
		final LksDataJson previousLks = this._qState.GetPreviousLks();
		
		String strLastEndDate = null;
		try
		{
			strLastEndDate = previousLks.GetLocalStringValue(this._stepJson.getSpecificStepId(), "lastEndDate");
		}
		catch (IllegalArgumentException ex)
		{
			if (ex.getMessage().contains("not found"))
			{
				// NOTE: assume it is THE FIRST RUN FOREVER ;-)
				return null;
			}

			throw ex;
		}
		
		// This format must stay identical to the one SetOutput writes, or the saved value cannot
		// be parsed back.
		final DateTime lastEndDate = DateTimeUtilities.GetDateFromString(strLastEndDate, new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ" });
		
		_t.info(my_name, "Previous last date was: "
				+ DateTimeUtilities.GetStringFromDate(lastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		
		return lastEndDate;
	}

	/**
	 * effectiveNow is now clamped by the same end-date tolerance as the query, so the check
	 * compares the end the current run would use against the saved end plus the tolerance period.
	 */
	private boolean CurrentRunIsTooSoon(final DateTime lastEndDate)
		throws IllegalArgumentException, ParseException
	{
		final String my_name = "CurrentRunIsTooSoon";
		
		final DateTime tolerable = lastEndDate.plus(_toleranceForConsecutiveRuns);
		// Now is taken in the zone of the saved end date, so both sides of the comparison share a
		// zone.
		final DateTime now = DateTimeUtilities.GetNowAsDateTime(tolerable.getZone().getID());
		final DateTime effectiveNow = GetEffectiveEndDate(now); // NOTE: adjust to tolerance
		
		_t.info(my_name, "'effectiveNow'=" + DateTimeUtilities.GetStringFromDate(effectiveNow, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ") + " 'tolerable'=" + DateTimeUtilities.GetStringFromDate(tolerable, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		
		// The next window starts on the day after the last end, so a run before that day is too soon too.
		return effectiveNow.isBefore(tolerable) || effectiveNow.isBefore(lastEndDate.plusDays(1).withTimeAtStartOfDay());
	}

	/**
	 * Overwrites _abs_end_date in place; SetOutput later saves this clamped value, not the
	 * configured one.
	 */
	private void SetEffectiveEndDate() throws IllegalArgumentException, ParseException
	{
		final String my_name = "SetEffectiveEndDate";
			
		_abs_end_date = GetEffectiveEndDate(_abs_end_date);

		_t.info(my_name, "Set Effective End Date = " + DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
	}

	/**
	 * Returns the earlier of the given date and now minus _toleranceForEndDateInDays, in the given
	 * date's zone. Example with a tolerance of 1 at 10:00: an end date of tomorrow becomes
	 * yesterday at 10:00, while an end date of last week is kept.
	 */
	private DateTime GetEffectiveEndDate(final DateTime dateToCheck)
		throws IllegalArgumentException, ParseException
	{
		final DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());
		final DateTime tolerable = now.minusDays(_toleranceForEndDateInDays);

		// isAfter is strict, so a date exactly equal to tolerable is returned unchanged.
		if (dateToCheck.isAfter(tolerable))
		{
			return tolerable;
		}
		else
		{
			return dateToCheck;
		}
	}

	/**
	 * Builds the success output: the in-memory table with its column types, plus the flags for no
	 * errors, next step may proceed and writing LKS before exit.
	 */
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException
	{
		// output finalization
		InMemTableOutput imto = new InMemTableOutput("GA", null, _sqliteConnection,_columnDatatypes);

		this._output
			.setOutput("InMemTable", imto)
			.setIHadNoErrors()
			.setNextStepCanProceed()
			.setWriteMyLksBeforeExit();
		
		// The key path local/<step id>/lastEndDate is the one tryGetLastEndDate reads with
		// GetLocalStringValue on the next run.
		if(_rollingFetch)
		{
			String keyPathLastEndDate = "local/" 
					+ _stepJson.getSpecificStepId() + "/" + "lastEndDate";
			
			this._output.setLksStringValue(keyPathLastEndDate
					, DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));
		}
		
		// All output values must be set before lock; super.SetOutput runs last.
		this._output.lock();
		
		super.SetOutput();
	}

	/**
	 * Reads connection info from the step JSON into the outer step's fields.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson
	{
		@Override
		public void ParseJson() throws Exception
		{
			JsonNode ci = AdsenseFetchStep.this._stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
	
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");
	 	
			JsonNode pi = ci.path("publisherID");
			Snippets.ThrowIfNotTextualValueNode(pi, "publisherID was not found or it did not contain a textual value!");
			_publisher_id = pi.asText();
			Snippets.ThrowIfNullOrEmptyString(_publisher_id, "publisherID is a REQUIRED field!");

			// path treats refreshToken.xkcd as one field name containing a dot, not as a nested
			// path; this field's only check is the non-empty test after decryption.
			JsonNode rt = ci.path("refreshToken.xkcd");
			_refreshToken = CryptoUtilities.decrypt(rt.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_refreshToken, "refreshToken.xkcd cannot be null or empty!");
	 		
	 		JsonNode at = ci.path("accessToken.xkcd");
	 		Snippets.ThrowIfNotTextualValueNode(at, "accessToken.xkcd is a REQUIRED field!");
	 		_accessToken = CryptoUtilities.decrypt(at.asText(), cryptoProp);
	 		Snippets.ThrowIfNullOrEmptyString(_accessToken, "accessToken.xkcd cannot be null or empty!");
	 		
	 		JsonNode cid = ci.path("clientId.xkcd");
	 		Snippets.ThrowIfNotTextualValueNode(cid, "clientId.xkcd is a REQUIRED field!");
	 		_clientId = CryptoUtilities.decrypt(cid.asText(), cryptoProp);
	 		Snippets.ThrowIfNullOrEmptyString(_clientId, "clientId.xkcd cannot be null or empty!");
	 		
	 		JsonNode cs = ci.path("clientSecret.xkcd");
	 		Snippets.ThrowIfNotTextualValueNode(cs, "clientSecret.xkcd is a REQUIRED field!");
	 		_clientSecret = CryptoUtilities.decrypt(cs.asText(), cryptoProp);
	 		Snippets.ThrowIfNullOrEmptyString(_clientSecret, "clientSecret.xkcd cannot be null or empty!");
			
			// A timeout given as a string is ignored and leaves -1.
			final JsonNode timeout = ci.path("timeoutMilliseconds");
			if (timeout.isNumber())
			{
				_timeoutMilliseconds = timeout.asInt();
			}
			else
			{
				_timeoutMilliseconds = -1;
			}
		}	
	}
	
	/**
	 * Apart from the two tolerances, each optional field is reset when absent, so values never
	 * carry over from an earlier initialize on the same instance.
	 */
	private class QueryInfoJsonParser implements IQueryInfoJson 
	{
		@Override
		public void ParseJson() throws Exception
		{
			JsonNode qi = AdsenseFetchStep.this._stepJson.GetQueryInfoAsObject();
			
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");
			
			final JsonNode rf = qi.path("rollingFetch");
			Snippets.ThrowIfNotBooleanValueNode(rf, "rollingFetch was not found or it did not contain a boolean value!");
			_rollingFetch = rf.asBoolean();
		
			// When absent or not a string, the tolerance keeps the value the field already holds,
			// at first the constructor default.
			final JsonNode tfcr = qi.path("toleranceForConsecutiveRuns");
			if (tfcr.isTextual())
			{
				String period = tfcr.asText();
				_toleranceForConsecutiveRuns = DateTimeUtilities.GetPeriodFromString(period);
			}
			
			final JsonNode tfedid = qi.path("toleranceForEndDateInDays");
			if (tfedid.isNumber())
			{
				_toleranceForEndDateInDays = tfedid.asInt();
			}
			
			final JsonNode sd = qi.path("startDate");
			Snippets.ThrowIfNotTextualValueNode(sd, "startDate was not found or it did not contain a textual value!");
			
			// The raw text is first expanded by the expression engine with the queue state and its
			// additional info, so the realized string, not the JSON text, is matched against the
			// patterns.
			String sdText = AdsenseFetchStep.this._realizeString.newString()
					.putState("queueState", AdsenseFetchStep.this._qState)
					.putAdditionalInfo(AdsenseFetchStep.this._qState.getAdditionalInfo())
					.setUnrealizedString(sd.asText())
					.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
					.realize()
					.getRealizedString();
			
			// An empty start date fails here, but an empty end date passes the null check below
			// and is rejected later as an invalid entry because no pattern matches "".
			Snippets.ThrowIfNullOrEmptyString(sdText, "'start date' was not found!");
			
			// Absolute and now forms are tested before the relative ones; the patterns do not
			// overlap, so the order does not change the result.
			if (
					(Pattern.matches(REGEX_ABSOLUTE_DATE, sdText)) ||
					(Pattern.matches(REGEX_NOW, sdText))
					)
			{
				_abs_start_date = DateTimeUtilities.GetDateFromString(sdText, new String[] { "yyyy-MM-dd ZZZ" });
				_relative_start_date = null;
			}
			else if (Pattern.matches(REGEX_RELATIVE_DATE, sdText))
			{
				_abs_start_date = null;
				_relative_start_date = sdText;
			}
			else
			{
				throw new IllegalArgumentException("startDate has invalid entry: " + sdText);
			}

			final JsonNode ed = qi.path("endDate");
			Snippets.ThrowIfNotTextualValueNode(ed, "endDate was not found or it did not contain a textual value!");
			
			String edText = AdsenseFetchStep.this._realizeString.newString()
					.putState("queueState", AdsenseFetchStep.this._qState)
					.putAdditionalInfo(AdsenseFetchStep.this._qState.getAdditionalInfo())
					.setUnrealizedString(ed.asText())
					.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
					.realize()
					.getRealizedString();
					
			Snippets.ThrowIfNull(edText, "'end date' was not found!");
			
			if (
					(Pattern.matches(REGEX_ABSOLUTE_DATE, edText)) ||
					(Pattern.matches(REGEX_NOW, edText))
					)
			{
				_abs_end_date = DateTimeUtilities.GetDateFromString(edText, new String[] { "yyyy-MM-dd ZZZ" });
				_relative_end_date = null;
			}
			else if (Pattern.matches(REGEX_RELATIVE_DATE, edText))
			{
				_abs_end_date = null;
				_relative_end_date = edText;
			}
			else
			{
				throw new IllegalArgumentException("endDate has invalid entry: " + edText);
			}

			// Rolling mode needs both dates absolute, because Execute compares, clamps and formats
			// them as DateTime values.
			if (_rollingFetch)
			{
				if (
						(_relative_start_date != null) 
						||
						(_relative_end_date != null)
					)
				{
					throw new IllegalArgumentException("Cannot use relative dates with 'rollingFetch'!");
				}
			}
			
			// Comma lists are split without trimming, so a space after a comma stays part of the
			// next name; Arrays.asList gives a fixed-size list.
			final JsonNode m = qi.path("metrics");
			if(m.isTextual() && !m.asText().isEmpty())
				_metrics = Arrays.asList(m.asText().split(","));
			else
				_metrics = null;
			
			final JsonNode d = qi.path("dimensions");
			if(d.isTextual() && !d.asText().isEmpty())
				_dimensions = Arrays.asList(d.asText().split(","));
			else
				_dimensions = null;

			final JsonNode f = qi.path("filters");
			// Filters must be a JSON array; each element's text is taken, and a plain string here
			// leaves _filter null.
			if(f.isArray())
			{
				_filter = new ArrayList<String>();
				Iterator<JsonNode> elements = f.elements();
				while(elements.hasNext())
				{
						String element = elements.next().asText();
						_filter.add(element);
				}
			}
			else
			{
				_filter = null;
			}

			final JsonNode s = qi.path("sort");
			
			if(s.isTextual() && !s.asText().isEmpty())
				_sort = Arrays.asList(s.asText().split(","));
			else
				_sort = null;
			
			final JsonNode mr = qi.path("maxResults");
			if(mr.isNumber())
				_max_results = mr.asInt();
			else
				_max_results = 50000;

			final JsonNode tz = qi.path("useTimezoneReporting");
			if(tz.isBoolean())
				_use_timezone_reporting = tz.asBoolean();
			else
				_use_timezone_reporting = false;

			final JsonNode lc = qi.path("locale");
			if(lc.isTextual() && !lc.asText().isEmpty())
				_locale = lc.asText();
			else
				_locale = null;
			
			final JsonNode ct = qi.path("currencyType");
			if(ct.isTextual() && !ct.asText().isEmpty())
				_currency_type = ct.asText();
			else
				_currency_type = null;

		}
	}

	/**
	 * Has no body, so the calls from Execute and from both premature-exit methods do nothing.
	 */
	@Override
	public void setTransaction() 
	{
		
	}

	@Override
	public void commit() {
	}

	@Override
	public void abort() {
	}

	/**
	 * Unlike commit and abort, which do nothing, rollback throws NotImplementedException.
	 */
	@Override
	public void rollback() {
		throw new NotImplementedException();
		
	}

	/**
	 * Reports the step as not transactional.
	 */
	@Override
	public boolean isTransactional() {
		return false;
	}
}
