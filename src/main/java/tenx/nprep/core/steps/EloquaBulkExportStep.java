/*
 * Runs a bulk export over a date window of UpdatedAt values and passes the returned JSON strings
 * to the next queue step. Execute first calls initialize, where two inner parsers fill the shared
 * fields: the decrypted token from connection info, and URLs, flags, export definition and
 * realized start and end dates from query info. For a rolling fetch, the previous run's stored
 * lastEndDate moves the start forward and may end the run early, and the end date is clamped to
 * now minus a day tolerance. The range is then merged into the definition's filter, expressions
 * are realized, and the tap fetches results. SetOutput publishes the results and, for a rolling
 * fetch, records the end date that the next run reads back.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.EloquaBulkExportTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.json.JsonUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class EloquaBulkExportStep extends BaseStep {

	private static final String CLASS_NAME = "EloquaBulkExportStep";
	/**
	 * Added to the previous run's lastEndDate in CurrentRunIsTooSoon; nothing shown replaces this
	 * default.
	 */
	private static final Period DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS = DateTimeUtilities.GetPeriodFromString("1h");
	/**
	 * Days subtracted from now to cap the end date; query info may replace it through
	 * toleranceForEndDateInDays.
	 */
	private static final int DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS = 1;
	
	private String _authenticationToken;
    private String _baseURL;
    private String _exportURL;
    private boolean _deleteExportDefinitionAfterProcess = false;
    /**
     * Must be a JSON object: Execute casts it to ObjectNode and overwrites its "filter" in place.
     */
    private JsonNode _exportDefinition;
    private boolean _rollingFetch = false;
    private String _exportElement;
    private int _toleranceForEndDateInDays;
    private Period _toleranceForConsecutiveRuns;
    /**
     * Both window dates are parsed in initialize, each with its own zone; a rolling fetch later
     * rewrites both.
     */
    private DateTime _abs_start_date;
    private DateTime _abs_end_date;
    /**
     * Accepts a yyyy-MM-dd date, one whitespace character, then a zone id such as Europe/London.
     */
    private static final String REGEX_ABSOLUTE_DATE = "[0-9]{4}-[0-9]{2}-[0-9]{2}[\\s][a-zA-Z\\/\\_\\-]+";
    private static final String REGEX_NOW = "now[\\s][a-zA-Z\\/\\_\\-]+";
    
    /**
     * Filled from the tap's results; a single element whose totalResults is "0" means there is no
     * data.
     */
    private List<String> _liJson;

	public EloquaBulkExportStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		
		// Defaults are set here so that initialize, which runs later in Execute, can override the
		// end-date tolerance.
		_toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
		_toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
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
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		
		try {

        	// Called inside the try so that parse or decryption failures reach the catch and end
        	// the step with errors.
        	initialize();
        	bc.stepEnter(_instanceId, _stepJson);

        	if(_rollingFetch)
    		{
        		if(!_qState.IsFirstTime())
        		{
	    			// Null when the previous run stored no lastEndDate for this step; the
	    			// configured start date is then kept.
	    			DateTime lastEndDate = this.tryGetLastEndDate();
	        		if(lastEndDate != null)
	        		{
	        			// The stored end date and the new end date must share a zone, or the day
	        			// arithmetic below would mix zones.
	        			if(!Snippets.IsSameTimezone(lastEndDate, _abs_end_date, _t, "Specified timezone DOES NOT match the previous run's timezone!")){
	        				this.PrematureExitWithErrors();
	        				bc.stepPrematureExitWithError(_instanceId, _stepJson);
	        				return;
	        			}
	        			if(CurrentRunIsTooSoon(lastEndDate))
	        			{
	        				_t.warn(my_name, "This run is too soon!", _instanceId);
	        				this.PrematureExitWithoutErrors();
	        				bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
	        				return;
	        			}
	        			// Starts the day after the last fetched day, since the filter below always
	        			// covers whole days up to 23:59:59.999 of the end date.
	        			_abs_start_date = lastEndDate.plusDays(1);
	        		}
        		}
    			// Clamped after the too-soon check, which applies its own clamp to the current
    			// time.
    			this.SetEffectiveEndDate();
    			if(!Snippets.IsSameTimezone(_abs_start_date, _abs_end_date, _t, "Start and end dates DO NOT have the same timezone!")){
					this.PrematureExitWithErrors();
					bc.stepPrematureExitWithError(_instanceId, _stepJson);
					return;
				}
    		}
        	// A rolling fetch may only cover finished days. With the default tolerance of 1, the
        	// end is at most now minus one day, so its 23:59:59.999 has passed; with a tolerance
        	// of 0, an end of now lands later today and this throws.
        	DateTime currentDateTimeInEndDateTimeZone = DateTime.now(_abs_end_date.getZone());
        	DateTime EndDateCompletionTime = new DateTime(_abs_end_date.withTime(23, 59, 59, 999));
        	if(EndDateCompletionTime.isAfter(currentDateTimeInEndDateTimeZone) && (_rollingFetch))
        		throw new Exception("EndDate is not yet completed for the given time zone !");
        	
        	String filter = null;
        	// A missing filter, or one that is not a scalar, is replaced by the range alone; a
        	// scalar filter is kept and the range is ANDed onto it.
        	if(!_exportDefinition.path("filter").isValueNode())
        		filter = "'{{"+this._exportElement+".UpdatedAt}}' >= '" + DateTimeUtilities.GetStringFromDate(_abs_start_date.withTime(0, 0, 0, 0), "yyyy-MM-dd HH:mm:ss.SSS")
        				+"' AND '{{"+this._exportElement+".UpdatedAt}}' <= '" + DateTimeUtilities.GetStringFromDate(_abs_end_date.withTime(23, 59, 59, 999), "yyyy-MM-dd HH:mm:ss.SSS") + "'";
        	else
        	{
        		 filter = _exportDefinition.path("filter").asText();
        		 // For a rolling fetch, the step alone must own the UpdatedAt condition, so a user
        		 // filter on it is rejected.
        		 if(filter.contains("{{"+this._exportElement+".UpdatedAt}}") && (_rollingFetch))
        			 throw new Exception("Invalid export definition. Do not include UpdateAt column in filters if it is a rolling fetch!");
        		 filter += " AND ('{{"+this._exportElement+".UpdatedAt}}' >= '" + DateTimeUtilities.GetStringFromDate(_abs_start_date.withTime(0, 0, 0, 0), "yyyy-MM-dd HH:mm:ss.SSS")
     				+"' AND '{{"+this._exportElement+".UpdatedAt}}' <= '" + DateTimeUtilities.GetStringFromDate(_abs_end_date.withTime(23, 59, 59, 999), "yyyy-MM-dd HH:mm:ss.SSS") + "')";
        	}
        	// Mutates the definition node held in the field, so anything else holding this node
        	// sees the new filter.
        	ObjectNode o =  (ObjectNode)_exportDefinition;
        	o.put("filter", filter);
        	String exportDeifinition = _exportDefinition.toString();
        	// Expressions in the serialized definition are realized with the queue's additional
        	// info, but not with the queueState used for the dates.
        	exportDeifinition = _realizeString.
                    newString().
                    putAdditionalInfo(_qState.getAdditionalInfo()).
                    setUnrealizedString(exportDeifinition).
                    setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP).
                    setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).
                    realize().
                    getRealizedString();
        	// Token, URLs, realized definition and delete flag are set on the request before
        	// execute; results are read afterwards.
        	EloquaBulkExportTap eldt = new EloquaBulkExportTap(_appName);
        	eldt.newRequest().setAuthenticationToken(_authenticationToken).
        					   setBaseURL(_baseURL).
        					   setExportURL(_exportURL).
        					   setExportDefition(exportDeifinition).
        					   setDeleteExportDefinitionFlag(_deleteExportDefinitionAfterProcess).
         					   execute();
        	_liJson = eldt.getResults();
        	
		  	// An empty export ends the step without errors, with no output array and no new
		  	// lastEndDate stored.
		  	if(_liJson.size()==1 && "0".equals(JsonUtilities.getJsonNode(_liJson.get(0).toString()).path("totalResults").asText())) {
		  		this.PrematureExitWithoutErrors();
                bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
                return;
        	}

        	// Output is set before the transaction; setTransaction does nothing here.
        	this.SetOutput();
        	_t.info(my_name, "Setting the step output in queue state...", _instanceId);

        	this.setTransaction();
        	_t.info(my_name, "Setting transaction in queue state...", _instanceId);

        	bc.stepExit(_instanceId, _stepJson);
       

		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			this.PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}
	
	private void SetEffectiveEndDate() throws IllegalArgumentException, ParseException {
		
		String my_name = "SetEffectiveEndDate";
		this._abs_end_date = this.GetEffectiveEndDate(this._abs_end_date);
		
		_t.info(my_name, "Set Effective End Date = " + 
				DateTimeUtilities.GetStringFromDate(this._abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), 
				_instanceId);
		
		return;
	}
	
	/**
	 * Returns the earlier of dateToCheck and now minus the tolerance, taking now in dateToCheck's
	 * zone. For example, with a tolerance of 1 and an end that is later than yesterday at the
	 * current time, the result is yesterday at the current time, so the time of day is kept.
	 */
	private DateTime GetEffectiveEndDate(DateTime dateToCheck) throws IllegalArgumentException, ParseException {
		
    	DateTime now = DateTimeUtilities.GetNowAsDateTime(dateToCheck.getZone().getID());
    	DateTime tolerable = now.minusDays(this._toleranceForEndDateInDays);
    	if(dateToCheck.isAfter(tolerable))
    		return tolerable;
    	
    	return dateToCheck;
	}
	
	/**
	 * Reads the value that SetOutput stored under this step's specific id, parsing it in the same
	 * format.
	 */
	private DateTime tryGetLastEndDate() throws IllegalArgumentException, ParseException
	{
		String my_name = "tryGetLastEndDate";
		
		DateTime lastEndDate;
		
		LksDataJson previousLks = this._qState.GetPreviousLks();
		
		String strLastEndDate;
		try{
			strLastEndDate = previousLks.GetLocalStringValue(this._stepJson.getSpecificStepId(), "lastEndDate");
		}
		catch(IllegalArgumentException e){
			// Only a "not found" argument error means there is no previous value; other argument
			// errors propagate.
			if(e.getMessage().contains("not found")) return null;
			throw e;
		}
		
		lastEndDate = DateTimeUtilities.GetDateFromString(strLastEndDate, new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ" });
    	_t.info(my_name, "Previous last date was: " + DateTimeUtilities.GetStringFromDate(lastEndDate, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);
    	
    	return lastEndDate;
	}
	
	/**
	 * True when the clamped current time is before lastEndDate plus the run tolerance. If the
	 * previous end was clamped to its own now minus one day, then now minus one day must be at
	 * least one hour past that, so roughly an hour must separate the runs.
	 */
	private boolean CurrentRunIsTooSoon(DateTime lastEndDate)
			throws IllegalArgumentException, ParseException {

		String my_name = "CurrentRunIsTooSoon";

		DateTime tolerable = lastEndDate.plus(_toleranceForConsecutiveRuns);
		// Now is taken in the zone of lastEndDate.
		DateTime now = DateTimeUtilities.GetNowAsDateTime(tolerable.getZone().getID());
		DateTime effectiveNow = GetEffectiveEndDate(now);

		_t.info(my_name, "'effectiveNow'="
				+ DateTimeUtilities.GetStringFromDate(effectiveNow, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ")
				+ " 'tolerable'="
				+ DateTimeUtilities.GetStringFromDate(tolerable, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"), _instanceId);

		return (effectiveNow.isBefore(tolerable));
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {

		// Results are published as a String array under the "StringArray" type.
		Object out = _liJson.toArray(new String[_liJson.size()]);
		_output.
				setOutput("StringArray", out).
				setIHadNoErrors().
				setNextStepCanProceed().
				setWriteMyLksBeforeExit();

		if (this._rollingFetch) {
			// The key path is local/<specific step id>/lastEndDate, which is the value
			// tryGetLastEndDate reads on the next run.
			String keyPathLastEndDate = "local/" + this._stepJson.getSpecificStepId()
					+ "/" + "lastEndDate";
			this._output.setLksStringValue(keyPathLastEndDate,
					DateTimeUtilities.GetStringFromDate(this._abs_end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));
		}
		// Locked after every value is set and before the base class publishes the output.
		this._output.lock();
		super.SetOutput();
	}

	@Override
	protected void setTransaction() {
		
	}

	/**
	 * Reads the literal key "authenticationToken.xkcd" from connection info, which must hold text,
	 * and decrypts it with the configured crypto properties.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {

        @Override
        public void ParseJson() throws Exception {

            JsonNode ci = _stepJson.GetConnectionInfoAsObject();
            Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

            JsonNode at = ci.path("authenticationToken.xkcd");
            Snippets.ThrowIfNotTextualValueNode(at, "authenticationToken.xkcd was not found or it did not contain a textual value!");
            _authenticationToken = CryptoUtilities.decrypt(at.asText(), CryptoUtilities.getCryptoProperties());
        }
	}

	/**
	 * Fills the step's fields from query info; text fields must be present and non-empty, and the
	 * definition must contain "name" and "fields".
	 */
	private class QueryInfoJsonParser implements IQueryInfoJson {

        @Override
        public void ParseJson() throws Exception {

            JsonNode qi = _stepJson.GetQueryInfoAsObject();
            Snippets.ThrowIfNotObject(qi, "Query info json object not found!");
            
            JsonNode e = qi.path("baseURL");
            Snippets.ThrowIfNotTextualValueNode(e, "baseURL was not found or it did not contain a textual value!");
            _baseURL = e.asText();
            Snippets.ThrowIfNullOrEmptyString(_baseURL, "endPoint is a REQUIRED field!");

            JsonNode h = qi.path("exportURL");
            Snippets.ThrowIfNotTextualValueNode(h, "exportURL was not found or it did not contain a textual value!");
            _exportURL = h.asText();
            Snippets.ThrowIfNullOrEmptyString(_exportURL, "httpMethod is a REQUIRED field!");

            JsonNode rf = qi.path("rollingFetch");
            Snippets.ThrowIfNotBooleanValueNode(rf, "rollingFetch did not contain a boolean value");
            // Read as a boolean through the shared checker; it decides whether the rolling-window
            // logic in Execute runs.
            _rollingFetch = rf.asBoolean();
            
            JsonNode rff = qi.path("exportElement");
			Snippets.ThrowIfNotTextualValueNode(rff, "exportElement" + " was not found or it did not contain a textual value!");
			_exportElement = rff.asText();
			Snippets.ThrowIfNullOrEmptyString(_exportElement, "exportElement is a REQUIRED field!");
            
            JsonNode tfedid = qi.path("toleranceForEndDateInDays");
			// A value that is missing or not a number leaves the default of one day.
			if(tfedid.isNumber())
				_toleranceForEndDateInDays = tfedid.asInt();

           
            // when set, the export definition is deleted once the data is fetched
            JsonNode pg = qi.path("deleteExportDefinitionAfterProcess");
            Snippets.ThrowIfNotBooleanValueNode(pg, "deleteExportDefinitionAfterProcess did not contain a boolean value");
            _deleteExportDefinitionAfterProcess = pg.asBoolean();
            
            JsonNode expdef = qi.path("exportDefinition");
            Snippets.ThrowIfNotTextualValueNode(h, "exportDefinition was not found or it did not contain a textual value!");
            _exportDefinition = expdef;
            Snippets.ThrowIfMissingNode(_exportDefinition, "_exportDefinition is a REQUIRED field!");
            
            JsonNode _expdefName = expdef.path("name");
            Snippets.ThrowIfMissingNode(_expdefName, "name is a REQUIRED field in export definition!");

            JsonNode _expdefFields = expdef.path("fields");
            Snippets.ThrowIfMissingNode(_expdefFields, "fields is a REQUIRED field in export definition!");
            
            JsonNode sd = qi.path("startDate");
            Snippets.ThrowIfNotTextualValueNode(sd, "startDate was not found or it did not contain a textual value!");
            // Realized with both the queue state and additional info, so the result can depend on
            // the queue's current state.
            String sdText = _realizeString.
            				newString().
            				putState("queueState", _qState).
            				putAdditionalInfo(_qState.getAdditionalInfo()).
            				setUnrealizedString(sd.asText()).
            				setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP).
            				setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).
            				realize().
            				getRealizedString();
            Snippets.ThrowIfNullOrEmptyString(sdText, "'start date' was not found!");

            // Applied to the realized text, not the raw entry; a value that fails both forms is
            // rejected before parsing with "yyyy-MM-dd ZZZ".
            if(!(	Pattern.matches(REGEX_ABSOLUTE_DATE, sdText) || 
					Pattern.matches(REGEX_NOW, sdText)))
				throw new IllegalArgumentException("startDate has invalid entry: " + sdText);

            EloquaBulkExportStep.this._abs_start_date = DateTimeUtilities.GetDateFromString(sdText, new String[] { "yyyy-MM-dd ZZZ" });
            
            JsonNode ed = qi.path("endDate");
            Snippets.ThrowIfNotTextualValueNode(ed, "endDate was not found or it did not contain a textual value!");
            String edText = _realizeString.
            				newString().
            				putState("queueState", _qState).
            				putAdditionalInfo(_qState.getAdditionalInfo()).
            				setUnrealizedString(ed.asText()).
            				setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP).
            				setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).
            				realize().
            				getRealizedString();
            // Only null is checked here, but an empty string matches neither pattern and is
            // rejected just below.
            Snippets.ThrowIfNull(edText, "'end date' was not found!");
            
            if(!(	Pattern.matches(REGEX_ABSOLUTE_DATE, edText) ||
        					Pattern.matches(REGEX_NOW, edText)))
        				throw new IllegalArgumentException("endDate has invalid entry: " + edText);

            EloquaBulkExportStep.this._abs_end_date = DateTimeUtilities.GetDateFromString(edText, new String[] { "yyyy-MM-dd ZZZ" });
        }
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
		// Reports the step as non-transactional.
		return false;
	}

	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {

		String my_name = "PrematureExitWithoutErrors";

		_output.setIHadNoErrors().
		setNextStepCannotProceed().setWriteMyLksBeforeExit().lock();

		_t.info(my_name, "Exiting the Queue because there is no data found ! s-step-id=" + _stepJson.getSpecificStepId());
		super.SetOutput();
	}

	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		// The base class sets the error state, then the output is published.
		super.PrematureExitWithErrors();
		super.SetOutput();
	}
}
