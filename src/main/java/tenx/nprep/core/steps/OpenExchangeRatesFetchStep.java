/*
 * Fetches data from the Open Exchange Rates API and publishes the response strings as a
 * StringArray output. initialize decrypts the app id from connectionInfo, then reads the endpoint
 * keyword, HTTP method, date, tolerance, query parameters and headers from queryInfo. Execute
 * turns the keyword historical, latest or usage into a full URL. For historical it first clamps
 * the date by the tolerance and refuses a day that has not yet ended in its zone.
 * OpenExchangeRatesDataTap sends the request, and its results become the output; any failure is
 * logged and ends the step with errors instead of being rethrown.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.joda.time.DateTime;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.OpenExchangeRatesDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class OpenExchangeRatesFetchStep extends BaseStep {

	private final static String CLASS_NAME = "OpenExchangeRatesFetchStep";
	private String _appId;
	private String _httpMethod;
	private String _endPoint;
	private Map<String, String> _headers = new HashMap<String, String>() ;
	private Map<String, String> _queryParams = new HashMap<String, String>();
	/**
	 * Accepts a four-digit year, a two-digit month and a two-digit day, then whitespace, then a
	 * zone ID made of letters, slashes, underscores or dashes.
	 */
	private static final String REGEX_ABSOLUTE_DATE = "[0-9]{4}-[0-9]{2}-[0-9]{2}[\\s][a-zA-Z\\/\\_\\-]+";
    /**
     * Accepts the word now followed by whitespace and a zone ID in the same form.
     */
    private static final String REGEX_NOW = "now[\\s][a-zA-Z\\/\\_\\-]+";
    /**
     * Requested date together with its zone; for historical it is replaced by the clamped date
     * before the URL is built.
     */
    private DateTime _abs_date;
    /**
     * Zero when queryInfo omits it or gives a non-number, in which case only a date later than now
     * is clamped.
     */
    private int _toleranceForEndDateInDays;
	private List<String> _liJson;

	public OpenExchangeRatesFetchStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}

	@Override
	protected void initialize() throws Exception {
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		QueryInfoJsonParser qijp = new QueryInfoJsonParser();
		qijp.ParseJson();

	}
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
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try {
			initialize();
			// Create a breadcrumb to record the step enter
			bc.stepEnter(_instanceId, _stepJson);
			
		    if(_endPoint.equals("historical")) {
	           SetEffectiveDate();
	           // Both instants use the date's own zone, so the check concerns that zone's calendar
	           // day.
	           DateTime currentDateTimeInEndDateTimeZone = DateTime.now(_abs_date.getZone()); 
			   // Last millisecond of the requested day. With tolerance 1 the date is at most now
			   // minus one day, whose end has already passed, so the check passes. With tolerance
			   // 0 a future date becomes now, and the end of today still lies ahead, so the step
			   // throws.
			   DateTime EndDateCompletionTime = new DateTime(_abs_date.withTime(23, 59, 59, 999));
			   if(EndDateCompletionTime.isAfter(currentDateTimeInEndDateTimeZone)) {
			      throw new Exception("the date is not yet completed for the given time zone !");
	          }
			   // Only the date part, formatted as yyyy-MM-dd, goes into the historical URL.
			   _endPoint = "https://openexchangerates.org/api/historical/" + DateTimeUtilities.GetStringFromDate(_abs_date,"yyyy-MM-dd") + ".json";
			}
			else if (_endPoint.equals("latest")){
			   _endPoint = "https://openexchangerates.org/api/latest.json";
			}
			else if (_endPoint.equals("usage")){
			   _endPoint = "https://openexchangerates.org/api/usage.json";
			}
			else {
			   // The comparisons are exact and case-sensitive, so any other expanded endpoint
			   // value fails here.
			   throw new IllegalArgumentException("invalid endpoint or no implementation for this endpoint : " + _endPoint);
			}
			OpenExchangeRatesDataTap opdt = new OpenExchangeRatesDataTap(_appName);
		    opdt.newRequest()
		       .setAppId(_appId)
			   .setEndPoint(_endPoint)
			   .setHttpMethod(_httpMethod)
			   .setHeaders(_headers)
			   .putQueryParams(_queryParams)
		       .execute();
			
		    // Kept for SetOutput, which copies it into a String array.
		    _liJson  = opdt.getResults();
			
			// Store result from step into Queue's state so that next steps can pick off something
			SetOutput();
			_t.info(my_name,"Setting the step output in queue state...",_instanceId);
		    setTransaction();
		    _t.info(my_name,"Setting transaction in queue state...",_instanceId);
			// Create a breadcrumb to record the step exit
			bc.stepExit(_instanceId, _stepJson);
		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	
	}
	private void SetEffectiveDate() throws IllegalArgumentException, ParseException {
	        String my_name = "SetEffectiveEndDate";
	        _abs_date = GetEffectiveEndDate(_abs_date);
	        _t.info(my_name, "Set Effective End Date = "
	                + DateTimeUtilities.GetStringFromDate(_abs_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"),_instanceId);
	}

	/**
	 * Clamps the date to now minus the tolerance in days, computed in the date's own zone; for
	 * example, with tolerance 2 any date later than two days ago becomes exactly two days ago, and
	 * earlier dates pass unchanged.
	 */
	private DateTime GetEffectiveEndDate(DateTime dateToCheck) throws IllegalArgumentException, ParseException {
        DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());
        DateTime tolerable = now.minusDays(_toleranceForEndDateInDays);
        if (dateToCheck.isAfter(tolerable)) {
            return tolerable;
        } else {
            return dateToCheck;
        }
    }

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		Object out = _liJson.toArray(new String[_liJson.size()]);
		_output.setOutput("StringArray", out).setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit();
        _output.lock();
		super.SetOutput();
    }
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		super.PrematureExitWithErrors();
		super.SetOutput();
	}

    @Override
    protected void setTransaction() {
	}

	private class ConnectionInfoJsonParser implements BaseStep.IConnectionInfoJson {

		@Override
		public void ParseJson() throws Exception {

			// get a Properties object
            Properties cryptoProp = CryptoUtilities.getCryptoProperties();

			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
            Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

			// The app id is stored encrypted under appId.xkcd and is decrypted with the shared
			// crypto properties.
			JsonNode at = ci.path("appId.xkcd");
            Snippets.ThrowIfNotTextualValueNode(at, "appId.xkcd was not found or it did not contain a textual value!");
            _appId = CryptoUtilities.decrypt(at.asText(),cryptoProp);
			
		
		}
	}
	

	private class QueryInfoJsonParser implements BaseStep.IQueryInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode qi = _stepJson.GetQueryInfoAsObject();
            Snippets.ThrowIfNotObject(qi, "Query info json object not found!");

			JsonNode e = qi.path("endPoint");
            Snippets.ThrowIfNotTextualValueNode(e, "endPoint was not found or it did not contain a textual value!");
            // The endpoint text is expanded with the queue state and additional info before
            // Execute checks it against the keywords.
            _endPoint = _realizeString.newString().putState("queueState",_qState).putAdditionalInfo(_qState.getAdditionalInfo()).setUnrealizedString(e.asText()).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP).setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
			Snippets.ThrowIfNullOrEmptyString(_endPoint,"endPoint is a REQUIRED field!");

            JsonNode h = qi.path("httpMethod");
            Snippets.ThrowIfNotTextualValueNode(h, "httpMethod was not found or it did not contain a textual value!");
            _httpMethod = h.asText();
			Snippets.ThrowIfNullOrEmptyString(_httpMethod,"httpMethod is a REQUIRED field!");
		
		    
            JsonNode sd = qi.path("date");
		    Snippets.ThrowIfNotTextualValueNode(sd, "date was not found or it did not contain a textual value!");
	        String sdText = sd.asText();                                                    
		    // The regular expressions check only the shape of the text; parsing then uses the
		    // yyyy-MM-dd ZZZ pattern.
		    if (!(Pattern.matches(OpenExchangeRatesFetchStep.REGEX_ABSOLUTE_DATE, sdText) || Pattern.matches(OpenExchangeRatesFetchStep.REGEX_NOW, sdText))) {
               throw new IllegalArgumentException("date has invalid entry: " + sdText);
		    }
		    _abs_date = DateTimeUtilities.GetDateFromString(sdText, new String[]{"yyyy-MM-dd ZZZ"});
		
			JsonNode tfedid = qi.path("toleranceForEndDateInDays");
			// Absent or non-numeric values leave the tolerance at zero.
			if(tfedid.isNumber()) {
				_toleranceForEndDateInDays = tfedid.asInt();
			}
		
			//Optional parameters for query
			JsonNode qp = qi.path("queryParameters");
			// An absent queryParameters node yields no fields, so no parameters are added; each
			// value that is present must be textual.
			if(qp != null) {
			   Iterator<Map.Entry<String, JsonNode>> fieldsIterator = qp.fields();
                while (fieldsIterator.hasNext()) {
                    Map.Entry<String, JsonNode> field = fieldsIterator.next();
                    Snippets.ThrowIfNotTextualValueNode(field.getValue(), "queryParameters value was not found or it did not contain a textual value!");
                    _queryParams.put(field.getKey(),field.getValue().asText());
                }
			}
			
			// Headers follow the same rule: each value must be textual, and an absent node adds
			// none.
			JsonNode he = qi.path("headers");
			if(he != null) {
			   Iterator<Map.Entry<String, JsonNode>> fieldsIterator = he.fields();
                while (fieldsIterator.hasNext()) {
                    Map.Entry<String, JsonNode> field = fieldsIterator.next();
                    Snippets.ThrowIfNotTextualValueNode(field.getValue(), "header value was not found or it did not contain a textual value!");
                    _headers.put(field.getKey(),field.getValue().asText());
                }
			}
		
		}
	}
	
}
