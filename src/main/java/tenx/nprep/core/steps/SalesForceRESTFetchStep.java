/*
 * Fetches records from the Salesforce REST API with a SOQL query built from the step's
 * connection-info and query-info JSON, and can resume a rolling date window from the previous run.
 * Execute first calls initialize, whose two inner parsers fill the credential, query, sort and
 * date fields. In rolling mode it then replaces the start date with the day after the stored
 * lastEndDate and caps the end date. Both dates are widened to whole days and added as
 * SystemModStamp filters, and SOQLQueryBuilder assembles the query that SalesForceRESTDataTap
 * runs. SetOutput publishes the result pages and, in rolling mode, stores the capped end date in
 * LKS for the next run.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.plumblets.SalesForceRESTDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.json.JsonUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/**
 * SalesForceRESTFetchStep builds a SOQL string based on the information provided in the JSON,
 * then fetches data through SalesForceRESTDataTap.
 * It also supports rolling fetch.
 */
public class SalesForceRESTFetchStep extends BaseStep {
	private static final String CLASS_NAME = "SalesForceRESTFetchStep";
	/**
	 * Minimum gap after the stored lastEndDate before another rolling run may fetch; a textual
	 * toleranceForConsecutiveRuns in the query info replaces it.
	 */
	private static final Period DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS = DateTimeUtilities.GetPeriodFromString("1h");
	/**
	 * Days subtracted from the current time to cap the end date; a numeric
	 * toleranceForEndDateInDays in the query info replaces it.
	 */
	private static final int DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS = 1; // i.e. yesterday

	/**
	 * An absolute date is a yyyy-MM-dd date, one whitespace character, then a zone id made of
	 * letters, slashes, underscores or hyphens, such as "Europe/London".
	 */
	private final static String REGEX_ABSOLUTE_DATE = "[0-9]{4}-[0-9]{2}-[0-9]{2}[\\s][a-zA-Z\\/\\_\\-]+"; // absolute
	/**
	 * Used with Pattern.matches, so the whole operator must equal one alternative; lower-case or
	 * unknown operators are rejected by the parser.
	 */
	private final static String REGEX_OPERATORS 	= "=|!=|>|>=|<|<=|IN|NOT_IN|STARTS_WITH|ENDS_WITH|CONTAINS|INCLUDES|EXCLUDES";
	/**
	 * Only upper-case ASC or DESC pass; "asc" is rejected when the sort node is parsed.
	 */
	private final static String REGEX_SORT_OPERATORS  = "ASC|DESC";


	/**
	 * Accepts "today", "yesterday" or digits followed by daysAgo, such as "7daysAgo".
	 */
	private final static String REGEX_RELATIVE_DATE = "today|yesterday|[0-9]+(daysAgo)"; // relative


	/**
	 * Field for both date-range filters; buildSOQLString also compares against it to leave the
	 * value unquoted.
	 */
	private final static String SALESFORCE_SYSTEMMODSTAMP 	= "SystemModStamp";
	/**
	 * Emitted before the nulls option in ORDER BY; its lower-case form is the JSON key read under
	 * sort.
	 */
	private final static String SALESFORCE_ORDER_NULLS 		= "NULLS";

	/**
	 * Set from the required rollingFetch boolean; when true, the parser rejects relative dates.
	 */
	private boolean _rollingFetch = false;

	private int      _toleranceForEndDateInDays;
	private Period   _toleranceForConsecutiveRuns;

	/**
	 * For each of start and end, the parser sets exactly one of the absolute or relative field and
	 * clears the other.
	 */
	private DateTime _abs_start_date;  // initial_start_date
	private DateTime _abs_end_date;    // final_end_date
	private String   _relative_start_date;
	private String   _relative_end_date;

	/**
	 * Day-aligned bounds inserted unquoted into the two SystemModStamp WHERE clauses.
	 */
	private String   _systemModStampStart;
	private String   _systemModStampEnd;

	private String   _consumerKey;
	private String   _consumerSecret;
	private String 	 _securityToken;
	private String   _userName;
	private String   _password;
	private String   _baseURL;
	private String   _apiVersion;

	private String	_soqlQuery;
	private String  _sfFields;
	private String  _sfObject;
	/**
	 * User filters from the query info; Execute appends the two date filters after them.
	 */
	private List<SalesForceFilter> _sfFilters;

	private String  	_sortField;
	private String  	_sortOrder;
	private String  	_sortNullsValue;
	private String      _groupByFieldList; 	// comma separated list of fields
	private String      _havingCondition;

