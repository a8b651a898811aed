/*
 * Fetches analytics data from a BrandWatch endpoint as one pipeline step and publishes the
 * returned strings as the step's output. Execute first runs initialize, which decrypts the access
 * token from connection info and reads the endpoint, HTTP method, flags, query parameters and
 * headers from query info into instance fields. With rolling fetch on, it builds a date window
 * from the startDate and endDate query parameters. It moves the start to the day after the end
 * date stored by the previous run and clamps the end to the current time minus a day tolerance,
 * then writes both back into the query parameters. SetOutput stores the results and, for rolling
 * fetch, records the end date so the next run can resume from it.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.plumblets.BrandWatchAnalyticsDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class BrandWatchAnalyticsFetchStep extends BaseStep {
	
	private static final String CLASS_NAME = "BrandWatchAnalyticsFetchStep";
	/**
	 * Plain-text token, decrypted from connection info by ConnectionInfoJsonParser.
	 */
	private String _accessToken;
	private String _httpMethod;
	private String _endPoint;
	private boolean _isPagination = false;
	private boolean _rollingFetch = false;
	/**
	 * How many days the effective end date must lie behind the current time; replaced only when
	 * query info holds a numeric toleranceForEndDateInDays.
	 */
	private int _toleranceForEndDateInDays;
	/**
	 * Minimum gap after the last stored end date before another rolling fetch may run; no query
	 * info field changes it, so it keeps its default.
	 */
	private Period _toleranceForConsecutiveRuns;
	/**
	 * Window bounds used only for rolling fetch, parsed from yyyy-MM-dd and then adjusted in
	 * Execute; the end date is also what SetOutput persists.
	 */
	private DateTime _abs_start_date;
	private DateTime _abs_end_date;
	private Map<String, String> _headers = new HashMap<String, String>();
	/**
	 * Sent with the request; for rolling fetch the startDate and endDate entries are overwritten
	 * with the adjusted window.
	 */
	private Map<String, String> _queryParams = new HashMap<String, String>();
	private List<String> _liJson;
	
	//DEFAULTS
	private static final Period DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS = DateTimeUtilities.GetPeriodFromString("1h"); //1 hour
	private static final int DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS = 1; //1 day less
	
	/**
	 * The tracer uses _taskId, which must already be set by the base constructor.
	 */
	public BrandWatchAnalyticsFetchStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);

		_toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
		_toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
	}
	
	@Override
	protected void initialize() throws Exception {
		// Connection info is parsed before query info; any exception from either reaches the catch
		// in Execute and ends the step with errors.
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		
		QueryInfoJsonParser qijp = new QueryInfoJsonParser();
		qijp.ParseJson();
	}
	
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {

		@Override
		public void ParseJson() throws Exception {

			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

			// The key contains a literal dot, and path treats its argument as one field name, so
			// this reads a top-level field with exactly that name.
			JsonNode at = ci.path("accessToken.xkcd");
			Snippets.ThrowIfNotTextualValueNode(at, "accessToken.xkcd was not found or it did not contain a textual value!");
			_accessToken = CryptoUtilities.decrypt(at.asText(), cryptoProp);
		}
	}
	
	private class QueryInfoJsonParser implements IQueryInfoJson {
		@Override
		public void ParseJson() throws IllegalArgumentException, UnsupportedOperationException {

			JsonNode qi = _stepJson.GetQueryInfoAsObject();
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");

			JsonNode e = qi.path("endPoint");
			Snippets.ThrowIfNotTextualValueNode(e, "endPoint was not found or it did not contain a textual value!");
			_endPoint= e.asText();
			// The textual check alone would accept an empty string, so this second check rejects
			// it.
			Snippets.ThrowIfNullOrEmptyString(_endPoint, "endPoint is a REQUIRED field!");

			JsonNode h = qi.path("httpMethod");
			Snippets.ThrowIfNotTextualValueNode(h, "httpMethod was not found or it did not contain a textual value!");
			_httpMethod = h.asText();
			Snippets.ThrowIfNullOrEmptyString(_httpMethod, "httpMethod is a REQUIRED field!");
			
			// The boolean check runs whether or not the field is present.
			JsonNode rf = qi.path("rollingFetch");
			Snippets.ThrowIfNotBooleanValueNode(rf, "rollingFetch did not contain a boolean value");
			_rollingFetch = rf.asBoolean();

			JsonNode tfedid = qi.path("toleranceForEndDateInDays");
			// An absent or non-numeric value keeps the default of one day.
			if (tfedid.isNumber()) _toleranceForEndDateInDays = tfedid.asInt();

			JsonNode pg = qi.path("pagination");
			Snippets.ThrowIfNotBooleanValueNode(pg, "pagination did not contain a boolean value");
			_isPagination = pg.asBoolean();

			JsonNode qp = qi.path("queryParameters");
			if (qp != null) {
				// An absent queryParameters field yields no fields, so the map keeps only what it
				// already held.
				Iterator<Map.Entry<String,JsonNode>> fieldsIterator = qp.fields();
				while (fieldsIterator.hasNext()) {
					Map.Entry<String,JsonNode> field = fieldsIterator.next();
					Snippets.ThrowIfNotTextualValueNode(field.getValue(), "queryParameters value was not found or it did not contain a textual value!");
					_queryParams.put(field.getKey(), field.getValue().asText());
				}
			}

			JsonNode headerParams = qi.path("headers");
			if (headerParams != null) {
				Iterator<Map.Entry<String,JsonNode>> fieldsIterator = headerParams.fields();
				while (fieldsIterator.hasNext()) {
					Map.Entry<String,JsonNode> field = fieldsIterator.next();
					Snippets.ThrowIfNotTextualValueNode(field.getValue(), "header value was not found or it did not contain a textual value!");
					_headers.put(field.getKey(), field.getValue().asText());
				}
			}
		}
	}
	
	@Override
	public void commit() throws Exception {
		//TODO: Commit a transaction in BrandWatchDataTap or this Step
		
	}

	@Override
	public void abort() throws Exception {
		//TODO:abort a transaction in BrandWatchDataTap or this step
		
	}

	@Override
	public void rollback() {
		//TODO:rollback a committed transaction in BrandWatchDataTap or this step
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional() {
		return false;
	}
	
	@Override
	public void Execute() throws Exception {
		final String my_name = "Execute";
		// The breadcrumb trail records entry, exit or premature exit for this step instance.
		Breadcrumbs bc = new Breadcrumbs(BrandWatchAnalyticsFetchStep.class.getSimpleName(), _appName);
		
		try
		{
			// Parsing runs inside the try, so a bad configuration is logged and ends as a
			// premature exit with errors; stepEnter is recorded only after parsing succeeds.
			initialize();
			bc.stepEnter(_instanceId, _stepJson);

			if (_rollingFetch) {
				// Both dates are required on every run: startDate is used on a first run or when
				// no previous end date is stored, and endDate stays the upper bound.
				if (!(_queryParams.containsKey("startDate") && _queryParams.containsKey("endDate")) ) {
					throw new IllegalArgumentException("Both startDate and endDate should be available in queryParameters for rollingFetch");
				}
				_abs_start_date = DateTimeUtilities.GetDateFromString(_queryParams.get("startDate"), new String[] {"yyyy-MM-dd"});
				_abs_end_date = DateTimeUtilities.GetDateFromString(_queryParams.get("endDate"), new String[] {"yyyy-MM-dd"});
	
				if (!_qState.IsFirstTime()) {
					DateTime lastEndDate = tryGetLastEndDate();
					if (lastEndDate != null) {
						//Compare timezones for this specific prop 
						if (!Snippets.IsSameTimezone(lastEndDate, _abs_end_date, _t, "Specified timezone DOES NOT match the previous run's timezone!")) {
							PrematureExitWithErrors();
							bc.stepPrematureExitWithError(_instanceId, _stepJson);
							return;
						}
						
						// Stopping here is not an error; the step exits cleanly and the next run
						// tries again.
						if (CurrentRunIsTooSoon(lastEndDate)) {
							_t.warn(my_name, "This run is too soon!", _instanceId);
							
							PrematureExitWithoutErrors();
							bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
							return;
						}
						
						//The new start date is the day after the last end date.
						_abs_start_date = lastEndDate.plusDays(1);
					}
				}
				
				// For example, with a one-day tolerance and the current time at day N 10:00, a
				// configured end later than day N-1 10:00 becomes day N-1 10:00.
				SetEffectiveEndDate(); //set the effective end date based on our current tolerance level
				if (!Snippets.IsSameTimezone(_abs_start_date, _abs_end_date, _t,
						"Start and end dates DO NOT have the same timezone!")) {
					PrematureExitWithErrors();
					bc.stepPrematureExitWithError(_instanceId, _stepJson);
					return; // This run can't proceed.
				}
				// Formatting keeps only the day, but _abs_end_date keeps the clamped time, and
				// that full timestamp is what SetOutput stores.
				_queryParams.put("startDate", DateTimeUtilities.GetStringFromDate(_abs_start_date, "yyyy-MM-dd"));
				_queryParams.put("endDate", DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd"));
				
			}
		
			BrandWatchAnalyticsDataTap bwdt = new BrandWatchAnalyticsDataTap(_appName);
			
			bwdt.newRequest()	.setAccessToken(_accessToken)
								.setPaging(_isPagination)
								.setEndPoint(_endPoint)
								.setHttpMethod(_httpMethod)
								.setHeaders(_headers)
								.putQueryParams(_queryParams)
								.execute();
			
			_liJson = bwdt.getResults();
			
			// SetOutput locks the output, so all output values must be set inside it.
			SetOutput();
			
			_t.info(my_name, "Setting the step output in queue state...", _instanceId);
			
			setTransaction();

			_t.info(my_name, "Setting transaction in queue state...", _instanceId);
			
			bc.stepExit(_instanceId, _stepJson);
		}
		
		catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}
	
	private void SetEffectiveEndDate() throws IllegalArgumentException, ParseException {
		final String my_name = "SetEffectiveEndDate";
		_abs_end_date = GetEffectiveEndDate(_abs_end_date);
		
		_t.info(my_name, "Set Effective End Date = " + DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
	}
	
	private DateTime GetEffectiveEndDate(DateTime dateToCheck) throws IllegalArgumentException, ParseException {
		// The current time is taken in the zone of the date being checked, so both sides of the
		// comparison share one zone.
		DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());
		DateTime tolerable = now.minusDays(_toleranceForEndDateInDays);
		// Dates at or before the tolerable point pass through unchanged.
		if (dateToCheck.isAfter(tolerable)) return tolerable;
		return dateToCheck;
	}
	
	private DateTime tryGetLastEndDate() throws IllegalArgumentException, ParseException {
		final String my_name = "tryGetLastEndDate";
		LksDataJson previousLks = _qState.GetPreviousLks();
		String strLastEndDate;
		try {
			// A lookup failure whose message contains "not found" means no end date was stored and
			// yields null; any other IllegalArgumentException propagates.
			strLastEndDate = previousLks.GetLocalStringValue(_stepJson.getSpecificStepId(), "lastEndDate");
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("not found")) {
				return null;
			}
			else
				throw e;
		}
		
		DateTime lastEndDate = DateTimeUtilities.GetDateFromString(strLastEndDate,
				new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ" });
		_t.info(my_name, "Previous last date was: " +
				DateTimeUtilities.GetStringFromDate(lastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		return lastEndDate;
	}
	
	private boolean CurrentRunIsTooSoon(DateTime lastEndDate) throws IllegalArgumentException, ParseException {
		final String my_name = "CurrentRunIsTooSoon";
		
		DateTime tolerable = lastEndDate.plus(_toleranceForConsecutiveRuns);
		DateTime now = DateTimeUtilities.GetNowAsDateTime(tolerable.getZone().getID());
		// GetEffectiveEndDate always clamps the current time, so effectiveNow is the current time
		// minus the end-date tolerance in days.
		DateTime effectiveNow = GetEffectiveEndDate(now);
		
		_t.info(my_name, "'effectiveNow'=" + 
				DateTimeUtilities.GetStringFromDate(effectiveNow, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ") +
				" 'tolerable'=" + 
				DateTimeUtilities.GetStringFromDate(tolerable, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"),
				_instanceId);

		// For example, with defaults, a run at day N 10:00 stores day N-1 10:00; a run at day N
		// 10:30 gives effectiveNow day N-1 10:30, before the tolerable day N-1 11:00, so it is too
		// soon, while a run at day N 11:30 proceeds.
		return effectiveNow.isBefore(tolerable);
	}
	
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException
	{
		// The output is stored as a String array so it matches the "StringArray" type label.
		Object out = _liJson.toArray(new String[_liJson.size()]);	//Convert from List<String> to Object typed as String[]
		_output	.setOutput("StringArray", out)
				.setIHadNoErrors()
				.setNextStepCanProceed()
				.setWriteMyLksBeforeExit();
		
		if (_rollingFetch) {
			// Builds the key local/<specific step id>/lastEndDate, the same step id and name
			// tryGetLastEndDate reads back on the next run.
			String keyPathLastEndDate = 
					(new StringBuilder()).append("local")
										.append("/")
										.append(_stepJson.getSpecificStepId()).
												append("/").
												append("lastEndDate")
										.toString();
			
			_output.setLksStringValue(keyPathLastEndDate,
					DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));
		}
		// Locking comes after every value is set, and the base SetOutput then publishes the locked
		// output.
		_output.lock();
		super.SetOutput();
	}
	
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
	{
		// The base SetOutput is called directly, bypassing this class's SetOutput, so a premature
		// exit writes neither results nor a new lastEndDate.
		super.PrematureExitWithErrors();
		super.SetOutput();
	}

	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException
	{
		super.PrematureExitWithoutErrors();
		super.SetOutput();
	}

	@Override
	protected void setTransaction() {
		//TODO: implement nested setTransaction
	}
}
