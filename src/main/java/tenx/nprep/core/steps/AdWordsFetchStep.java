/*
 * Runs one pipeline step that builds an AWQL report query from the step's JSON configuration,
 * downloads the report through AdWordsDataTap and publishes the downloaded file path as the step's
 * output. Execute first calls initialize, whose two inner parsers fill the step's fields from the
 * connection-info and query-info objects. The date logic then turns absolute or relative start and
 * end dates into yyyyMMdd strings, AWQLQueryBuilder assembles the query, and a fetch that fails
 * with a server 500 is tried once more. In rolling mode the end date of each successful run is
 * written to the step's local state and read back on the next run, both to start the following
 * window and to skip runs that come too soon.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.AdWordsDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class AdWordsFetchStep extends BaseStep {
	private static final String CLASS_NAME = "AdWordsFetchStep";
	/**
	 * Minimum gap added to the stored end date before a rolling run may go ahead. It is replaced
	 * when query info carries a textual toleranceForConsecutiveRuns.
	 */
	private static final Period DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS = DateTimeUtilities
			.GetPeriodFromString("1h");
	/**
	 * Number of days subtracted from now to get the latest end date a fetch may use; see
	 * GetEffectiveEndDate.
	 */
	private static final int DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS = 1;
	/**
	 * Counts total attempts, not retries: with 2, a fetch that hits a 500 error is tried once more
	 * and then the error is rethrown.
	 */
	private static final int MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH= 2;
	private static final int DELAY_BEFORE_RETRY_IN_SECONDS = 1;
	/**
	 * Matches the whole absolute date form: four-digit year, two-digit month and day, one
	 * whitespace, then a zone ID made only of letters, '/', '_' or '-'. A numeric offset such as
	 * +05:00 is therefore rejected. Matching values are parsed with the pattern yyyy-MM-dd ZZZ.
	 */
	private static final String REGEX_ABSOLUTE_DATE="[0-9]{4}-[0-9]{2}-[0-9]{2}[\\s][a-zA-Z\\/\\_\\-]+";
	/**
	 * Used with Pattern.matches, so the whole operator string must equal one alternative; ">="
	 * still passes through its own alternative even though ">" is listed first.
	 */
	private static final String REGEX_OPERATORS = "=|!=|>|>=|<|<=|IN|NOT_IN|STARTS_WITH|STARTS_WITH_IGNORE_CASE|CONTAINS|CONTAINS_IGNORE_CASE|DOES_NOT_CONTAIN|DOES_NOT_CONTAIN_IGNORE_CASE|CONTAINS_ANY|CONTAINS_NONE|CONTAINS_ALL";
	/**
	 * Relative dates are today, yesterday or a count followed by daysAgo, such as 7daysAgo. They
	 * are resolved to yyyyMMdd when the query info is parsed, not when the query is built.
	 */
	private static final String REGEX_RELATIVE_DATE="today|yesterday|[0-9]+(daysAgo)";
	/**
	 * Accepted values of downloadFormat; each one has an extension in determineFileExtension.
	 */
	private static final String REGEX_DOWNLOAD_FORMATS="CSV|CSVFOREXCEL|GZIPPED_CSV|GZIPPED_XML|TSV|XML";

	private String _clientCustomerId;
	private String _clientId;
	private String _clientSecret;
	private String _refreshToken;
	private String _developerToken;
	private String _columns;
	private String _reportType;
	/**
	 * Filled only by QueryInfoJsonParser; each entry becomes one WHERE expression, and the
	 * expressions are joined with AND.
	 */
	private List<AdwordsFilter> _filters;
	/**
	 * Holds the "start,end" text handed to the DURING clause.
	 */
	private String _dateRange;
	private String _downloadFormat = "";
	/**
	 * Realized outputFullPathNoExtension plus the extension for the download format; the tap is
	 * told to download the report to this path.
	 */
	private String _outputFileFullPath = "";

	/**
	 * After parsing, exactly one field of each absolute/relative pair is non-null. In rolling mode
	 * the absolute start may later become the previous end plus one day, and the absolute end is
	 * clamped.
	 */
	private DateTime _abs_start_date;
	private String _relative_start_date;

	private DateTime _abs_end_date;
	private String _relative_end_date;
	
	/**
	 * Path reported back by the data tap after a successful fetch; it is published as the only
	 * entry of the Files output.
	 */
	private String _downloadedReportFullPath = "";
	private String _awqlQuery;
	private boolean _skipHeader;
	private boolean _skipColumnHeader;
	private boolean _skipSummary;
	private boolean _useRawEnumValues;
	private boolean _includeZeroImpressions;
	private boolean _rollingFetch;
	private Period _toleranceForConsecutiveRuns;
	private int _toleranceForEndDateInDays;
	/**
	 * -1 means no timeout was configured; only a positive value is passed to the tap.
	 */
	private int _timeoutMilliseconds = -1; 
	/**
	 * Incremented before each fetch attempt and compared with MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH;
	 * nothing resets it.
	 */
	private int _numberOfTriesForDataFetch = 0; 

	/**
	 * Left empty; both premature-exit methods call it after setting output.
	 */
	@Override
	protected void setTransaction() {

	}

	/**
	 * Sets the defaults for both tolerances here, so the query parser only overrides them when the
	 * JSON supplies a value. The filter list starts empty.
	 */
	public AdWordsFetchStep(StepJson pstep, BasicQueueState pstate,
			String appName) throws Exception {
		super(pstep, pstate, appName);
		_t = new Tracer(_appName, "AdwordsFetchStep", _taskId);
		_toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
		_toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
		_filters = new ArrayList<AdwordsFilter>();
	}

	/**
	 * Connection info must be parsed before query info, because the query parser realizes the
	 * output path with getLocalAdditionalInfo, which reads _clientCustomerId. Either parser throws
	 * on a missing or invalid required field, and Execute turns that into a premature exit with
	 * errors.
	 */
	@Override
	protected void initialize() throws Exception {
		IConnectionInfoJson driver = new ConnectionInfoJsonParser();
		driver.ParseJson();

		IQueryInfoJson qdriver = new QueryInfoJsonParser();
		qdriver.ParseJson();
	}
	
	/**
	 * Copies the queue's additional info and adds the report type and client customer ID under
	 * placeholder keys for path realization. The two puts run after putAll, so they override
	 * same-named queue entries. _reportType and _clientCustomerId must already be set.
	 */
	private HashMap<String, String> getLocalAdditionalInfo() throws Exception {
		HashMap<String, String> localAdditionalInfo = new HashMap<String, String>();
		localAdditionalInfo.putAll(_qState.getAdditionalInfo());
		localAdditionalInfo.put("###ADWORDS_REPORT_TYPE###",
				_reportType);
		localAdditionalInfo.put("###CLIENT_CUSTOMER_ID###",
				_clientCustomerId);
		return localAdditionalInfo;
	}

	/**
	 * Every exception, including a failed parse in initialize, is caught at the end, logged and
	 * turned into a premature exit with errors, so this method does not rethrow.
	 */
	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);

		try {
			initialize();

			bc.stepEnter(_instanceId, _stepJson);

			String finalStartDate = null;
			String finalEndDate = null;

			// Rolling mode only ever holds absolute dates, because the query parser rejects
			// relative dates when rollingFetch is set.
			if (_rollingFetch) {
				// On a first run, or when no lastEndDate was stored, the configured start date is
				// used unchanged.
				if (!_qState.IsFirstTime()) {
					DateTime lastEndDate =
							tryGetLastEndDate();

					if (lastEndDate != null) {
						// The stored end date carries the zone written by SetOutput; if the
						// configured end date's zone differs, the run stops with errors instead of
						// mixing windows.
						if (!Snippets.IsSameTimezone(lastEndDate, _abs_end_date,
								_t,
								"Specified timezone DOES NOT match the previous run's timezone!")) {
							PrematureExitWithErrors();

							bc.stepPrematureExitWithError(_instanceId, _stepJson);
							return;
						} else if (CurrentRunIsTooSoon(lastEndDate)) {
							_t.warn(my_name, "This run is too soon!",
									_instanceId);

							PrematureExitWithoutErrors();

							bc.stepPrematureExitWithNoError(_instanceId,
									_stepJson);
							return;
						} else {
							// The next window starts the day after the previous end. Only the date
							// part matters, because the start is later formatted as yyyyMMdd.
							// Example: a previous end on day D gives a start on D+1, so no day is
							// fetched twice.
							_abs_start_date = lastEndDate.plusDays(1);
						}
					}
				}

				// Clamping runs after the start date is moved, and the clamped value is what
				// SetOutput stores as the next lastEndDate.
				SetEffectiveEndDate();

				if(!Snippets.IsSameTimezone(_abs_start_date, _abs_end_date, _t,
							"Start and end dates DO NOT have the same timezone!")){
					PrematureExitWithErrors();
					bc.stepPrematureExitWithError(_instanceId, _stepJson);
					return;
				}
			}
			
			// Absolute dates are formatted first and relative ones override them, though the
			// parser leaves only one field of each pair set.
			if (_abs_start_date != null) {
				finalStartDate = DateTimeUtilities.GetStringFromDate(
						_abs_start_date, "yyyyMMdd");
			}

			if (_abs_end_date != null) {
				finalEndDate = DateTimeUtilities.GetStringFromDate(_abs_end_date,
						"yyyyMMdd");
			}

			if (_relative_start_date != null) {
				finalStartDate = _relative_start_date;
			}

			if (_relative_end_date != null) {
				finalEndDate = _relative_end_date;
			}

			// Both strings are yyyyMMdd here, because relative dates were converted when parsed,
			// so one pattern reparses them. An equal start and end passes; only a start after the
			// end is rejected.
			if (finalStartDate != null && finalEndDate != null) {
				DateTime startDate = DateTimeUtilities.GetDateFromString(
						finalStartDate, "yyyyMMdd");

				DateTime endDate = DateTimeUtilities.GetDateFromString(finalEndDate,
						"yyyyMMdd");

				if (startDate.isAfter(endDate)) {
					_t.warn(my_name,
							"Start date should always be earlier than End Date!");
					throw new IllegalArgumentException(
							"Start date should be earlier than End date!");
				}
			}
			// This date range will be present in the AWQL Query
			_dateRange = String.format("%s,%s", finalStartDate, finalEndDate);

			// build the AWQL Query
			AWQLQueryBuilder q = new AWQLQueryBuilder();
			// _columns is added as one string, so its commas go into the SELECT list verbatim.
			q.column(_columns);
			q.from(_reportType);

			if (_filters.size() > 0) {
				// Field, operator and value are joined with single spaces and no quoting, so any
				// quoting or list brackets the operator needs must already be in the configured
				// value.
				for (AdwordsFilter f : _filters) {
					q.where(f.getField() + " " + f.getOperator() + " " + f.getFieldValue());
				}
			}

			q.during(_dateRange);

			_awqlQuery = q.toString();

			TraceParameters(my_name);

			AdWordsDataTap awdt = new AdWordsDataTap(_appName);

			awdt.newQuery()
					.setConnectionInfo(_clientId, _clientSecret, _clientCustomerId, _refreshToken, _developerToken)
					.setAWQLQuery(_awqlQuery)
					.setReportDownloadFormat(_downloadFormat)
					.setReportDownloadFullPath(_outputFileFullPath);
			
			// Zero and negative values leave the tap's own timeout in place.
			if(_timeoutMilliseconds >0)
				awdt.setTimeOut(_timeoutMilliseconds);

			boolean done = false;

			// NOTE: after execution, the data tap also contains the
			// fully-realized-file-path for the file that has been downloaded
			
			while(!done){
				// Example with two tries: attempt 1 fails with a 500, and 1 < 2, so the loop
				// sleeps one second and tries again. If attempt 2 also fails, 2 < 2 is false and
				// the exception goes to the outer catch.
				_numberOfTriesForDataFetch++;
				
				_t.info(my_name, "ATTEMPT : "+_numberOfTriesForDataFetch+"====>Trying to fetch Adwords data", _instanceId);
				try {
					_downloadedReportFullPath = awdt.execute()
							.getDownloadedReportFullPath();
					done = true;
				} catch (Exception e) {
					// Any error that is not a 500, or any error once the tries are used up, ends
					// the loop at once.
					if (isServerInternalError(e) && canRetryExecution()) {
						_t.info(my_name, "ATTEMPT : "+_numberOfTriesForDataFetch+"====>FAILED: the Adwords data fetch", _instanceId);
						_t.warn(my_name, e, _instanceId);
						Thread.sleep(DELAY_BEFORE_RETRY_IN_SECONDS*1000L);
						continue;
					} else {
						throw e;
					}
				}
			}
			// Reached only after a successful download, so lastEndDate advances only when a report
			// was fetched.
			SetOutput();

			bc.stepExit(_instanceId, _stepJson);
		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);

			PrematureExitWithErrors();

			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}

	/**
	 * True while fewer attempts than the maximum have been made; the counter is already
	 * incremented for the attempt that just failed.
	 */
	private boolean canRetryExecution() {
		return _numberOfTriesForDataFetch <MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH;
	}

	/**
	 * Searches the full stack trace text, which includes the messages of chained causes, so a 500
	 * wrapped in another exception still counts.
	 */
	boolean isServerInternalError(Exception e) {
		String errorMessage = ExceptionUtils.getStackTrace(e);
		if(errorMessage.contains("500 Internal Server Error"))
			return true;
		return false;
	}

	/**
	 * Calls the base class's SetOutput directly and bypasses this class's override. No Files
	 * output and no lastEndDate are written, so the next rolling run starts from the old window.
	 */
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException,
	ParseException {
		String my_name = "PrematureExitWithErrors";

		super.PrematureExitWithErrors();

		super.SetOutput();
		setTransaction();

		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}

	/**
	 * Used when a rolling run is too soon. Like the error exit, it skips this class's SetOutput,
	 * so the stored lastEndDate stays as it was.
	 */
	@Override
	protected void PrematureExitWithoutErrors()
			throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithoutErrors";

		super.PrematureExitWithoutErrors();

		super.SetOutput();
		setTransaction();

		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}


	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
	
		String [] files = {_downloadedReportFullPath};
		
		// Marks the step as successful and lets the next step proceed, with the local state
		// written before exit.
		_output.setOutput("Files", files)
				.setIHadNoErrors().setNextStepCanProceed()
				.setWriteMyLksBeforeExit();

		// The key local/<specificStepId>/lastEndDate matches the step ID and name that
		// tryGetLastEndDate reads. The date pattern must stay identical in both places, or the
		// next run cannot parse the stored value.
		if (_rollingFetch) {

			 String keyPathLastEndDate = new StringBuilder()
			 .append("local/")
					.append(_stepJson.getSpecificStepId()).append("/")
			 .append("lastEndDate")
					.toString();
			 _output.setLksStringValue(keyPathLastEndDate,
					 DateTimeUtilities.GetStringFromDate(_abs_end_date,
							 "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));
		}

		// All values are set before the output is locked, and only then does the base class's
		// SetOutput run.
		_output.lock();
		super.SetOutput();
	}

	/**
	 * Logs the queue IDs, step ID, tolerances, query and flags at debug level before the fetch. Of
	 * the connection values, only the client customer ID is printed.
	 */
	private void TraceParameters(String methodName) {
		_t.debug(methodName, ".....................................................................", _instanceId);

		
		_t.debug(methodName, "specific-wf-id=" + _qState.GetQueueJson().getGroupId(),
				_instanceId);
		_t.debug(methodName, "specific-q-id=" + _qState.GetQueueJson().getJobId(),
				_instanceId);

		_t.debug(methodName, "specific-step-id=" + _stepJson.getSpecificStepId(),
				_instanceId);

		_t.debug(methodName, "TOLERANCE_FOR_CONSECUTIVE_RUNS="
				+ DateTimeUtilities
						.GetStringFromPeriod(_toleranceForConsecutiveRuns),
				_instanceId);

		_t.debug(methodName, "clientCustomerId=" + _clientCustomerId,
				_instanceId);

		_t.debug(methodName, "Using refresh token for this fetch...",
				_instanceId);
		
		_t.debug(methodName, "Generated AWQL Query=" + _awqlQuery,
				_instanceId);
		_t.debug(methodName, "SkipHeader=" + _skipHeader, _instanceId);
		_t.debug(methodName, "SkipColumnHeader=" + _skipColumnHeader, _instanceId);
		_t.debug(methodName, "SkipSummary=" + _skipSummary, _instanceId);
		_t.debug(methodName, "useRawEnumValues=" + _useRawEnumValues, _instanceId);
		_t.debug(methodName, "includeZeroImpressions=" + _includeZeroImpressions, _instanceId);

		_t.debug(methodName, "rollingFetch=" + _rollingFetch, _instanceId);
		_t.debug(methodName,
				"toleranceForConsecutiveRuns=" + _toleranceForConsecutiveRuns,
				_instanceId);
		_t.debug(methodName,
				"toleranceForEndDateInDays=" + _toleranceForEndDateInDays,
				_instanceId);

		_t.debug(methodName, "appName=" + _appName, _instanceId);
		_t.debug(methodName, ".....................................................................");
	}

	/**
	 * Reads the connection-info object. The four .xkcd fields are required, each is passed through
	 * CryptoUtilities.decrypt with the crypto properties, and each result must be non-empty.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();

			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

			// clientCustomerId is read as plain text and is not passed through decrypt.
			JsonNode pi = ci.path("clientCustomerId");
			Snippets.ThrowIfNotTextualValueNode(pi,
					"clientCustomerId was not found or it did not contain a textual value!");
			_clientCustomerId = pi.asText();
			Snippets.ThrowIfNullOrEmptyString(_clientCustomerId,
					"clientCustomerId cannot be null or empty!");

			JsonNode cid = ci.path("clientId.xkcd");
			Snippets.ThrowIfNotTextualValueNode(cid,
					"clientId.xkcd is a REQUIRED field!");
			_clientId = CryptoUtilities.decrypt(cid.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_clientId,
					"clientId.xkcd cannot be null or empty!");

			JsonNode cs = ci.path("clientSecret.xkcd");
			Snippets.ThrowIfNotTextualValueNode(cs,
					"clientSecret.xkcd is a REQUIRED field!");
			_clientSecret = CryptoUtilities.decrypt(cs.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_clientSecret,
					"clientSecret.xkcd cannot be null or empty!");

			JsonNode rt = ci.path("refreshToken.xkcd");
			Snippets.ThrowIfNotTextualValueNode(rt,
					"refreshToken.xkcd is a REQUIRED field!");
			_refreshToken = CryptoUtilities.decrypt(rt.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_refreshToken,
					"refreshToken.xkcd cannot be null or empty!");

			JsonNode dt = ci.path("developerToken.xkcd");
			Snippets.ThrowIfNotTextualValueNode(dt,
					"developerToken.xkcd is a REQUIRED field!");
			_developerToken = CryptoUtilities.decrypt(dt.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_developerToken,
					"developerToken.xkcd cannot be null or empty!");
			
		// Optional field: a missing or non-numeric value sets the timeout back to -1.
		JsonNode timeout = ci.path("timeoutMilliseconds");
		    if(timeout.isNumber()){
		    	_timeoutMilliseconds = timeout.asInt();// larger numeric values are truncated to int
		    }else{
		    	_timeoutMilliseconds = -1;
		    }
		    
		}
	}

	/**
	 * Reads the query-info object in a fixed order: reportType is set before
	 * outputFullPathNoExtension is realized, and downloadFormat is validated before its extension
	 * is appended. rollingFetch, columns, reportType, downloadFormat, the path, both dates and the
	 * five flags are required; the tolerances and filters are optional.
	 */
	private class QueryInfoJsonParser implements IQueryInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode qi = _stepJson.GetQueryInfoAsObject();

			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");

			JsonNode rollingFetchNode = qi.path("rollingFetch");
			Snippets.ThrowIfNotBooleanValueNode(rollingFetchNode,
					"rollingFetch was not found or it did not contain a boolean value!");
			_rollingFetch = rollingFetchNode.asBoolean();

			JsonNode tfcr = qi.path("toleranceForConsecutiveRuns");
			// A missing or non-textual value keeps the default set in the constructor.
			if (tfcr.isTextual()) {
				String period = tfcr.asText();
				_toleranceForConsecutiveRuns = DateTimeUtilities
						.GetPeriodFromString(period);
			}

			JsonNode tfedid = qi.path("toleranceForEndDateInDays");
			// A missing or non-numeric value keeps the default of one day.
			if (tfedid.isNumber()) {
				_toleranceForEndDateInDays = tfedid.asInt();
			}

			JsonNode ac = qi.path("columns");
			Snippets.ThrowIfNotTextualValueNode(ac,
					"columns was not found or it did not contain a textual value!");
			_columns = ac.asText();
			Snippets.ThrowIfNullOrEmptyString(_columns,
					"columns cannot be null or empty!");

			JsonNode qrt = qi.path("reportType");
			Snippets.ThrowIfNotTextualValueNode(qrt,
					"reportType was not found or it did not contain a textual value!");
			_reportType = qrt.asText();
			Snippets.ThrowIfNullOrEmptyString(_reportType,
					"reportType cannot be null or empty!");

			JsonNode df = qi.path("downloadFormat");
			Snippets.ThrowIfNotTextualValueNode(df,
					"downloadFormat was not found or it did not contain a textual value!");
			
			_downloadFormat = df.asText();
			Snippets.ThrowIfNullOrEmptyString(_downloadFormat,
					"downloadFormat cannot be null or empty!");
			if(!Pattern.matches(REGEX_DOWNLOAD_FORMATS, _downloadFormat)) {
				throw new IllegalArgumentException("The provided download format '" + _downloadFormat + "' was not recognized ! ");
			}

			JsonNode outputFileFullPath = qi
					.path("outputFullPathNoExtension");
			Snippets.ThrowIfNotTextualValueNode(outputFileFullPath,
					"outputFullPathNoExtension was not specified or was not textual!");
			// Placeholders in the path are filled from the queue's additional info plus the report
			// type and customer ID. The extension is appended afterwards.
			_outputFileFullPath = _realizeString
					.newString()
					.putAdditionalInfo(getLocalAdditionalInfo())
					.setUnrealizedString(outputFileFullPath.asText())
					.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
					.realize().getRealizedString();
			Snippets.ThrowIfNullOrEmptyString(_outputFileFullPath,
					"outputFullPathNoExtension has an invalid entry!");

			// Example: format GZIPPED_CSV and realized path /data/r give /data/r.csv.gz.
			_outputFileFullPath = _outputFileFullPath + determineFileExtension(_downloadFormat);

			JsonNode fn = qi.path("filters");
			// A missing or non-array filters node is skipped. In each element, a missing field,
			// operator or value reads as an empty string through asText, and the checks below
			// reject it.
			if (!fn.isMissingNode() && fn.isArray()) {
				for (JsonNode node : fn) {

					String field = node.path("field").asText();
					String operator = node.path("operator").asText();
					String fieldValue = node.path("value").asText();
					
					Snippets.ThrowIfNullOrEmptyString(field, "Field cannot be NULL or EMPTY !");
					Snippets.ThrowIfNullOrEmptyString(operator, "Operator cannot be NULL or EMPTY !");
					Snippets.ThrowIfNullOrEmptyString(fieldValue, "FieldValue cannot be NULL or EMPTY !");
					
					if(!Pattern.matches(REGEX_OPERATORS, operator)) {
						throw new IllegalArgumentException("The provided operator '" + operator + "' was not recognized ! ");
					}
					
					_filters.add(new AdwordsFilter(field,operator,fieldValue));
				}
			}
			
			JsonNode sd = qi.path("startDate");
			Snippets.ThrowIfNotTextualValueNode(sd,
					"startDate was not found or it did not contain a textual value!");
			String sdText = sd.asText();
			
			Snippets.ThrowIfNullOrEmptyString(sdText,
					"startDate cannot be null or empty!");
			
			// The absolute form is tried first; a value that matches neither form throws.
			if(Pattern.matches(REGEX_ABSOLUTE_DATE, sdText)) {
				_abs_start_date = DateTimeUtilities.GetDateFromString(sdText, "yyyy-MM-dd ZZZ");
				_relative_start_date = null;
			} else if(Pattern.matches(REGEX_RELATIVE_DATE, sdText)) {
				_abs_start_date = null;
				// Relative dates are resolved against the current time here, during initialize.
				_relative_start_date = convertRelativeDateStringToAdwordsFormat(sdText);
			} else {
				throw new IllegalArgumentException("startDate has invalid entry: " + sdText);
			}

			JsonNode ed = qi.path("endDate");
			Snippets.ThrowIfNotTextualValueNode(ed,
					"endDate was not found or it did not contain a textual value!");
			String edText = ed.asText();
			
			Snippets.ThrowIfNullOrEmptyString(edText,
					"endDate cannot be null or empty!");
			
			if(Pattern.matches(REGEX_ABSOLUTE_DATE, edText)) {
				_abs_end_date = DateTimeUtilities.GetDateFromString(edText, "yyyy-MM-dd ZZZ");
				_relative_end_date = null;
			} else if(Pattern.matches(REGEX_RELATIVE_DATE, edText)) {
				_abs_end_date = null;
				_relative_end_date = convertRelativeDateStringToAdwordsFormat(edText);
			} else {
				throw new IllegalArgumentException("endDate has invalid entry: " + edText);
			}
			
			// Rolling mode compares and advances concrete dates against the stored lastEndDate, so
			// both dates must be absolute.
			if(_rollingFetch && (_relative_start_date != null || _relative_end_date != null)) {
				throw new IllegalArgumentException("Cannot use relative dates with 'rollingFetch'!");
			}

			JsonNode sh = qi.path("skipHeader");
			Snippets.ThrowIfNotBooleanValueNode(sh,
					"skipHeader was not found or it did not contain a boolean value!");
			_skipHeader = sh.asBoolean();

			JsonNode sch = qi.path("skipColumnHeader");
			Snippets.ThrowIfNotBooleanValueNode(sch,
					"skipColumnHeader was not found or it did not contain a boolean value!");
			_skipColumnHeader = sch.asBoolean();

			JsonNode ss = qi.path("skipSummary");
			Snippets.ThrowIfNotBooleanValueNode(ss,
					"skipSummary was not found or it did not contain a boolean value!");
			_skipSummary = ss.asBoolean();

			JsonNode urev = qi.path("useRawEnumValues");
			Snippets.ThrowIfNotBooleanValueNode(urev,
					"useRawEnumValues was not found or it did not contain a boolean value!");
			_useRawEnumValues = urev.asBoolean();

			JsonNode izi = qi.path("includeZeroImpressions");
			Snippets.ThrowIfNotBooleanValueNode(izi,
					"includeZeroImpressions was not found or it did not contain a boolean value!");
			_includeZeroImpressions = izi.asBoolean();

			
		}
	}
	
	/**
	 * Holds one filter's field, operator and value as read from query info; Execute joins them
	 * into a WHERE expression.
	 */
	class AdwordsFilter {
		private String _field;
		private String _operator;
		private String _fieldValue;
		
		public AdwordsFilter(String field, String operator, String fieldValue) {
			this._field = field;
			this._operator = operator;
			this._fieldValue = fieldValue;
		}

		@Override
		public String toString() {
			return "AdwordsFilter [_field=" + _field + ", _operator="
					+ _operator + ", _fieldValue=" + _fieldValue + "]";
		}

		/**
		 * @return the _field
		 */
		public String getField() {
			return _field;
		}

		/**
		 * @param _field the _field to set
		 */
		public void setField(String _field) {
			this._field = _field;
		}

		/**
		 * @return the _operator
		 */
		public String getOperator() {
			return _operator;
		}

		/**
		 * @param _operator the _operator to set
		 */
		public void setOperator(String _operator) {
			this._operator = _operator;
		}

		/**
		 * @return the _fieldValue
		 */
		public String getFieldValue() {
			return _fieldValue;
		}

		/**
		 * @param _fieldValue the _fieldValue to set
		 */
		public void setFieldValue(String _fieldValue) {
			this._fieldValue = _fieldValue;
		}

		
	}
	
	
	/**
	 * Collects the SELECT columns, FROM reports, WHERE expressions and DURING ranges, and joins
	 * them into one AWQL string in that order.
	 */
	class AWQLQueryBuilder {
	
		private List<String> _fields = new ArrayList<String>();
		private List<String> _reports = new ArrayList<String>();
		private List<String> _wheres = new ArrayList<String>();
		private List<String> _dateRanges = new ArrayList<String>();

		public AWQLQueryBuilder() {
		}

		public AWQLQueryBuilder(String report) {
			_reports.add(report);
		}

		/**
		 * Writes init before the first element and sep between elements. An empty list writes
		 * nothing, so a query with no filters has no WHERE keyword.
		 */
		private void appendList(StringBuilder sql, List<String> list, String init, String sep) {
			boolean first = true;
			for (String s : list) {
				if(first) {
					sql.append(init);
				} else {
					sql.append(sep);
				}
				sql.append(s);
				first = false;
			}
		}

		public AWQLQueryBuilder column(String name) {
			_fields.add(name);
			return this;
		}

		public AWQLQueryBuilder from(String report) {
			_reports.add(report);
			return this;
		}

		public AWQLQueryBuilder where(String expr) {
			_wheres.add(expr);
			return this;
		}

		public AWQLQueryBuilder during(String dateRange) {
			_dateRanges.add(dateRange);
			return this;
		}

		@Override
		public String toString() {
			// Example: column "A, B", from "R", wheres "A > 0" and "B < 5", and during "S,E" give
			// SELECT A, B FROM R WHERE A > 0 AND B < 5 DURING S,E.
			StringBuilder sql = new StringBuilder("SELECT ");
			appendList(sql, _fields, "", ", ");
			appendList(sql, _reports, " FROM ", ", ");
			appendList(sql, _wheres, " WHERE ", " AND ");
			appendList(sql, _dateRanges, " DURING ", ", ");
			return sql.toString();
		}
	}
	
	/**
	 * Called only after downloadFormat has matched REGEX_DOWNLOAD_FORMATS, so every accepted
	 * format gets an extension. CSV and CSVFOREXCEL share .csv.
	 */
	private String determineFileExtension(String downloadFormat) {
		String ext = "";

		switch (downloadFormat) {
		case "CSV":
		case "CSVFOREXCEL":
			ext = ".csv";
			break;
		case "GZIPPED_CSV":
			ext = ".csv.gz";
			break;
		case "GZIPPED_XML":
			ext = ".xml.gz";
			break;
		case "TSV":
			ext = ".tsv";
			break;
		case "XML":
			ext = ".xml";
			break;
		}

		return ext;
	}

	/**
	 * Returns a yyyyMMdd string for today, yesterday or NdaysAgo, based on the current time from
	 * DateTimeUtilities. Input that is not in relative form yields an empty string.
	 */
	private String convertRelativeDateStringToAdwordsFormat(String relativeDate) throws IllegalArgumentException, ParseException {
		String my_name = "convertRelativeDateStringToAdwordsFormat";
		String dateString = "";

		Pattern p = Pattern.compile(REGEX_RELATIVE_DATE);
		Matcher m = p.matcher(relativeDate);

		// find must run before group can be read; since the whole input already matched, the found
		// group is the entire input.
		if(!Pattern.matches(REGEX_RELATIVE_DATE, relativeDate) || !m.find()) {	
			return dateString; // EMPTY STRING
		}

		String matchedPattern = m.group();

		if(matchedPattern.equals("today")) {
			String todayDate = DateTimeUtilities.GetNowAsString("yyyyMMdd");
			_t.debug(my_name, "calculated date string for "+ matchedPattern +" is : " + todayDate);
			dateString =  todayDate;
		} else if(matchedPattern.equals("yesterday")) {
			DateTime today = DateTimeUtilities.GetNowAsDateTime();
			DateTime yesterday = today.minusDays(1);
			String yesterdayDate = DateTimeUtilities.GetStringFromDate(yesterday, "yyyyMMdd");
			_t.debug(my_name, "calculated date string for "+ matchedPattern +" is : " + yesterdayDate);
			dateString =  yesterdayDate;
		} else {
			// Stripping non-digits leaves the count: 30daysAgo gives 30, and the result is now
			// minus 30 days. A count too large for an int makes parseInt throw.
			int numOfDays = Integer.parseInt(matchedPattern.replaceAll("[^0-9]", ""));
			DateTime today = DateTimeUtilities.GetNowAsDateTime();
			DateTime nDaysAgo = today.minusDays(numOfDays);
			String nDaysAgoDate = DateTimeUtilities.GetStringFromDate(nDaysAgo, "yyyyMMdd");
			_t.debug(my_name, "calculated date string for " + matchedPattern  +" is : " + nDaysAgoDate);
			dateString =  nDaysAgoDate;
		}

		return dateString;
	}
	
	/**
	 * Returns null when the previous local state has no lastEndDate for this step. That case shows
	 * up as an IllegalArgumentException whose message contains "not found"; any other
	 * IllegalArgumentException is rethrown.
	 */
	private DateTime tryGetLastEndDate() throws IllegalArgumentException, ParseException{
		String my_name = "tryGetLastEndDate";
		
		LksDataJson previousLks = _qState.GetPreviousLks();
		String strLastEndDate;
		
		try{
			strLastEndDate = previousLks.GetLocalStringValue(
					_stepJson.getSpecificStepId(),
					"lastEndDate");
		}catch(IllegalArgumentException e){
			if(e.getMessage().contains("not found")){
				// a missing key means there is no previous end date
				return null;
			}else{
				throw e;
			}
		}
		
		// Uses the same pattern that SetOutput writes, so the parsed value keeps its zone for the
		// timezone check in Execute.
		DateTime lastEndDate = DateTimeUtilities.GetDateFromString(strLastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ");
		
		_t.info(my_name, "Previous last date was: " + DateTimeUtilities.GetStringFromDate(lastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		return lastEndDate;
		
	}

	/**
	 * A run is too soon when now minus toleranceForEndDateInDays is still before the last end date
	 * plus toleranceForConsecutiveRuns, or before the day after the last end date, where the next
	 * window starts. With the defaults of 1 day and 1h, a new run proceeds only once at least 25
	 * hours have passed since the stored end date, and not on the day of the previous run.
	 */
	private boolean CurrentRunIsTooSoon(DateTime lastEndDate) throws IllegalArgumentException, ParseException{
			String my_name = "CurrentRunIsTooSoon";

			DateTime tolerable = lastEndDate.plus(_toleranceForConsecutiveRuns);

			// Now is taken in the stored date's zone, so all the comparisons below share one zone.
			DateTime now = DateTimeUtilities.GetNowAsDateTime(tolerable.getZone().getID());

			// Clamping the current time yields now minus toleranceForEndDateInDays, the latest end
			// date this run could use.
			DateTime effectiveNow = GetEffectiveEndDate(now);

			_t.info(my_name, "'effectiveNow'="
							+ DateTimeUtilities.GetStringFromDate(effectiveNow, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ")
							+ " 'tolerable'="
							+ DateTimeUtilities.GetStringFromDate(tolerable, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"),
							_instanceId);

			// The next window starts on the day after the last end, so a run before that day is too soon too.
			return effectiveNow.isBefore(tolerable) || effectiveNow.isBefore(lastEndDate.plusDays(1).withTimeAtStartOfDay());
	}

	/**
	 * Replaces _abs_end_date in place. It is called only in rolling mode, where the parser
	 * guarantees an absolute end date.
	 */
	private void SetEffectiveEndDate() throws IllegalArgumentException, ParseException{
			String my_name = "SetEffectiveEndDate";

			_abs_end_date = GetEffectiveEndDate(_abs_end_date);

			_t.info(my_name, "Set Effective End Date = "
					+ DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
	}

	/**
	 * Clamps a date to now minus toleranceForEndDateInDays, in the date's own zone. The clamped
	 * value carries the current time of day. Example: with tolerance 1, an end date later than one
	 * day ago becomes exactly one day ago, and an earlier end date is returned unchanged.
	 */
	private DateTime GetEffectiveEndDate(DateTime dateToCheck) throws IllegalArgumentException, ParseException {

		final DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());

		final DateTime tolerable = now.minusDays(_toleranceForEndDateInDays);

		if (dateToCheck.isAfter(tolerable)) {
			return tolerable;
		}
		
		return dateToCheck;
	}

	/**
	 * The step reports itself as non-transactional below, so commit and abort do nothing and
	 * rollback throws NotImplementedException.
	 */
	@Override
	public void commit() throws Exception {
		// Do nothing
	}

	@Override
	public void abort() throws Exception {
		// Do nothing
	}

	@Override
	public void rollback() {
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional() {
		return false;
	}

}