	/**
	 * Result pages from the data tap, each one a JSON string; published as the step's StringArray
	 * output.
	 */
	private List<String> _apiResponseJson;



	/**
	 * The defaults set here stay in effect unless initialize finds overriding values in the query
	 * info.
	 */
	public SalesForceRESTFetchStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		_sfFilters                 = new ArrayList<SalesForceFilter>();
		_toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
		_toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
	}
	//=================================================================================================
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
		// No transaction is kept, so commit, abort, rollback and setTransaction do nothing.
		return false;
	}
	//=================================================================================================
	@Override
	protected void initialize() throws Exception {
		// parse connection info json
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		// Every connection value is required; a missing or empty one throws out of initialize.
		cijp.ParseJson();
		// parse query info json
		QueryInfoJsonParser qijp = new QueryInfoJsonParser();
		// Fills the query parts and dates that Execute's rolling logic and buildSOQLString read.
		qijp.ParseJson();
	}

	@Override
	public void Execute() throws Exception {
		final String my_name = "Execute";
		// step 0:
		initialize();
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		// Each return path below records its own breadcrumb: error exit, no-error exit or normal
		// exit.
		bc.stepEnter(_instanceId, _stepJson);

		// step 1:
		String   finalStartDate = null;
		String     finalEndDate = null;

		try {
			// The parser forbids relative dates here, so both absolute dates are non-null inside
			// this block.
			if (_rollingFetch)
			{
				// Let's quickly check the timezone:
				DateTime lastEndDate = _qState.IsFirstTime() ? null : tryGetLastEndDate();
				// A null here means a first run or a previous LKS with no lastEndDate for this step. The
				// configured start date is then kept, but the end date is still capped below.
				if (lastEndDate != null) {
					// The stored end date must carry the same zone as the configured end date;
					// otherwise the step exits with errors.
					if(!Snippets.IsSameTimezone(lastEndDate, _abs_end_date, _t, "Specified timezone DOES NOT match the previous run's timezone!")){
						PrematureExitWithErrors();
						bc.stepPrematureExitWithError(_instanceId, _stepJson);
						return;
					}
					// Check if this run is too soon:
					if(CurrentRunIsTooSoon(lastEndDate)) {
						_t.warn(my_name, "This run is too soon!", _instanceId);
						PrematureExitWithoutErrors();
						bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
						return;
					} else {
						// The new window starts one day after the stored end; withTime(0,0,0,0)
						// below then pulls it back to midnight. So if the last run ended on day D,
						// this run covers day D+1 from 00:00:00 onward.
						_abs_start_date = lastEndDate.plusDays(1);
					}
				}
				// We are OK here. Go ahead set the effective end date
				SetEffectiveEndDate();
				// Consider doing a check here to make sure after setting the start date, range is good or not

				if(!Snippets.IsSameTimezone(_abs_start_date, _abs_end_date, _t, "Start and end dates DO NOT have the same timezone!")){
					// Reached after SetEffectiveEndDate has capped the end date; a start taken
					// from the stored lastEndDate may carry a different zone than the configured
					// end date.
					PrematureExitWithErrors();
					bc.stepPrematureExitWithError(_instanceId, _stepJson);
					return;
				}
			}

			// step 2: build start and end dates
			if (_abs_start_date != null) {
				// The 'Z' in this pattern is a quoted literal, so the date is written in its own
				// zone's local time with a Z suffix.
				finalStartDate = DateTimeUtilities.GetStringFromDate(_abs_start_date,"yyyy-MM-dd'T'HH:mm:ss'Z'");
			}
			if (_abs_end_date != null) {
				finalEndDate = DateTimeUtilities.GetStringFromDate(_abs_end_date,"yyyy-MM-dd'T'HH:mm:ss'Z'");
			}
			// A relative value replaces the absolute one; the parser sets only one per pair, so at
			// most one of each source is present.
			if(_relative_start_date != null) {
				finalStartDate =_relative_start_date;
			}
			if(_relative_end_date != null) {
				finalEndDate =_relative_end_date;
			}

			if (finalStartDate != null && finalEndDate != null) {
				// Both strings are parsed back so the range can be checked and aligned to whole
				// days.
				DateTime startDate = DateTimeUtilities.GetDateFromString(finalStartDate, new String[]{"yyyy-MM-dd'T'HH:mm:ss'Z'"});
				DateTime endDate = DateTimeUtilities.GetDateFromString(finalEndDate, new String[]{"yyyy-MM-dd'T'HH:mm:ss'Z'"});

				// The IllegalArgumentException is caught below and turns into an error exit.
				if (startDate.isAfter(endDate))
				{
					_t.warn(my_name, "Start date should always be earlier than End Date!");
					throw new IllegalArgumentException("Start date should be earlier than End date!");
				}

				// Widens the range to whole days: a start at D 15:30 becomes D 00:00:00, and an
				// end at E 10:00 becomes E 23:59:59.
				_systemModStampStart = startDate.withTime(0,0,0,0).toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
				_systemModStampEnd = endDate.withTime(23,59, 59,59).toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
			}


			//add date filters
			SalesForceFilter dateFromFilter = new SalesForceFilter(SALESFORCE_SYSTEMMODSTAMP,">=",_systemModStampStart);
			// Added last to the same filter list, so the date bounds are ANDed with the user
			// filters and appear at the end of WHERE.
			_sfFilters.add(dateFromFilter);
			SalesForceFilter dateToFilter = new SalesForceFilter(SALESFORCE_SYSTEMMODSTAMP,"<=",_systemModStampEnd);
			_sfFilters.add(dateToFilter);
			// build SOQL string

			_soqlQuery = buildSOQLString();

			System.out.println(_soqlQuery);

            // Uses the credentials decrypted by ConnectionInfoJsonParser and the query built
            // above.
            SalesForceRESTDataTap dt = new SalesForceRESTDataTap(_appName);
				dt.newRequest()
				  .setBaseUrl(_baseURL)
				  .setApiVersion(_apiVersion)
				  .setConsumerKey(_consumerKey)
				  .setConsumerSecret(_consumerSecret)
				  .setUserName(_userName)
				  .setPassword(_password)
				  .setSecurityToken(_securityToken)
				  .setSOQLQuery(_soqlQuery)
				  .execute();
				_apiResponseJson = dt.getResults();            

		} catch (Exception e) {
			// Any failure from the rolling checks through the API call is traced and ends the step
			// with errors.
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
			return;
		}
		// in case there is no records found[even if responseJson has a single element], need to trigger PrematureExitWithoutErrors
		if (_apiResponseJson.size() == 1 && "0".equals(JsonUtilities.getJsonNode(_apiResponseJson.get(0).toString()).path("totalSize").asText())){
			_t.debug(my_name, "There are no records returned from the API.");
			PrematureExitWithoutErrors();
			bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
			return;
		}

		// Write output to our local LKS.
		SetOutput();
		_t.info(my_name, "Setting the step output in queue state...", _instanceId);

		setTransaction();
		_t.info(my_name, "Setting transaction in queue state...", _instanceId);

		bc.stepExit(_instanceId, _stepJson);
	}

	@Override
	protected void setTransaction() {
		//noop
	}

	/**
	 * Builds the SOQL query string for the Salesforce REST API
	 */
	private String buildSOQLString() {
		final String my_name = "buildSOQLString";

		// Each filter becomes one WHERE clause, and the builder joins them with AND.
		SOQLQueryBuilder q = new SOQLQueryBuilder();

		q.field(_sfFields);
		q.from(_sfObject);

		// ORDER BY, GROUP BY and HAVING are added only inside this block; in Execute's flow the
		// two date filters always make the list non-empty.
		if(_sfFilters.size() > 0) {
			for(SalesForceFilter f : _sfFilters) {
				switch(f.getOperator()) {
				case "STARTS_WITH":
					// LIKE operators quote the value and add % wildcards: STARTS_WITH on Name with
					// value "Ab" gives Name LIKE 'Ab%'.
					q.where(f.getField() + " LIKE '" + f.getFieldValue() + "%' ");
					break;
				case "ENDS_WITH":
					q.where(f.getField() + " LIKE '%" + f.getFieldValue() + "' ");
					break;
				case "CONTAINS":
					q.where(f.getField() + " LIKE '%" + f.getFieldValue() + "%' ");
					break;
				case "IN":
					// Set operators insert the value raw inside parentheses, so the JSON value
					// must already be a quoted, comma-separated list such as 'a','b'.
					q.where(f.getField() + " IN (" + f.getFieldValue() + ") ");
					break;
				case "NOT_IN":
					q.where(f.getField() + " NOT IN (" + f.getFieldValue() + ") ");
					break;
				case "EXCLUDES":
					q.where(f.getField() + " EXCLUDES (" + f.getFieldValue() + ") ");
					break;
				case "INCLUDES":
					q.where(f.getField() + " INCLUDES (" + f.getFieldValue() + ") ");
					break;
				default:
					//@SystemModStamp needs to be passed without quotes.
					if(!f.getField().equals(SALESFORCE_SYSTEMMODSTAMP)) {
						q.where(f.getField() + " " + f.getOperator() + " '" + f.getFieldValue() + "' ");
					} else {
						q.where(f.getField() + " " + f.getOperator() + " " + f.getFieldValue() + " ");
					}
					break;

				}
			}

			// A nulls value "last" gives "NULLS LAST"; with none set, an empty string is appended.
			String sortNulls = (_sortNullsValue != null) ? (SALESFORCE_ORDER_NULLS + " " + _sortNullsValue.toUpperCase()) : "";
			// ORDER BY is emitted only when both the sort field and the sort order are given.
			if ((_sortField != null) && (_sortOrder != null))
				q.orderBy(_sortField + " " + _sortOrder + " " + sortNulls);

			// GROUP BY and HAVING text is copied verbatim from the query info.
			if(_groupByFieldList !=null && !_groupByFieldList.equals("") ) {
				q.groupBy(_groupByFieldList);
			}

			if(_havingCondition !=null && !_havingCondition.equals("") ) {
				q.having(_havingCondition);
			}

			_t.debug(my_name, _soqlQuery);
		}
		return q.toString();
	}




	/**
	 * Turns a relative keyword into a date string at parse time: "today" gives the current time,
	 * "yesterday" gives 23:59:59.999 of the previous day, and "NdaysAgo" gives the current time
	 * minus N days; a non-matching input gives an empty string.
	 */
	private String convertRelativeDateStringToSalesForceFormat(String relativeDate) throws IllegalArgumentException, ParseException {
		final String my_name = "convertRelativeDateStringToSalesForceFormat";

		String dateString = "";

		Pattern p = Pattern.compile(REGEX_RELATIVE_DATE);
		Matcher m = p.matcher(relativeDate);

		// After the full-match check, find returns the whole input as the group.
		if(Pattern.matches(REGEX_RELATIVE_DATE, relativeDate)) {
			if(m.find()) {
				String matchedPattern = m.group();
				if(matchedPattern.equals("today")) {
					String todayDate = DateTimeUtilities.GetNowAsString("yyyy-MM-dd'T'HH:mm:ss'Z'");
					_t.debug(my_name, "calculated date string for " + matchedPattern + " is : " + todayDate);
					dateString = todayDate;
				} else if(matchedPattern.equals("yesterday")) {
					DateTime today = DateTimeUtilities.GetNowAsDateTime();
					DateTime yesterday = today.minusDays(1).withTime(23,59,59,999);	//setting time to EOD
					String yesterdayDate = DateTimeUtilities.GetStringFromDate(yesterday, "yyyy-MM-dd'T'HH:mm:ss'Z'");
					_t.debug(my_name, "calculated date string for " + matchedPattern + " is : " + yesterdayDate);
					dateString = yesterdayDate;
				} else {
					// Strips every non-digit: "12daysAgo" becomes 12; a digit string too long for
					// int makes parseInt throw.
					int numOfDays = Integer.parseInt(matchedPattern.replaceAll("[^0-9]", ""));
					DateTime today = DateTimeUtilities.GetNowAsDateTime();
					DateTime nDaysAgo = today.minusDays(numOfDays);
					String nDaysAgoDate = DateTimeUtilities.GetStringFromDate(nDaysAgo, "yyyy-MM-dd'T'HH:mm:ss'Z'");
					_t.debug(my_name, "calculated date string for " + matchedPattern + " is : " + nDaysAgoDate);
					dateString = nDaysAgoDate;
				}
			}

		}
		return dateString;
	}


	// This one checks for consecutive runs and will reject any queue that are run too soon.
	private boolean CurrentRunIsTooSoon (DateTime lastEndDate) throws IllegalArgumentException, ParseException
	{
		// With a stored end at D 00:00, a one-hour tolerance and a one-day cap, a run at D+1 10:00
		// gives effectiveNow D 10:00, which is before D+1 and so too soon; a run at D+2 10:00
		// gives D+1 10:00 and may proceed.
		final String my_name = "CurrentRunIsTooSoon";

		// Determine tolerable date
		DateTime tolerable = lastEndDate.plus(_toleranceForConsecutiveRuns);
		// Determine current time in the timezone we are dealing with
		DateTime now = DateTimeUtilities.GetNowAsDateTime(tolerable.getZone().getID());
		// Determine effective now i.e. exclude any data within the tolerance period
		DateTime effectiveNow = GetEffectiveEndDate(now);

		_t.info(my_name, "'effectiveNow'=" + DateTimeUtilities.GetStringFromDate(effectiveNow, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ") +
				" 'tolerable'=" + DateTimeUtilities.GetStringFromDate(tolerable, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		// The next window starts a day after the last end, so it has nothing to fetch before then.
		return effectiveNow.isBefore(tolerable) || effectiveNow.isBefore(lastEndDate.plusDays(1));
	}

	private DateTime tryGetLastEndDate() throws IllegalArgumentException, ParseException
	{
		// Returns null when the previous LKS lookup throws IllegalArgumentException with "not
		// found" in its message; other failures are rethrown.
		final String my_name = "tryGetLastEndDate";

		LksDataJson previousLks = _qState.GetPreviousLks();
		String strLastEndDate;
		try {
			// Reads the value that SetOutput wrote under the same specific step id and the key
			// lastEndDate.
			strLastEndDate = previousLks.GetLocalStringValue(_stepJson.getSpecificStepId(), "lastEndDate");
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("not found"))
				return null;
			else
				throw e;
		}
		//
		DateTime lastEndDate = DateTimeUtilities.GetDateFromString(strLastEndDate, new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
		//
		_t.info(my_name, "Previous last date was: " + DateTimeUtilities.GetStringFromDate(lastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
		//
		return lastEndDate;
	}

	/**
	 * Caps a date at the current time minus _toleranceForEndDateInDays in that date's own zone:
	 * with a one-day tolerance, an end date in the future becomes this time yesterday, while an
	 * older date is returned unchanged.
	 */
	private DateTime GetEffectiveEndDate (DateTime dateToCheck) throws IllegalArgumentException, ParseException
	{
		// Determine current time in the timezone we are dealing with
		DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());
		// Determine tolerable date
		DateTime tolerable = now.minusDays(_toleranceForEndDateInDays);
		//
		if (dateToCheck.isAfter(tolerable))
			return tolerable;
		else
			return dateToCheck;
	}

	private void SetEffectiveEndDate () throws IllegalArgumentException, ParseException
	{
		final String my_name = "SetEffectiveEndDate";

		// This capped value is also what SetOutput stores as the next lastEndDate.
		_abs_end_date = GetEffectiveEndDate(_abs_end_date);
		_t.info(my_name, "Set Effective End Date = " + DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
	}

	//
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		// Copies the page list into a String[] published with the type name StringArray.
		Object out = _apiResponseJson.toArray(new String[_apiResponseJson.size()]);
		_output
		.setOutput("StringArray", out)
		.setIHadNoErrors()
		.setNextStepCanProceed()
		.setWriteMyLksBeforeExit();

		if (_rollingFetch) {
			// Builds the key local/<specificStepId>/lastEndDate, which tryGetLastEndDate reads on
			// the next run.
			final String keyPathLastEndDate = new StringBuilder().append("local/").append(_stepJson.getSpecificStepId()).append("/")
					.append("lastEndDate").toString();
			_output.setLksStringValue(keyPathLastEndDate,
					DateTimeUtilities.GetStringFromDate(_abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));
		}
		// Locked once every value is set, then published through the base class.
		_output.lock();
		super.SetOutput();
	}

	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException
	{
		final String my_name = "PrematureExitWithoutErrors";

		// No errors, but the next step must not run; the LKS is still written, though this path
		// sets no lastEndDate.
		_output
		.setIHadNoErrors()
		.setNextStepCannotProceed()
		.setWriteMyLksBeforeExit()
		.lock();
		_t.info(my_name, "Exiting the Queue because there is no data found ! s-step-id=" + _stepJson.getSpecificStepId());
		super.SetOutput();
	}

	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		// The base class marks the failure, then the output is published.
		super.PrematureExitWithErrors();
		super.SetOutput();
	}



	//================================= Private classes ===============================================

	private class ConnectionInfoJsonParser implements IConnectionInfoJson
	{
		/**
		 * All seven values are required; four are decrypted with the crypto properties, and each
		 * one is checked for text before use and checked for emptiness after decryption.
		 */
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

			JsonNode pi = ci.path("consumerKey.xkcd");
			Snippets.ThrowIfNotTextualValueNode(pi, "consumerKey.xkcd was not found or it did not contain a textual value!");
			_consumerKey = CryptoUtilities.decrypt(pi.asText(), CryptoUtilities.getCryptoProperties()); 
			Snippets.ThrowIfNullOrEmptyString(_consumerKey, "consumerKey.xkcd cannot be null or empty!");			


			JsonNode cs = ci.path("consumerSecret.xkcd");
			Snippets.ThrowIfNotTextualValueNode(cs, "consumerSecret.xkcd was not found or it did not contain a textual value!");
			_consumerSecret = CryptoUtilities.decrypt(cs.asText(), CryptoUtilities.getCryptoProperties()); 
			Snippets.ThrowIfNullOrEmptyString(_consumerSecret, "consumerSecret.xkcd cannot be null or empty!");
			
			JsonNode st = ci.path("securityToken.xkcd");
			Snippets.ThrowIfNotTextualValueNode(st, "securityToken.xkcd was not found or it did not contain a textual value!");
			_securityToken = CryptoUtilities.decrypt(st.asText(), CryptoUtilities.getCryptoProperties()); 
			Snippets.ThrowIfNullOrEmptyString(_securityToken, "securityToken.xkcd cannot be null or empty!");

			JsonNode un = ci.path("username");
			Snippets.ThrowIfNotTextualValueNode(un, "username was not found or it did not contain a textual value!");
			_userName = un.asText(); 
			Snippets.ThrowIfNullOrEmptyString(_userName, "username cannot be null or empty!");			

			JsonNode pw = ci.path("password.xkcd");
			Snippets.ThrowIfNotTextualValueNode(pw, "password.xkcd was not found or it did not contain a textual value!");
			_password = CryptoUtilities.decrypt(pw.asText(), CryptoUtilities.getCryptoProperties());
			Snippets.ThrowIfNullOrEmptyString(_password, "password.xkcd cannot be null or empty!");			
			
			JsonNode bu = ci.path("baseURL");
			Snippets.ThrowIfNotTextualValueNode(bu, "baseURL was not found or it did not contain a textual value!");
			_baseURL = bu.asText();
			Snippets.ThrowIfNullOrEmptyString(_baseURL, "baseURL cannot be null or empty!");
			
			
			JsonNode av = ci.path("apiVersion");
			Snippets.ThrowIfNotTextualValueNode(av, "apiVersion was not found or it did not contain a textual value!");
			_apiVersion = av.asText();
			Snippets.ThrowIfNullOrEmptyString(_apiVersion, "apiVersion cannot be null or empty!");
						
		}
		
	}

	private class QueryInfoJsonParser implements IQueryInfoJson
	{
		@Override
		public void ParseJson() throws Exception {
			// fields, object, rollingFetch, startDate and endDate are required; filters, grouping,
			// having, sort and both tolerances are optional.
			JsonNode qi = _stepJson.GetQueryInfoAsObject();
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");

			JsonNode sf = qi.path("fields");
			Snippets.ThrowIfNotTextualValueNode(sf, "fields was not found or it did not contain a textual value!");
			_sfFields = sf.asText(); 
			Snippets.ThrowIfNullOrEmptyString(_sfFields, "fields cannot be null or empty!");	

			JsonNode so = qi.path("object");
			Snippets.ThrowIfNotTextualValueNode(so, "object was not found or it did not contain a textual value!");
			_sfObject = so.asText(); 
			Snippets.ThrowIfNullOrEmptyString(_sfObject, "object cannot be null or empty!");		


			//These nodes are optional inputs. So these are not compulsory

			JsonNode sfFilters = qi.path("filters");
			// A filters node that is not an array is ignored; in an array, an element missing
			// field, operator or value reads as an empty string and throws.
			if (!sfFilters.isMissingNode()) {
				// parse filters
					if ((sfFilters.isArray())) {
						for (JsonNode node : sfFilters) {
							String field = node.path("field").asText();
							String operator = node.path("operator").asText();
							String fieldValue = node.path("value").asText();
							Snippets.ThrowIfNullOrEmptyString(field, "Field cannot be NULL or EMPTY !");
							Snippets.ThrowIfNullOrEmptyString(operator, "Operator cannot be NULL or EMPTY !");
							Snippets.ThrowIfNullOrEmptyString(fieldValue, "FieldValue cannot be NULL or EMPTY !");

							// The operator must match one alternative of REGEX_OPERATORS in full,
							// or parsing fails.
							if(!Pattern.matches(REGEX_OPERATORS, operator)) {
								throw new IllegalArgumentException("The provided operator '" + operator + "' was not recognized ! ");
							} else {
								_sfFilters.add(new SalesForceFilter(field, operator, fieldValue));
							}
						}
					}
			}
			
			JsonNode gf = qi.path("groupByFieldList");
			if (!gf.isMissingNode()) {
				_groupByFieldList = gf.asText();
			}
			
			JsonNode hc = qi.path("havingConditionExpression");
			if (!hc.isMissingNode()) {
				_havingCondition = hc.asText();
			}

			JsonNode sfSort = qi.path("sort");
			if (!sfSort.isMissingNode()) {

				// When present, sort must be an object; its field, order and nulls entries are
				// each optional.
				Snippets.ThrowIfNotObject(sfSort, "sort is not an Object node!");			// check if its object node

				if (sfSort.hasNonNull("field")) {
					_sortField = sfSort.path("field").asText();
				}

				if (sfSort.hasNonNull("order")) {
					_sortOrder = sfSort.path("order").asText();
				}
				
				// Rejects anything but ASC or DESC before the order reaches ORDER BY.
				if((_sortOrder != null ) && (!Pattern.matches(REGEX_SORT_OPERATORS, _sortOrder))) {
					throw new IllegalArgumentException("The provided sortOrder '" + _sortOrder + "' was not recognized ! ");
				}
				
				if (sfSort.hasNonNull(SALESFORCE_ORDER_NULLS.toLowerCase())) {
					_sortNullsValue = sfSort.path(SALESFORCE_ORDER_NULLS.toLowerCase()).asText();
				}
			}
			
			JsonNode rf = qi.path("rollingFetch");
			// Required even when the fetch is not rolling.
			Snippets.ThrowIfNotBooleanValueNode(rf, "rollingFetch was not found or it did not contain a boolean value!");
			_rollingFetch = rf.asBoolean(); 

			JsonNode tfcr = qi.path("toleranceForConsecutiveRuns");
			// Only a textual period replaces the default; any other node type keeps one hour.
			if (tfcr.isTextual()) {
				String period = tfcr.asText();
				_toleranceForConsecutiveRuns = DateTimeUtilities.GetPeriodFromString(period);
			}

			JsonNode tfedid = qi.path("toleranceForEndDateInDays");
			// Only a numeric node replaces the default; asInt drops any fractional part.
			if (tfedid.isNumber()) {
				_toleranceForEndDateInDays = tfedid.asInt();
			}


			// startDate and endDate may each be absolute or relative
			JsonNode sd = qi.path("startDate");
			Snippets.ThrowIfNotTextualValueNode(sd, "startDate was not found or it did not contain a textual value!");
			String sdText = sd.asText();
			Snippets.ThrowIfNullOrEmptyString(sdText, "startDate cannot be null or empty!");
			// Check to see what kind of date it is?
			if (Pattern.matches(REGEX_ABSOLUTE_DATE, sdText))
			{
				// Parsed with the date-and-zone pattern, so the result is midnight at the start of
				// that day in the given zone.
				_abs_start_date = DateTimeUtilities.GetDateFromString(sdText, new String[]{"yyyy-MM-dd ZZZ"});
				_relative_start_date = null;
			}
			else if(Pattern.matches(REGEX_RELATIVE_DATE, sdText))
			{
				_abs_start_date = null;
				// Converted to a dated string now, so relative dates are fixed at parse time, not
				// at query time.
				_relative_start_date = convertRelativeDateStringToSalesForceFormat(sdText);
			}
			else
				throw new IllegalArgumentException("startDate has invalid entry: " + sdText);
			//
			JsonNode ed = qi.path("endDate");
			Snippets.ThrowIfNotTextualValueNode(ed, "endDate was not found or it did not contain a textual value!");
			String edText = ed.asText();
			Snippets.ThrowIfNullOrEmptyString(edText, "endDate cannot be null or empty!");
			// Check to see what kind of date it is?
			if (Pattern.matches(REGEX_ABSOLUTE_DATE, edText))
			{
				_abs_end_date = DateTimeUtilities.GetDateFromString(edText, new String[]{"yyyy-MM-dd ZZZ"});
				_relative_end_date = null;
			}
			else if(Pattern.matches(REGEX_RELATIVE_DATE, edText)) // relative, and its valid
			{
				_abs_end_date = null;
				_relative_end_date = convertRelativeDateStringToSalesForceFormat(edText);
			}
			else
				throw new IllegalArgumentException("endDate has invalid entry: " + edText);

			// Rolling mode needs absolute dates on both ends, because it compares zones and shifts
			// the start.
			if (_rollingFetch && (_relative_start_date != null || _relative_end_date != null))
				throw new IllegalArgumentException("Cannot use relative dates with 'rollingFetch'!");

		}

	}

	//======================= SalesForceFilter Class ==========================

	class SalesForceFilter {
		
		/**
		 * Holds raw strings; only filters from the query info have their operator validated, while
		 * Execute builds the date filters with ">=" and "<=".
		 */
		private String _field;
		private String _operator;
		private String _fieldValue;
		
		
		public SalesForceFilter(String field,String operator, String fieldValue) {
			this._field = field;
			this._operator = operator;
			this._fieldValue = fieldValue;
		}

		@Override
		public String toString() {
			return "SalesForceFilter [_field=" + _field + ", _operator=" + _operator + ", _fieldValue=" + _fieldValue
					+ "]";
		}

		public String getField() {
			return _field;
		}

		public void setField(String _field) {
			this._field = _field;
		}

		public String getOperator() {
			return _operator;
		}

		public void setOperator(String _operator) {
			this._operator = _operator;
		}

		public String getFieldValue() {
			return _fieldValue;
		}

		public void setFieldValue(String _fieldValue) {
			this._fieldValue = _fieldValue;
		}
		
		
	}
	
	 /**
	 * This class is to mimic S-SQL operations by 'building' the query
	 *
	 */
	class SOQLQueryBuilder {
			
		/**
		 * Each list holds one SOQL clause's parts; toString always emits them in the order SELECT,
		 * FROM, WHERE, GROUP BY, HAVING, ORDER BY, whatever order the methods were called in.
		 */
		private List<String> fields    = new ArrayList<String>();
		private List<String> objects   = new ArrayList<String>();
		private List<String> wheres    = new ArrayList<String>();
		private List<String> orderBys  = new ArrayList<String>();
		private List<String> groupBys  = new ArrayList<String>();
		private List<String> havings   = new ArrayList<String>();
		
		public SOQLQueryBuilder() {	}

		public SOQLQueryBuilder(String object) {
			objects.add(object);
		}

		/**
		 * Writes init before the first item and sep between the rest; an empty list writes
		 * nothing, so that clause is left out. For example, wheres [a, b] gives " WHERE a AND b".
		 */
		private void appendList(StringBuilder sql, List<String> list, String init,String sep) {
			boolean first = true;
			for(String s : list) {
				if (first) sql.append(init);else sql.append(sep);
				sql.append(s);
				first=false;
			}
		}

		public SOQLQueryBuilder field(String name) {
			fields.add(name);
			return this;
		}

		/**
		 * Adds the field to both SELECT and GROUP BY when groupBy is true.
		 */
		public SOQLQueryBuilder field(String name, boolean groupBy) {
			fields.add(name);
			if(groupBy) groupBys.add(name);
			return this;
		}

		public SOQLQueryBuilder from(String sfObject) {
			objects.add(sfObject);
			return this;
		}

		public SOQLQueryBuilder groupBy(String expr) {
			groupBys.add(expr);
			return this;
		}


		public SOQLQueryBuilder having(String expr) {
			havings.add(expr);
			return this;
		}

		public SOQLQueryBuilder orderBy(String name) {
			orderBys.add(name);
			return this;
		}


		public SOQLQueryBuilder where(String expr) {
			wheres.add(expr);
			return this;
		}

		@Override
		public String toString() {
			StringBuilder sql = new StringBuilder("SELECT ");
			if(fields.size() > 0 )
			{
				// The fields string from the query info is one entry, such as "Id, Name", copied
				// verbatim.
				appendList(sql, fields, "", ", ");
			} 
			else 
			{
				Snippets.ThrowIfNull(fields,"Atleast one field is expected to fetch data!");
			}
			
			appendList(sql, objects, " FROM ", ", ");
			appendList(sql, wheres, " WHERE ", " AND ");
			appendList(sql, groupBys, " GROUP BY ", ", ");
			appendList(sql, havings, " HAVING ", " AND ");
			appendList(sql, orderBys, " ORDER BY ", ", ");
			return sql.toString();
		}
	}

	
}
