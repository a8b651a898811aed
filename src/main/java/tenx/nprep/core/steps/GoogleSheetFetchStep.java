/*
 * Fetches a Google Sheets range as one pipeline step and exposes the rows as an in-memory SQL
 * table for later steps. Execute first runs initialize, whose two inner parsers copy connection
 * info and query info from the step JSON into the private fields. It then passes those fields to a
 * GoogleSheetsDataTap and calls the tap's execute in a retry loop: server errors get a short
 * fixed-delay retry, concurrent-connection errors get a doubling back-off, and any other failure
 * ends the run. On success the tap's row count and in-memory connection go into the step output,
 * and any exception is routed to PrematureExitWithErrors instead of propagating.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tenx.common.plumblets.GoogleSheetsDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class GoogleSheetFetchStep extends BaseStep{

	private static final String CLASS_NAME = "GoogleSheetFetchStep";
	/* Retry and exponential backoff settings for the data fetch */
	private static final int MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH = 2;
	/**
	 * Pause before retrying after a server error; because MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH is 2,
	 * at most one such retry happens.
	 */
	private static final int DELAY_BEFORE_RETRY_IN_SECONDS = 1;
	/**
	 * canExponentialBackOff compares this bound against the next sleep interval, not against the
	 * total time already spent waiting.
	 */
	private static final int EXPONENTIAL_BACKOFF_MAX_ELAPSED_TIME_IN_MILLI_SECONDS =  300000; // 300 seconds.
	/**
	 * Not final: Execute doubles this after each back-off sleep, and the value carries over for
	 * the life of the instance. Starting at 5000, the sleeps are 5000, 10000, 20000, 40000, 80000
	 * and 160000 ms; the next value, 320000, is not below 300000, so a seventh such error is
	 * rethrown.
	 */
	private int EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS = 5000; // 5 seconds.
	/**
	 * The four credential fields stay null unless the connection info contains refreshToken.xkcd;
	 * they are passed to the tap either way.
	 */
	private String _refreshToken;
	private String _accessToken;
	private String _clientId;
	private String _clientSecret;
	private String _spreadsheet_id;
	private String _sheetName;
	private String _rangeNotation;
	private String _majorDimension;
	private String _valueRenderOption;
	private String _dateTimeRenderOption;
	private int _ignoreTopRows =0;
	private static final String REGEX_MAJOR_DIMENSIONS = "ROWS|COLUMNS";
	/**
	 * Pattern.matches needs the whole string to match, so "A1:C10" and "A:C" pass, a bare ":" also
	 * passes, and "Sheet1!A1:C10" or a single "A1" fails.
	 */
	private static final String REGEX_RANGE_NOTATION = "[a-zA-Z0-9]*:[a-zA-Z0-9]*";
	/**
	 * These patterns are case-sensitive, so "rows" or "formula" is rejected.
	 */
	private static final String REGEX_VALUE_RENDER_OPTION = "FORMATTED_VALUE|UNFORMATTED_VALUE|FORMULA";
	private static final String REGEX_DATETIME_RENDER_OPTION = "SERIAL_NUMBER|FORMATTED_STRING";
	/**
	 * -1 means no timeout was given; Execute sets the tap timeout only when this value is
	 * positive.
	 */
	private int _timeoutMilliseconds = -1;
	/**
	 * Counts every attempt in Execute, whichever error path caused the retry, and is never reset.
	 */
	private int _numberOfTriesForDataFetch = 0;
	private Connection _sqliteConnection;
	private HashMap<String, String> _columnDatatypes;


	public GoogleSheetFetchStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson,qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);


	}

	/**
	 * Commit and abort do nothing and rollback throws, consistent with isTransactional returning
	 * false.
	 */
	@Override
	public void commit() throws Exception {
	}

	@Override
	public void abort() throws Exception {

	}

	@Override
	public void rollback() {
		throw new NotImplementedException();	
	}

	@Override
	public boolean isTransactional() {
		return false;
	}


	@Override
	protected void initialize() throws Exception{
		// Connection info is parsed before query info, so a bad spreadsheetId or credential fails
		// before any query field is checked.
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		QueryInfoJsonParser qijp = new QueryInfoJsonParser();
		qijp.ParseJson();
	}

	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);

		try {
			// Because initialize runs inside the try, a parse failure ends through
			// PrematureExitWithErrors; because it runs before stepEnter, that failure is reported
			// without a prior stepEnter call.
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			TraceParameters(my_name);

			GoogleSheetsDataTap gsTap = new GoogleSheetsDataTap(_appName);
			gsTap.setConnectionInfo(_spreadsheet_id, _clientId, _clientSecret, _accessToken, _refreshToken);
			gsTap.setApplicationName(_appName);
			gsTap.setSheetName(_sheetName);
			gsTap.setRange(_rangeNotation);
			gsTap.setMajorDimension(_majorDimension);
			gsTap.setValueRenderOption(_valueRenderOption);
			gsTap.setDateTimeRenderOption(_dateTimeRenderOption);
			gsTap.setIgnoreTopRows(_ignoreTopRows);
			
			// Zero, negatives and the -1 set for an absent or non-numeric timeout all leave the
			// tap's timeout untouched.
			if(_timeoutMilliseconds > 0) {
				gsTap.setTimeOutInMilliseconds(_timeoutMilliseconds);
			}
					
			boolean done = false;
			// Each pass is one fetch attempt. Example: attempt 1 fails with a 500, the counter is
			// 1, 1 < 2, so the loop sleeps 1 s; attempt 2 fails with a 500, 2 < 2 is false, the
			// text lacks the concurrent-connection marker, so the exception is rethrown.
			while(!done) {				
				_numberOfTriesForDataFetch++;				
				_t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + " ====> Trying to fetch GoogleSheets data", _instanceId);
				try {				
				gsTap.execute();
				done = true;
				}catch (Exception e) {
					if(isServerInternalError(e) && canRetryExecution()){
						_t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>FAILED: the GoogleSheets data fetch", _instanceId);
						_t.warn(my_name, e, _instanceId);
						Thread.sleep(DELAY_BEFORE_RETRY_IN_SECONDS*1000);
					} else if(areToManyConcurrentConnections(e) && canExponentialBackOff()){
						_t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>FAILED: the GoogleSheets data fetch", _instanceId);
						_t.warn(my_name, e, _instanceId);
						Thread.sleep(EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS);
						EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS*=2;						
					}else{						
						// The outer catch below receives this, so callers of Execute never see it.
						throw e;
					}

				}
			}
			
			_output.setFinalState("FetchedRowsCount", gsTap.getFetchedRowsCount());
			// _sqliteConnection must be set before SetOutput runs, because SetOutput wraps it in
			// an InMemTableOutput.
			_sqliteConnection = gsTap.toInMemTable();
			_t.info(my_name, "Fetched GoogleSheet data to in-memory database...", _instanceId);
			SetOutput();
			_t.info(my_name, "Setting the step output in queue state...", _instanceId);
			setTransaction();			
			_t.info(my_name, "Setting transaction in queue state...", _instanceId);
			bc.stepExit(_instanceId, _stepJson);

		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}		
	}

	/**
	 * True only when the first attempt has just failed, since the counter is already incremented
	 * before each attempt.
	 */
	private boolean canRetryExecution() {		
		return _numberOfTriesForDataFetch < MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH ? true : false;
	}
	
	private boolean canExponentialBackOff(){
		return EXPONENTIAL_BACKOFF_INTERVAL_TIME_IN_MILLI_SECONDS < EXPONENTIAL_BACKOFF_MAX_ELAPSED_TIME_IN_MILLI_SECONDS ? true : false;
	}

	/**
	 * Searches the full stack trace text, which includes nested causes, so the marker is found
	 * even if the tap wraps the original exception; the match is case-sensitive.
	 */
	boolean isServerInternalError(Exception e) {
		String errorMessage = ExceptionUtils.getStackTrace(e);
		if ( errorMessage.contains("500 Internal Server Error")) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Uses the same case-sensitive stack-trace substring test as isServerInternalError.
	 */
	boolean areToManyConcurrentConnections(Exception e) {
		String errorMessage = ExceptionUtils.getStackTrace(e);
		if ( errorMessage.contains("too many concurrent connections")) {
			return true;
		}else {
			return false;
		}
	}


	/**
	 * Credential values are not logged; only a fixed note about the refresh token is written.
	 */
	private void TraceParameters(String methodName) {

		_t.debug(methodName, ".....................................................................", _instanceId);
		_t.debug(methodName, "specific-wf-id=" + _qState.GetQueueJson().getGroupId(), _instanceId);
		_t.debug(methodName, "specific-q-id=" + _qState.GetQueueJson().getJobId(), _instanceId);
		_t.debug(methodName, "specific-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
		_t.debug(methodName, "spreadsheet_id =" + _spreadsheet_id, _instanceId);
		_t.debug(methodName, "Using refresh token for this fetch...", _instanceId);
		_t.debug(methodName, "sheetName = " + _sheetName, _instanceId);
		_t.debug(methodName, "majorDimension = " + _majorDimension, _instanceId);
		_t.debug(methodName, "rangeNotation = " + _rangeNotation, _instanceId);
		_t.debug(methodName, "valueRenderOption = " + _valueRenderOption, _instanceId);
		_t.debug(methodName, "dateTimeRenderOption = " + _dateTimeRenderOption, _instanceId);
		_t.debug(methodName, "ignoreTopRows = " + _ignoreTopRows, _instanceId);
		_t.debug(methodName, "appName = " + _appName, _instanceId);		
		_t.debug(methodName, ".....................................................................");
	}

	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithErrors";
		// Calls the base SetOutput directly rather than this class's override, so a failed run
		// gets neither the InMemTable entry nor the success flags that the override sets.
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);

	}

	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithoutErrors";
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}


	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		// Uses "GS" as the source name and gives no version; InMemTableOutput copies
		// _columnDatatypes and turns null into an empty map.
		InMemTableOutput imto = new InMemTableOutput("GS", null, _sqliteConnection, _columnDatatypes);
		_output.setOutput("InMemTable", imto)
		.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit();

		// The output is locked only after the InMemTable entry and flags are set, and then the
		// base SetOutput runs.
		_output.lock();
		super.SetOutput();
	}

	/**
	 * Execute and both premature exits call this, but the override writes no transaction state.
	 */
	@Override
	protected void setTransaction() {	
	}


	/**
	 * spreadsheetId must be non-empty text, and timeoutMilliseconds is optional. The four
	 * encrypted credentials are all-or-nothing, keyed on refreshToken.xkcd: when it is present,
	 * the other three must also be text, and every decrypted value must be non-empty.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

			JsonNode pi = ci.path("spreadsheetId");
			Snippets.ThrowIfNotTextualValueNode(pi, "spreadsheetId was not found or it did not contain a textual value!");
			_spreadsheet_id = pi.asText();
			Snippets.ThrowIfNullOrEmptyString(_spreadsheet_id, "spreadsheetId is a REQUIRED field!");

			JsonNode timeout = ci.path("timeoutMilliseconds");
			if(timeout.isNumber()) {
				_timeoutMilliseconds = timeout.asInt();
			}
			else {	
				_timeoutMilliseconds = -1;
			}
			
			// rt is only checked for presence, not for being text, before asText; each value is
			// decrypted with the crypto properties loaded above.
			JsonNode rt = ci.path("refreshToken.xkcd");
			if (!rt.isMissingNode()) {
				_refreshToken = CryptoUtilities.decrypt(rt.asText(),cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(_refreshToken, "refreshToken.xkcd cannot be null or empty!");	

				JsonNode at = ci.path("accessToken.xkcd");
				Snippets.ThrowIfNotTextualValueNode(at, "accessToken.xkcd is a REQUIRED field!");
				_accessToken = CryptoUtilities.decrypt(at.asText(), cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(_accessToken, "accessToken.xkcd cannot be null or empty!");	

				JsonNode cid = ci.path("clientId.xkcd");
				Snippets.ThrowIfNotTextualValueNode(cid, "clientId.xkcd is a REQUIRED field!");
				_clientId = CryptoUtilities.decrypt(cid.asText(),cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(_clientId, "clientId.xkcd cannot be null or empty!");	

				JsonNode cs = ci.path("clientSecret.xkcd");
				Snippets.ThrowIfNotTextualValueNode(cs, "clientSecret.xkcd is a REQUIRED field!");
				_clientSecret = CryptoUtilities.decrypt(cs.asText(), cryptoProp);
				Snippets.ThrowIfNullOrEmptyString(_clientSecret, "clientSecret.xkcd cannot be null or empty!");	
			}
		}
	}
		
	/**
	 * sheetName is required and must be non-empty. The four other texts are optional: a missing
	 * key reads as empty text through asText, skips its pattern check, and is passed to the tap
	 * unchanged.
	 */
	private class QueryInfoJsonParser implements IQueryInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode qi = _stepJson.GetQueryInfoAsObject();

			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");

			JsonNode m = qi.path("sheetName");
			Snippets.ThrowIfNotTextualValueNode(m, "sheetName was not found or it did not contain a textual value!");
			_sheetName = m.asText();
			Snippets.ThrowIfNullOrEmptyString(_sheetName, "sheetName is a REQUIRED field!");


			JsonNode d = qi.path("rangeNotation");
			_rangeNotation = d.asText();
		
			if(!_rangeNotation.equals("") && !Pattern.matches	(REGEX_RANGE_NOTATION, _rangeNotation)) {
				throw new IllegalArgumentException("The provided rangeNotation '" + _rangeNotation + "' was not recognized ! ") ;
			}			

			JsonNode md = qi.path("majorDimension");
			_majorDimension = md.asText();
			if(!_majorDimension.equals("") && !Pattern.matches(REGEX_MAJOR_DIMENSIONS, _majorDimension)) {
				throw new IllegalArgumentException("The provided majorDimension '" + _majorDimension + "' was not recognized ! ") ;
			}

			JsonNode vro = qi.path("valueRenderOption");
			_valueRenderOption = vro.asText();
			if(!_valueRenderOption.equals("") && !Pattern.matches(REGEX_VALUE_RENDER_OPTION, _valueRenderOption)) {
				throw new IllegalArgumentException("The provided valueRenderOption '" + _valueRenderOption + "' was not recognized ! ") ;
			}

			JsonNode dtro = qi.path("dateTimeRenderOption");
			_dateTimeRenderOption  = dtro.asText();
			if(!_dateTimeRenderOption.equals("") && !Pattern.matches(REGEX_DATETIME_RENDER_OPTION, _dateTimeRenderOption)) {
				throw new IllegalArgumentException("The provided dateTimeRenderOption '" + _dateTimeRenderOption + "' was not recognized ! ") ;
			}
			
			JsonNode ignoreRows = qi.path("ignoreTopRows");
			// Only numeric nodes are used, and asInt truncates, so 2.7 gives 2; a quoted "2" is
			// not numeric and leaves the value at 0.
			if(ignoreRows.isNumber()) {
				_ignoreTopRows = ignoreRows.asInt();
			}
			else {	
				_ignoreTopRows = 0;
			}
		}
	}


}
