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

import tenx.common.plumblets.AdExchangeSellerDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class AdExchangeSellerFetchStep extends BaseStep
{
	private final static String CLASS_NAME = "AdExchangeSellerFetchStep";
	private final static Period DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS = DateTimeUtilities.GetPeriodFromString("1h");
	private final static int DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS = 1;
	private static final int MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH = 2;
	private static final int DELAY_BEFORE_RETRY_IN_SECONDS = 1;
	/**
	 * Pattern.matches requires a whole-string match. This accepts a yyyy-MM-dd date, one
	 * whitespace character and a zone id made of letters, '/', '_' or '-'.
	 */
	private static final String REGEX_ABSOLUTE_DATE = "[0-9]{4}-[0-9]{2}-[0-9]{2}[\\s][a-zA-Z\\/\\_\\-]+";
	private static final String REGEX_NOW = "now[\\s][a-zA-Z\\/\\_\\-]+";	  // now Etc/GMT
	/**
	 * Relative forms are passed to the tap unchanged as start or end strings.
	 */
	private static final String REGEX_RELATIVE_DATE = "today|today-[0-9]+(d)|startOfMonth|startOfMonth-[0-9]+[dm]|startOfYear|latest|latest-[0-9]{2}-[0-9]{2}|latest-latest-[0-9]{2}";

	// input qInfo fields - connection info
	private String _publisher_id;
	private String _refreshToken;
	private String _accessToken;
	private String _clientId;
	private String _clientSecret;
	private Period _toleranceForConsecutiveRuns; //default is 1 hour if not passed
	private int _toleranceForEndDateInDays; //default is 1 day if not passed
	
	// input qInfo fields - query info
	private List<String> _metrics;
	private List<String> _dimensions;
	private DateTime  _abs_start_date;  // absolute date
	private String _relative_start_date; // or relative date
	private DateTime  _abs_end_date;  // absolute date
	private String _relative_end_date; // or relative date
    private List<String> _filter;
    private List<String> _sort;
    private int _max_results = 50000;
    private String _locale;
    private int _timeoutMilliseconds = -1;
	
	// output results
	private Connection _sqliteConnection;
	
	// output columns datatype
	private HashMap<String, String> _columnDatatypes;
	
	private boolean _rollingFetch;
	
	private int _numberOfTriesForDataFetch = 0;
	
	/**
	 * Constructor
	 * @param stepJson
	 * @param qState
	 * @param appName
	 * @throws Exception 
	 */
	public AdExchangeSellerFetchStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception
	{
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		// These defaults are set before initialize(). The query info parser overrides them only
		// when the json gives a textual period or a numeric day count.
		_toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
		_toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
	}
	
	@Override
	protected void initialize() throws Exception 
	{
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		QueryInfoJsonParser qijp = new QueryInfoJsonParser();
		qijp.ParseJson();
	}

	@Override
	public void Execute() throws Exception
	{
		final String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		
		try
		{

			// Initialize
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			
			String finalStartDate = null;
			String finalEndDate = null;
			// Rolling fetch is rejected with relative dates during parsing, so both absolute dates
			// are non-null inside this block.
			if(_rollingFetch)
			{
				if(!_qState.IsFirstTime())
				{
					// Try to get the 'lastEndDate' from the local Last Known State
					DateTime lastEndDate = tryGetLastEndDate();
					
					// If not first time, and the LastEndDate was found then override the start date to be the day after that last date & determine
					// if the current run should be skipped if it is already after the lastEndDate by 'TOLERANCE_FOR_CONSECUTIVE_RUNS'
					if(lastEndDate != null)
					{
						//verify if timezone for dates are the same
						if(!Snippets.IsSameTimezone(lastEndDate, _abs_end_date, _t, "Specified timezone DOES NOT match the previous run's timezone!"))
						{
							PrematureExitWithErrors();
							bc.stepPrematureExitWithError(_instanceId, _stepJson);
							return;
						}
										
						// If the 'current run' time is still within the 'expected run' time, then bail-out for now
						// so as to not start a potentially unnecessary query that is likely to already have been
						// completed by a previous query.
						// NOTE: Starting from current time as reference, subtract the end date tolerance to compute the potential last-completed-day,
						//       then compare its time to that of the 'lastEndDate'
						if(CurrentRunIsTooSoon(lastEndDate))
						{		
							_t.warn(my_name, "This run is too soon!", _instanceId);
							PrematureExitWithoutErrors();
							bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
							return;
						}
						
						// Start from the day after the last end date
						_abs_start_date = lastEndDate.plusDays(1);
					}
				}
				// Get the final end date correctly now applying the
				// 'TOLERANCE_FOR_END_DATE_IN_DAYS'
				SetEffectiveEndDate();
				//verify if timezone for dates are still the same
				if(!Snippets.IsSameTimezone(_abs_start_date, _abs_end_date, _t, "Start and end dates DO NOT have the same timezone!"))
				{
					PrematureExitWithErrors();
					bc.stepPrematureExitWithError(_instanceId, _stepJson);
					return;
				}
			}
			
			// Set the final start and end date
			if(_abs_start_date != null)
			{
				finalStartDate = DateTimeUtilities.GetStringFromDate(_abs_start_date, "yyyy-MM-dd");
			}
			if(_abs_end_date != null)
			{
				finalEndDate = DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd");
			}
			// The parser sets only one of absolute or relative for each side. The relative value,
			// when present, therefore replaces nothing that was set.
			if(_relative_start_date != null)
			{
				finalStartDate = _relative_start_date;
			}
			if(_relative_end_date != null)
			{
				finalEndDate = _relative_end_date;
			}
			
			// Display parameters for debugging
			TraceParameters(my_name, finalStartDate, finalEndDate);
						
			//create new AdExchangeSellerDataTap 
			AdExchangeSellerDataTap adexdt = new AdExchangeSellerDataTap(_appName);
			adexdt.newQuery();
			// set Connection Info 
			adexdt.setConnectionInfo(_publisher_id, _clientId, _clientSecret, _accessToken, _refreshToken);
			// set Query Info
			adexdt.startAt(finalStartDate)
				  .endAt(finalEndDate)
				  .setApplicationName(_appName)
				  .setMaxResults(_max_results);
			// A timeout of -1 (missing or non-numeric in the json) or 0 leaves the tap's own
			// timeout in place.
			if(_timeoutMilliseconds > 0)
			{
				adexdt.setTimeOut(_timeoutMilliseconds);
			}
			
			if(_metrics != null)
			{
				adexdt.setMetrics(_metrics);
			}
			if(_dimensions != null)
			{
				adexdt.setDimensions(_dimensions);
			}
			if(_sort != null)
			{
				adexdt.setSort(_sort);
			}
			if(_filter != null)
			{
				adexdt.setFilters(_filter);
			}
			if(_locale != null)
			{
				adexdt.setLocale(_locale);
			}
			
			boolean done = false;
			while(!done)
			{
				// The counter is incremented before the attempt, so canRetryExecution sees 1 after
				// the first failure and 2 after the second.
				_numberOfTriesForDataFetch++;
				_t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>Trying to fetch AdExchangeSeller data", _instanceId);
				try
				{
					//fetch data
					_sqliteConnection = adexdt.execute().toInMemTable();
					done = true;
				}
				catch(Exception e)
				{
					// Only failures whose full stack trace text contains "500 Internal Server
					// Error" are retried. With MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH = 2 this gives
					// at most one retry, one second after the first failure. Any other exception,
					// or a second 500, is rethrown to the outer catch.
					if(isServerInternalError(e) && canRetryExecution())
					{
						_t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>FAILED: the AdExchangeSeller data fetch", _instanceId);
						_t.warn(my_name, e, _instanceId);
						Thread.sleep(DELAY_BEFORE_RETRY_IN_SECONDS*1000L);
					}
					else 
					{
						throw e;
					}
				}
			}
			// Datatypes are read only after a successful fetch. A fetch that keeps failing never
			// reaches this line.
			_columnDatatypes = adexdt.getColumnDatatypes();
			_t.info(my_name, "Fetched AdExchangeSeller data to in-memory database...", _instanceId);
					
			// Set output (config as locked)
			SetOutput();
			_t.info(my_name, "Setting the step output in queue state...", _instanceId);
			
			// Set transaction
			setTransaction();
			_t.info(my_name, "Setting transaction in queue state...", _instanceId);
			
			// Exit
			bc.stepExit(_instanceId, _stepJson);
		}
		catch(Exception e)
		{
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}
	
	private boolean canRetryExecution()
	{
		return (_numberOfTriesForDataFetch < MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH);
	}

	boolean isServerInternalError(Exception e) 
	{
		// The whole stack trace is searched, including nested causes, so a 500 wrapped in another
		// exception still counts as retryable.
		String errorMessage = ExceptionUtils.getStackTrace(e);
		if(errorMessage.contains("500 Internal Server Error"))
		{
			return true;
		}
		return false;
	}

	private void TraceParameters(String methodName, String finalStartDate, String finalEndDate) 
	{
		_t.debug(methodName, ".....................................................................", _instanceId);
		_t.debug(methodName, "specific-wf-id="+_qState.GetQueueJson().getGroupId(), _instanceId);
		_t.debug(methodName, "specific-q-id="+_qState.GetQueueJson().getJobId(), _instanceId);
		_t.debug(methodName, "specific-step-id="+_stepJson.getSpecificStepId(), _instanceId);
		_t.debug(methodName, "TOLERANCE_FOR_CONSECUTIVE_RUNS="+DateTimeUtilities.GetStringFromPeriod(_toleranceForConsecutiveRuns), _instanceId);
		_t.debug(methodName, "TOLERANCE_FOR_END_DATE_IN_DAYS="+_toleranceForEndDateInDays, _instanceId);
		_t.debug(methodName, "profile_id="+_publisher_id, _instanceId);
		_t.debug(methodName, "Using refresh token for this fetch...", _instanceId);
		_t.debug(methodName, "start_date="+finalStartDate, _instanceId);
		_t.debug(methodName, "end_date="+finalEndDate, _instanceId);
		
		_t.debug(methodName, "metrics="+_metrics, _instanceId);
		_t.debug(methodName, "dimensions="+_dimensions, _instanceId);
		_t.debug(methodName, "appName="+_appName, _instanceId);
		_t.debug(methodName, "sort="+_sort, _instanceId);
		_t.debug(methodName, "filter="+_filter, _instanceId);
		_t.debug(methodName, "max_results="+_max_results, _instanceId);
		_t.debug(methodName, "locale="+_locale, _instanceId);
		_t.debug(methodName, ".....................................................................");
	}
	
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
	{
		final String my_name = "PrematureExitWithErrors";
		
		// This calls the base SetOutput, not the override, so a premature exit stores no in-memory
		// table and no lastEndDate. A skipped or failed run leaves the previous window marker in
		// place.
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}
	
	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException
	{
		final String my_name = "PrematureExitWithoutErrors";
		
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}
	
	@Override
	protected void setTransaction()
	{	
	}

	/**
	 * Attempts to get the 'lastEndDate' from the local Last Known State. The date stored in the LKS is 'yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ'
	 * 
	 * NOTE: An IllegalArgumentException may be thrown owing to a missing value path when attempting
	 * 		 to get the 'lastEndDate' from the LKS. This is expected to happen when the current step is
	 * 		 used for the first time ever and thus has no prior path value set. Any other encountered
	 * 		 exception reason will simply be thrown to the caller.
	 * 
	 * @return Null if the 'lastEndDate' value cannot be found, otherwise the 'lastEndDate' found.
	 * @throws IllegalArgumentException
	 * @throws ParseException
	 */
	private DateTime tryGetLastEndDate() throws IllegalArgumentException, ParseException
	{
		final String my_name = "tryGetLastEndDate";
		
		LksDataJson previousLks = _qState.GetPreviousLks();
		String strLastEndDate = null;
		try
		{
			strLastEndDate = previousLks.GetLocalStringValue(_stepJson.getSpecificStepId(), "lastEndDate");
		}
		catch(IllegalArgumentException e)
		{
			// A missing path is treated as "no previous run". Any other IllegalArgumentException
			// is rethrown.
			if(e.getMessage().contains("not found"))
			{
				return null;
			}
			throw e;
		}
		// The format must match the one used when writing lastEndDate in SetOutput.
		DateTime lastEndDate = DateTimeUtilities.GetDateFromString(strLastEndDate, new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
		_t.info(my_name, "Previous last date was: " + DateTimeUtilities.GetStringFromDate(lastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		return lastEndDate;
	}
	
	/**
	 * Determines if the current run should be skipped if it is already after the lastEndDate by
	 * 'TOLERANCE_FOR_CONSECUTIVE_RUNS'
	 * 
	 * @return True if this run is too soon, otherwise false
	 */
	private boolean CurrentRunIsTooSoon(DateTime lastEndDate) throws IllegalArgumentException, ParseException
	{
		final String my_name = "CurrentRunIsTooSoon";
		
		// Worked example with the defaults (1h, 1 day): effectiveNow is now minus 1 day, so a run
		// is skipped until more than 25 hours have passed since lastEndDate, and on the day of the
		// previous run, whose window would start after its end.
		DateTime tolerable = lastEndDate.plus(_toleranceForConsecutiveRuns);
		// Now is taken in the zone of lastEndDate, so the comparison does not depend on the host's
		// default zone.
		DateTime now = DateTimeUtilities.GetNowAsDateTime(tolerable.getZone().getID());
		DateTime effectiveNow = GetEffectiveEndDate(now);
		_t.info(my_name, "'effectiveNow'=" + DateTimeUtilities.GetStringFromDate(effectiveNow, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ") + " 'tolerable'=" + DateTimeUtilities.GetStringFromDate(tolerable, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		// The next window starts on the day after the last end, so a run before that day is too soon too.
		return effectiveNow.isBefore(tolerable) || effectiveNow.isBefore(lastEndDate.plusDays(1).withTimeAtStartOfDay());
	}
	
	/******************************************************************************************************
	 * Sets the 'Effective End Date' from the absolute end date of the query information. The date used
	 * is checked against a calculated tolerable date (now minus the end date tolerance in days).
	 * If the end date is later than that tolerable date, the effective end date becomes the tolerable
	 * date, otherwise the end date stays as it is.
	 *******************************************************************************************************/	
	private void SetEffectiveEndDate() throws IllegalArgumentException, ParseException
	{
		final String my_name = "SetEffectiveEndDate";
		
		_abs_end_date = GetEffectiveEndDate( _abs_end_date);
		_t.info(my_name, "Set Effective End Date = "
		                     + DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
	}
	
	private DateTime GetEffectiveEndDate(DateTime dateToCheck) throws IllegalArgumentException, ParseException
	{
		// Compute the 'current time'
		DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());
		
		// Compute the current time minus the 'TOLERANCE_FOR_END_DATE'
		DateTime tolerable = now.minusDays(_toleranceForEndDateInDays);
		
		// Return the end date that will be effectively used
		if(dateToCheck.isAfter(tolerable))
		{
			return tolerable;
		}
		else
		{
			return dateToCheck;
		}
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException
	{
		InMemTableOutput imto = new InMemTableOutput("ADEXCHANGESELLER", null, _sqliteConnection, _columnDatatypes); 

		// Set normal output
		_output.setOutput("InMemTable", imto)
		.setIHadNoErrors()
		.setNextStepCanProceed()
		.setWriteMyLksBeforeExit();
		
		// Set the LKS output that will be stored in this step's LKS location in the queue state
		if(_rollingFetch)
		{
			// The key path must match the lookup in tryGetLastEndDate (specific step id plus
			// "lastEndDate"). The format must match the one parsed there, or the next run starts
			// from the configured start date again.
			String keyPathLastEndDate = "local" + "/" + _stepJson.getSpecificStepId() + "/" + "lastEndDate";
			// The value is only written for rolling fetches. It is the clamped end date, not the
			// configured one.
			_output.setLksStringValue(keyPathLastEndDate, DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));; 
		}

		// Lock future changes to the output
		_output.lock();
		
		// Call parent SetOutput
		super.SetOutput();
	}
	
	/**
	 * Parses and decrypts the connection info. Every credential must decrypt to a non-empty
	 * string, or an exception ends the step.
	 */
	private class ConnectionInfoJsonParser implements BaseStep.IConnectionInfoJson 
	{
		@Override
		public void ParseJson() throws Exception
		{	
			//Convert StepJson.ConnectionInfo to a JsonNode & set crypto props
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			
			//publisher ID
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");
			JsonNode pi;
			pi = ci.path("publisherID");
			Snippets.ThrowIfNotTextualValueNode(pi, "publisherID was not found or it did not contain a textual value!");
			_publisher_id = pi.asText();
			Snippets.ThrowIfNullOrEmptyString(_publisher_id, "publisherID is a REQUIRED field!");
			
			//refresh token
			JsonNode rt;
			rt = ci.path("refreshToken.xkcd");
			_refreshToken = CryptoUtilities.decrypt(rt.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_refreshToken, "refreshToken.xkcd cannot be null or empty!");
			
			//access token
			JsonNode at;
			at = ci.path("accessToken.xkcd");
			Snippets.ThrowIfNotTextualValueNode(at, "accessToken.xkcd is a REQUIRED field!");
			_accessToken = CryptoUtilities.decrypt(at.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_accessToken, "accessToken.xkcd cannot be null or empty!");
			
			//client id
			JsonNode cid;
			cid = ci.path("clientId.xkcd");
			Snippets.ThrowIfNotTextualValueNode(cid, "clientId.xkcd is a REQUIRED field!");
			_clientId = CryptoUtilities.decrypt(cid.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_clientId, "clientId.xkcd cannot be null or empty!");

			//client secret
			JsonNode cs;
			cs = ci.path("clientSecret.xkcd");
			Snippets.ThrowIfNotTextualValueNode(cs, "clientSecret.xkcd is a REQUIRED field!");
			_clientSecret = CryptoUtilities.decrypt(cs.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_clientSecret, "clientSecret.xkcd cannot be null or empty!");
			
			JsonNode timeout;
			timeout =  ci.path("timeoutMilliseconds");
			// A non-numeric timeout is normalised to -1 so that Execute skips setTimeOut.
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
	 * Parses the query info. Each date is either absolute (parsed with its zone) or relative (kept
	 * as text), never both.
	 */
	private class QueryInfoJsonParser implements BaseStep.IQueryInfoJson 
	{
		@Override
		/*************************************************************************************
		 * Parses the query info json object of the step json object
		 * 
		 * @throws IllegalArgumentException	A required value is missing or the start date
		 * 						value or end date value is not valid.
		 *************************************************************************************/
		public void ParseJson() throws IllegalArgumentException, UnsupportedOperationException
		{		
			// Convert 'StepJson' member of this class instance to a json node of the
			// query Info' and parse its fields.
			JsonNode qi = _stepJson.GetQueryInfoAsObject();
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");
			
			//rolling fetch
			JsonNode rf;
			rf = qi.path("rollingFetch");
			Snippets.ThrowIfNotBooleanValueNode(rf, "rollingFetch was not found or it did not contain a boolean value!");
			_rollingFetch = rf.asBoolean();

			//tolerance for consecutive runs
			JsonNode tfcr;
			tfcr = qi.path("toleranceForConsecutiveRuns");
			if (tfcr.isTextual())
			{
				String period = tfcr.asText();
				_toleranceForConsecutiveRuns = 
					DateTimeUtilities.GetPeriodFromString(period);
			}
			
			//tolerance for end date in days
			JsonNode tfedid;
			tfedid = qi.path("toleranceForEndDateInDays");
			if(tfedid.isNumber())
			{
				_toleranceForEndDateInDays = tfedid.asInt(); 
			}
			
			//start date
			JsonNode sd;
			sd = qi.path("startDate");
			Snippets.ThrowIfNotTextualValueNode(sd, "startDate was not found or it did not contain a textual value!");
			String sdText = sd.asText();
			// An absolute date clears the relative one, so at most one form is set for each side.
			if (Pattern.matches(REGEX_ABSOLUTE_DATE, sdText) || Pattern.matches(REGEX_NOW, sdText))
			{
					_abs_start_date = DateTimeUtilities.GetDateFromString(sdText, new String[] {"yyyy-MM-dd ZZZ"});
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
			
			//end date
			JsonNode ed;
			ed = qi.path("endDate");
			Snippets.ThrowIfNotTextualValueNode(ed, "endDate was not found or it did not contain a textual value!");
			String edText = ed.asText();
			if (Pattern.matches(REGEX_ABSOLUTE_DATE, edText) || Pattern.matches(REGEX_NOW, edText))
			{
				_abs_end_date = DateTimeUtilities.GetDateFromString(edText, new String[] {"yyyy-MM-dd ZZZ"});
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
			// Rolling fetch needs absolute dates for the zone checks, the clamping and the
			// lastEndDate arithmetic.
			if (_rollingFetch && (_relative_start_date != null ||  _relative_end_date != null))
			{
				throw new IllegalArgumentException("Cannot use relative dates with 'rollingFetch'!");
			}
			
			JsonNode m;
			m = qi.path("metrics");
			if(m.isTextual() && !m.asText().isEmpty())
			{
				// The list is split on commas without trimming, so "a, b" yields " b".
				// Arrays.asList gives a fixed-size list.
				_metrics = Arrays.asList(m.asText().split(","));
			}
			else
			{
				_metrics = null;
			}
			
			JsonNode d;
			d = qi.path("dimensions");
			// An empty or non-text value gives null, and Execute then leaves dimensions unset on
			// the tap.
			if(d.isTextual() && !d.asText().isEmpty())
			{
				_dimensions = Arrays.asList(d.asText().split(","));
			}
			else
			{
				_dimensions = null;
			}
			
			JsonNode f;
			f = qi.path("filters");
			// Each array element is taken with asText, so non-text elements become their text
			// form.
			if(f.isArray())
			{
				_filter = new ArrayList<String>();
				for (Iterator<JsonNode> elements = f.elements(); elements.hasNext();) 
				{
					String element = elements.next().asText();
					_filter.add(element);
				}
			}
			else
			{
				_filter = null;
			}
			
			JsonNode s;
			s = qi.path("sort");
			if(s.isTextual() && !s.asText().isEmpty())
			{
				_sort = Arrays.asList(s.asText().split(","));
			}
			else
			{
				_sort = null;
			}
			
			JsonNode mr;
			mr = qi.path("maxResults");
			if(mr.isNumber())
			{
				_max_results = mr.asInt();
			}
			else
			{
				_max_results = 50000;
			}
			
			JsonNode lc;
			lc = qi.path("locale");
			if(lc.isTextual() && !lc.asText().isEmpty())
			{
				_locale = lc.asText();
			}
			else
			{
				_locale = null;
			}
		}
	}

	@Override
	public void commit() throws Exception
	{
	}

	@Override
	public void abort() throws Exception
	{
	}

	@Override
	public void rollback()
	{
		// The step is not transactional (see isTransactional), so rollback is never expected to
		// run.
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional()
	{
		return false;
	}

}
