package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.Period;

import tenx.common.plumblets.AdobeTargetDataTap;
import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.json.JsonUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/* ***
 *  Fetch the AdobeTarget report from an activity. The output will be an in-memory SQLite
 *  database object.
 *  
 *      ---- connection-info  ----
 *      tenant -> The unique host name for your implementation, obtained from developer portal
 *      organizationId -> obtained when you registered your project (it is a UUID)
 *      technicalAccountId -> obtained from your project (it is a UUID) 
 *      apiKey.xkcd -> encrypted api key, obtained when you registered your project
 *      clientSecret.xkcd -> encrypted client secret, obtained from your project
 *      privateKeyFilePath -> local file system path for the private RSA key, you need to get this from developer portal 
 *
 *      JSON definition: --              
 *      <connection-info>  
 *      {
 *        "tenant" : "exampletenant",
 *        "organizationId" : "YOUR ORG ID",
 *        "technicalAccountId" : "YOUR ACCT ID", 
 *        "apiKey.xkcd" : "YOUR ENCRYPTED API KEY",
 *        "clientSecret.xkcd" : "YOUR ENCRYPTED CLIENT SECRET",
 *        "privateKeyFilePath" : "/path/to/YOUR.key" 
 *      }
 *      </connection-info>
 *     
 *      ---- query-info  ----
 *      activityType -> Type of the activity. Can be either 'ab' or 'xt' or 'abt'
 *      activity -> activity object contains the details of activity/s.
 *      id -> Id of the activity. It can be 'all' or a list of ids.
 *      status -> Status of the targeting activity. Can be either 'all' or 'saved' or 'approved' or 'deactivated'
 *      reportType -> Type of report. Can be either 'performance' or 'orders'
 *     
 *      JSON definition: --
 *      <query-info>
 *      {
 *              "activityType" : "ab",    
 *               "activity": {
 *                      "id": "all",
 *                       "status": "all"
 *               },
 *              "reportType" : "performance"
 *      }
 *      </query-info>
 *      */
public class AdobeTargetFetchStep extends BaseStep {
  private static final String CLASS_NAME = AdobeTargetFetchStep.class.getSimpleName();
  private static String API_BASE_URL = "https://mc.adobe.io/";

  private static final Period DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS = DateTimeUtilities.GetPeriodFromString("1h");
  
  private static final int DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS = 1;
  private static final int MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH = 2;
  private static final int DELAY_BEFORE_RETRY_IN_SECONDS = 1;
  private static final String REGEX_ACTIVITY_TYPE = "ab|xt|abt";
  private static final String REGEX_ACTIVITY_STATUS = "all|saved|approved|deactivated";
  private static final String REGEX_ACTIVITY_ID = "all";
  private static final String REGEX_REPORT_TYPE = "performance|orders";
  
  private Period _toleranceForConsecutiveRuns;
  private int _toleranceForEndDateInDays;
  private int _numberOfTriesForDataFetch = 0;
  
  //Connection-info params
  private String _tenant;
  private String _organizationId;
  private String _technicalAccountId;
  private String _apiKey;
  private String _privateKeyFilePath;
  private String _clientSecret;
  //Query-info Json
  private String _activityType;
  private String _reportType;
  private List<String> _activityIds;
  private String _activityStatus;
  private List<String> _liJson;

  private Connection _sqliteConnection;
  private boolean _executed = false;    
  private ArrayList<String> _headers;
  private HashMap<String,String> _headerDataTypes;
  private String _insertSql;

  private SqliteDataPipe _inMemDB;
  /**
   * This flag ensures the CREATE TABLE runs only once per step instance.
   */
  private boolean _tableCreated = false;

  public AdobeTargetFetchStep(StepJson stepJson, BasicQueueState qState, String appName) {
    super(stepJson, qState, appName);
    
    _t = new Tracer(_appName, CLASS_NAME, _taskId);
    _toleranceForConsecutiveRuns = DEFAULT_TOLERANCE_FOR_CONSECUTIVE_RUNS;
    _toleranceForEndDateInDays = DEFAULT_TOLERANCE_FOR_END_DATE_IN_DAYS;
    _activityIds = new ArrayList<String>();
    _liJson = new ArrayList<String>();
    _headers = new ArrayList<String>();
    _headerDataTypes = new HashMap<>();
    
    // This pipe owns the in-memory database that SetOutput hands on.
    _inMemDB = new SqliteDataPipe(appName);
  }

  @Override
  public void commit() throws Exception {
   
  }

  @Override
  public void abort() throws Exception {

  }

  @Override
  public void rollback() {
    // This step is not transactional (see isTransactional), and rollback is not supported.
    throw new NotImplementedException();
  }

  @Override
  public boolean isTransactional() { return false; }

  
  @Override
  protected void initialize() throws Exception {
    //########## Grab the connection-info ##########//
    ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
    cijp.ParseJson();
    
    //########## Grab query-info ##########//
    QueryInfoJsonParser qijp = new QueryInfoJsonParser();
    qijp.ParseJson();
    
  }

  @Override
  public void Execute() throws Exception {
    String my_name = "Execute";
    Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
    try {
      
      // initialize runs inside the try, so a bad connection-info or query-info also ends in
      // PrematureExitWithErrors and is not thrown to the caller.
      initialize();
      bc.stepEnter(_instanceId, _stepJson);
      TraceParameters(my_name);
      
      AdobeTargetDataTap dt = new AdobeTargetDataTap(_appName);
      dt.newRequest()
        .setOrganizationId(_organizationId)
        .setTechnicalAccountId(_technicalAccountId)        
        .setApiKey(_apiKey)
        .setClientSecret(_clientSecret)
        .setPathToPrivateKeyFile(_privateKeyFilePath)        
        .setTenant(_tenant);
      
      // attempt to loop until we succeed or until the no. of tries is reached
      boolean done = false;      
      // At most MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH (2) attempts are made. If attempt 1 fails with
      // a 500, 1 < 2, so the loop sleeps and tries again. If attempt 2 fails, 2 < 2 is false and
      // the exception is rethrown.
      while (!done) {
        _numberOfTriesForDataFetch += 1;
        _t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>Trying to fetch AdobeTarget data", _instanceId);
        try {
          _liJson.clear();
          List<String> lstEndpoints = new ArrayList<String>();
          List<String> apiResponse = new ArrayList<String>();
          // if the single element is 'all' then get all activities in for the given type and status of the activity
          // else get report for the given activities.
          if(_activityIds.size() == 1 && _activityIds.get(0).equals("all") ){
            String initialEndpoint = API_BASE_URL + _tenant + "/target/activities/";
            dt.setEndPoint(initialEndpoint);
            dt.execute();
            apiResponse = dt.getResults();
            // Only the first result of the activities listing is read.
            String allActivitiesJson = apiResponse.get(0);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode activitiesNode =objectMapper.readTree(allActivitiesJson).get("activities");
            // If "activities" is not an array, no endpoints are built, _liJson stays empty and
            // toInMemTable returns null.
            if (activitiesNode.isArray()) {
              for (JsonNode objNode : activitiesNode) {
                // Activities of another type have no report under the configured type.
                if (!_activityType.equalsIgnoreCase(objNode.path("type").asText())) continue;
                String activityId = objNode.get("id").asText();
                // for state 'all'
                if(_activityStatus.toLowerCase().equals("all")){
                  // Endpoint form: base + tenant + "/target/activities/" + activityType + "/" + id
                  // + "/report/" + reportType.
                  String endpoint = API_BASE_URL + _tenant + "/target/activities/" + _activityType + "/" + activityId + "/report/" + _reportType;
                  lstEndpoints.add(endpoint);
                  continue;
                }
                String state = objNode.get("state").asText();
                // This comparison is case-sensitive against each activity's state field, unlike
                // the 'all' check above.
                if( _activityStatus.equals(state)){
                  String endpoint = API_BASE_URL + _tenant + "/target/activities/" + _activityType + "/" + activityId + "/report/" + _reportType;
                  lstEndpoints.add(endpoint);
                }
              }             
            }            
          } else {
            for (final String id : _activityIds){
              String endpoint = API_BASE_URL + _tenant + "/target/activities/" + _activityType + "/" + id + "/report/" + _reportType;
              lstEndpoints.add(endpoint);
            }
          }
  
          for (String endpoint : lstEndpoints) {
            // A new request is started for every report endpoint, so each getResults call holds
            // only that endpoint's responses.
            dt.newRequest();
            dt.setEndPoint(endpoint);
            dt.execute();
            _liJson.addAll(dt.getResults());
          }
          
          // This flag must be set before toInMemTable, which throws IllegalStateException while it
          // is false.
          _executed = true;
          _sqliteConnection = toInMemTable();
          done = true; // skip the remaining attempts  
          
        } catch (Exception e) { // Back-off gracefully from an exception
          // Only a failure whose stack trace text contains "500 Internal Server Error" is retried.
          // Any other exception ends the loop right away.
          if ((isServerInternalError(e)) && (canRetryExecution())) {
            _t.info(my_name, "ATTEMPT : " + _numberOfTriesForDataFetch + "====>FAILED: the Adobe Target data fetch", _instanceId);
            _t.warn(my_name, e, _instanceId);
          
            // A fixed one-second pause comes before the next attempt.
            Thread.sleep(DELAY_BEFORE_RETRY_IN_SECONDS * 1000);
            continue; // start the loop over again
          } else {
            // The rethrown exception reaches the outer catch, so Execute never throws. Failures
            // are logged and reported through the premature-exit path.
            throw e; // give up because we can't retry
          }
        } // ------------------ end try-catch ------------------//

        }// ------------ end while loop ------------//

      //------------------ Everything went well, set my output ------------------//
      SetOutput();
      bc.stepExit(_instanceId, _stepJson);
    } catch (Exception e) {
      _t.error(my_name, e, _instanceId);
      PrematureExitWithErrors();
      bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
    }
  } // end Execute()

  /** ***
   * Parses the fetched report JSONs and loads them into the in-memory table.
   */
  public synchronized Connection toInMemTable() throws Exception {
    if (!_executed) {
        throw new IllegalStateException("Please call execute() successfully before calling this method!");
    }
    if(_liJson.size() > 0){
      ReportDataParser rdp = new ReportDataParser(_liJson, _appName);
      List<Map<String, Object>> rows = rdp.getResultSet();

      // The table's columns come from the key set of the first row only. Later rows are written by
      // those headers, so a key they lack goes in as null and an extra key is dropped. An empty
      // row list here throws IndexOutOfBoundsException.
      if (!_tableCreated) { // This is the first time we're being called         
          saveHeadersAndCreateTable(rows.get(0).keySet());
          _tableCreated = true;
      }

      // finally, load the data 
      loadToInMemTable(rows);
    
    } else {
      // Nothing was fetched, so no table is created and null is returned. SetOutput still
      // publishes _inMemDB's connection.
      _sqliteConnection = null;
    }
      return _sqliteConnection;
  }

  /**
   * <pre>
   * Check if the error can be resolved by re-executing fetch operation.
   * The function will return true if :-
   * number of attempts is less than max number of attempts able for data fetch.
   * The function will return false for other scenarios
   * </pre>
   */
  private boolean canRetryExecution() {
    // The counter starts at 0 and is raised before each attempt, so it holds the number of
    // attempts made so far.
    return (this._numberOfTriesForDataFetch < MAX_NUMBER_OF_TRIES_FOR_DATA_FETCH);
  }

  /**
   * <pre>
   * Check if the given exception is caused because of internal server error.
   * If the exception contains internal error the function will return true.
   * In case of other exception, false will be returned.
   * </pre>
   */
  boolean isServerInternalError(Exception e) {
    String errorMessage = ExceptionUtils.getStackTrace(e);
    // The whole stack trace is searched, including wrapped causes, so a 500 reported by a nested
    // exception still counts.
    if (errorMessage.contains("500 Internal Server Error")) {
        return true;
    }
    return false;
  }
  
  /** ***
   * Exit step due to a step error
   * 
   * @throws ParseException 
   * @throws IllegalArgumentException 
   ****/
  @Override
  protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
  {
    String my_name = "PrematureExitWithErrors";

    // The base class handles the error first, then output is set, then setTransaction runs, which
    // is a no-op in this step.
    super.PrematureExitWithErrors();  // hands-off handling of the error
    super.SetOutput();

    setTransaction();
    
    _t.error(my_name, "Exiting prematurely with errors...", _instanceId);
  }  

  /** ***
   * Exit step without error
   * 
   * @throws ParseException 
   * @throws IllegalArgumentException 
   ****/
  @Override
  protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException 
  {
    String my_name = "PrematureExitWithoutErrors";
    super.PrematureExitWithoutErrors();
    
    super.SetOutput();
    
    setTransaction();

    _t.error(my_name, "Exiting prematurely without errors...", _instanceId);
  }

    /** ***
     * This step does no transaction handling
     ****/    
    @Override
    protected void setTransaction() { 
      
    }  
  
  /**
   * @throws ParseException
   * @throws IllegalArgumentException 
   */
  @Override
  protected void SetOutput() throws IllegalArgumentException, ParseException
  {
    // The table name must match the CREATE TABLE name in saveHeadersAndCreateTable. Every column
    // is declared TEXT through _headerDataTypes.
    InMemTableOutput imto = new InMemTableOutput("AdobeTargetFetched", null, _inMemDB.tryGetConnection(), _headerDataTypes);
    // The in-memory SQLite database exists only while its connection is open, so every resource
    // except the connection is closed here and the connection is handed on in the output.
    _inMemDB.closeAllButConnection();

    _output
            .setOutput("InMemTable", imto)
            .setIHadNoErrors()
            .setNextStepCanProceed()
            .setWriteMyLksBeforeExit();

    // The output is locked after it is filled and before the base class publishes it.
    _output.lock();
    
    super.SetOutput();  
  }  

  private void saveHeadersAndCreateTable(Collection<? extends String> headers) throws  Exception {

    Snippets.ThrowIfNullOrEmptyCollection(headers, "Header information is missing!");
    
    _headers.clear();
    _headers.addAll(headers);

    for(String header: headers) {
        this._headerDataTypes.put(header, "TEXT");
    }
    
    // finally, lets create the table in our database
    String create_table_sql = "CREATE TABLE AdobeTargetFetched (";

    for(String header : _headers) 
    {
      // Header names are joined unquoted into the SQL, so each must be a valid SQLite identifier.
      // For headers [a, b] the result is "CREATE TABLE AdobeTargetFetched (a TEXT,b TEXT);".
      create_table_sql += header + " TEXT,";           
    }
    create_table_sql = StringUtils.removeEnd(create_table_sql, ",");
    create_table_sql += ");";

    _inMemDB.newConnection().createInMemDatabase().newQuery().setSql(create_table_sql).execute();

    // Get our insert sql
    _insertSql = "INSERT INTO AdobeTargetFetched (";
    String placeholders = ") values (";

    for (String header : _headers) {
        _insertSql += header + ",";
        placeholders += "?" + ",";
    }
    _insertSql = StringUtils.removeEnd(_insertSql, ",");
    placeholders = StringUtils.removeEnd(placeholders, ",");
    // For headers [a, b] this gives "INSERT INTO AdobeTargetFetched (a,b) values (?,?)".
    // Placeholders and columns share _headers order.
    _insertSql += placeholders + ")";
  }

  private void loadToInMemTable(List<Map<String, Object>> rows) throws  Exception {

    Snippets.ThrowIfNull(rows, "'rows' cannot be a null object!");
    Snippets.ThrowIfNullOrEmptyCollection(_headers, "Header information is missing!");
    Snippets.ThrowIfNullOrEmptyString(_insertSql, "Insert SQL has not been generated!");

    // Rows are sent to SQLite in batches of 1000.
    final int batchSize = 1000;

    _inMemDB.newQuery().setPreparedSql(_insertSql).setBatchSize(batchSize).executeBatchStart();

    // all parameter values are inserted into the ordered ArrayList of type Object
    ArrayList<Object> values = new ArrayList<Object>();

    for (Map<String, Object> row : rows) {
        values.clear();

        for (String header : _headers)
        {
            // Values are added in _headers order to line up with the placeholders. A key missing
            // from the row binds null.
            values.add(row.get(header));
        }
        _inMemDB.setBatchedValues(values).executeBatchStep();
    }

    _inMemDB.executeBatchFinish();    
  }

 
  /** ***
   * FYI: no encrypted data will be traced
   * @param methodName
   ****/
  private void TraceParameters(final String methodName) {
    // The API key, client secret and private key path are left out of the trace.
    _t.debug(methodName, ".....................................................................", _instanceId);
    _t.debug(methodName, "specific-wf-id=" + _qState.GetQueueJson().getGroupId(), _instanceId);
    _t.debug(methodName, "specific-q-id=" + _qState.GetQueueJson().getJobId(), _instanceId);
    _t.debug(methodName, "specific-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
    
    _t.debug(methodName, "TOLERANCE_FOR_CONSECUTIVE_RUNS=" + DateTimeUtilities.GetStringFromPeriod(_toleranceForConsecutiveRuns), _instanceId);
    _t.debug(methodName, "tenant = " + this._tenant, _instanceId);
    _t.debug(methodName, "organizationId = " + this._organizationId, _instanceId);
    _t.debug(methodName, "technicalAccountId = " + this._technicalAccountId, _instanceId);
    _t.debug(methodName, "toleranceForConsecutiveRuns=" + _toleranceForConsecutiveRuns, _instanceId);
    _t.debug(methodName, "toleranceForEndDateInDays=" + _toleranceForEndDateInDays, _instanceId);

    _t.debug(methodName, "appName=" + _appName, _instanceId);        
    _t.debug(methodName, ".....................................................................");
  }

  /**
   * Data model for the connection-info section, you can see the grammar in the comments at the top of the file
   */
  private class ConnectionInfoJsonParser implements IConnectionInfoJson {

      @Override
      public void ParseJson() throws Exception {
          JsonNode ci = _stepJson.GetConnectionInfoAsObject();
          // The crypto properties are needed to decrypt the ".xkcd" fields below.
          Properties cryptoProp = CryptoUtilities.getCryptoProperties();

          Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

          JsonNode pi = ci.path("tenant");
          Snippets.ThrowIfNotTextualValueNode(pi, "tenant was not found or it did not contain a textual value!");          
          _tenant = pi.asText();
          Snippets.ThrowIfNullOrEmptyString(_tenant, "tenant cannot be null or empty!");

          JsonNode o = ci.path("organizationId");
          Snippets.ThrowIfNotTextualValueNode(o, "organizationId was not found or it did not contain a textual value!");          
          _organizationId = o.asText();
          Snippets.ThrowIfNullOrEmptyString(_organizationId, "organizationId cannot be null or empty!");

          JsonNode ta = ci.path("technicalAccountId");
          Snippets.ThrowIfNotTextualValueNode(ta, "technicalAccountId was not found or it did not contain a textual value!");          
          _technicalAccountId = ta.asText();
          Snippets.ThrowIfNullOrEmptyString(_technicalAccountId, "technicalAccountId cannot be null or empty!");

          JsonNode apik = ci.path("apiKey.xkcd");
          Snippets.ThrowIfNotTextualValueNode(apik, "apiKey.xkcd is a REQUIRED field!");
          // The stored value is encrypted. The check below applies to the decrypted result.
          _apiKey = CryptoUtilities.decrypt(apik.asText(), cryptoProp);
          Snippets.ThrowIfNullOrEmptyString(_apiKey, "apiKey.xkcd cannot be null or empty!");
          
          JsonNode cs = ci.path("clientSecret.xkcd");
          Snippets.ThrowIfNotTextualValueNode(cs, "clientSecret.xkcd is a REQUIRED field!");
          _clientSecret = CryptoUtilities.decrypt(cs.asText(), cryptoProp);
          Snippets.ThrowIfNullOrEmptyString(_clientSecret, "clientSecret.xkcd cannot be null or empty!");
      
          JsonNode pkfp = ci.path("privateKeyFilePath");
          Snippets.ThrowIfNotTextualValueNode(pkfp, "privateKeyFilePath was not found or it did not contain a textual value!");          
          _privateKeyFilePath = pkfp.asText();
          Snippets.ThrowIfNullOrEmptyString(_privateKeyFilePath, "privateKeyFilePath cannot be null or empty!");
                    
      } 
      
  }
    
  /**
   * Data model for the query-info section, you can see the grammar in the comments at the top of the file
   */
    private class QueryInfoJsonParser implements IQueryInfoJson {

        @Override
        public void ParseJson() throws Exception {
            JsonNode qi = _stepJson.GetQueryInfoAsObject();

            Snippets.ThrowIfNotObject(qi, "Query info json object not found!");

            JsonNode en = qi.path("activityType");
            Snippets.ThrowIfNotTextualValueNode(en, "activityType was not found or it did not contain a textual value!");
            _activityType = en.asText();
            Snippets.ThrowIfNullOrEmptyString(_activityType, "activityType cannot be null or empty!");
            // Pattern.matches needs a full match, so "abx" is rejected. The check lowercases, but
            // _activityType keeps its original case and goes into the endpoint path as is.
            if (! Pattern.matches(REGEX_ACTIVITY_TYPE, _activityType.toLowerCase())) {
                throw new IllegalArgumentException("The provided activity type '"+ _activityType + "' was not recognized ! ");
            }
         
            JsonNode rt = qi.path("reportType");
            Snippets.ThrowIfNotTextualValueNode(rt, "reportType was not found or it did not contain a textual value!");
            _reportType = rt.asText();
            Snippets.ThrowIfNullOrEmptyString(_reportType, "reportType cannot be null or empty!");
            if (! Pattern.matches(REGEX_REPORT_TYPE, _reportType.toLowerCase())) {
                throw new IllegalArgumentException("The provided report type '"+ _reportType + "' was not recognized ! ");
            }
            
            JsonNode act = qi.path("activity");
            Snippets.ThrowIfNotObject(act, "Activity json object not found!");

            JsonNode actId = act.path("id");
            // if multiple ids are given
            if(actId.isArray()){
              for (JsonNode id : actId) {                
                _activityIds.add(id.asText());
              }
            } else {
              // check if the activity id is 'all'
              String activityId = actId.asText().toLowerCase();
              Snippets.ThrowIfNullOrEmptyString(activityId, "id cannot be null or empty!");
              if( ! Pattern.matches(REGEX_ACTIVITY_ID, activityId)){
                throw new IllegalArgumentException("The provided activity id '"+ activityId + "' was not recognized ! ");
              }
              _activityIds.add(activityId);
            }
         
            // A missing status yields empty text, which fails the pattern and throws
            // IllegalArgumentException.
            _activityStatus = act.path("status").asText();
            if (! Pattern.matches(REGEX_ACTIVITY_STATUS, _activityStatus.toLowerCase())) {
                throw new IllegalArgumentException("The provided activity status '"+ _activityStatus + "' was not recognized ! ");
            }
        }        
    }
  
  /**
   * This parse the Adobe Target response and returns a List of Map. 
   * Each Map represents one row and it has a key-value data.
   */
  class ReportDataParser {
    
    List<Map<String, Object>> _outputData;
    Map<String, String> experiencesData = new HashMap<>();
    Map<String, Object> statisticsData = new LinkedHashMap<>();
    private List<String> _inputJsons;  

    /**
     * appName is not used by this parser.
     */
    public ReportDataParser(List<String> inputJsons, String appName) {      
      _inputJsons = inputJsons;
      _outputData = new ArrayList<>();

    }

    /**
     * Every experience starts with this all-zero row, so an experience missing from the statistics
     * still yields one row.
     */
    private Map<String, Object> getDefaultData(String experienceName) {
      Map<String, Object> statisticsData = new LinkedHashMap<>();
      statisticsData.put("experience", experienceName);
      statisticsData.put("visitor_entries", 0);
      statisticsData.put("visitor_conversions", 0);
      statisticsData.put("visit_entries", 0);
      statisticsData.put("visit_conversions", 0);
      statisticsData.put("impression_entries", 0);
      statisticsData.put("impression_conversions", 0);
      statisticsData.put("landing_entries", 0);
      statisticsData.put("landing_conversions", 0);
      statisticsData.put("timeToConversion_total", 0);
      statisticsData.put("timeToConversion_sumOfSquares", 0);
      statisticsData.put("orders_count", 0);
      statisticsData.put("orders_sales", 0);
      statisticsData.put("orders_sumOfSquares", 0);
      statisticsData.put("orders_outlierIncludedCount", 0);
      statisticsData.put("orders_outlierIncludedSales", 0);
      statisticsData.put("orders_outlierIncludedSumOfSquares", 0);
      return statisticsData;
    }

    private void parseJson(String inputJson) throws Exception{
      statisticsData.clear();
      Map<String, String> reportInfoData = new HashMap<>();

      JsonNode rootNode = JsonUtilities.getJsonNode(inputJson);

      // Report Basic details
      JsonNode reportParamsNode = rootNode.path("reportParameters");
      String activityId = reportParamsNode.get("activityId").asText();
      String reportInterval = reportParamsNode.get("reportInterval").asText();
      // reportInterval must hold "start/end". Without a '/', reportDates[1] throws
      // ArrayIndexOutOfBoundsException.
      String[] reportDates = reportInterval.split("/");
      JsonNode activityNode = rootNode.path("activity");
      String activityName = activityNode.path("name").asText();
      String activityState = activityNode.path("state").asText();
      String activityType = activityNode.path("type").asText();
      reportInfoData.put("activity_id", activityId);
      reportInfoData.put("report_interval", reportInterval);
      reportInfoData.put("report_start", parseDate(reportDates[0]));
      reportInfoData.put("report_end", parseDate(reportDates[1]));
      reportInfoData.put("activity_name", activityName);
      reportInfoData.put("activity_state", activityState);
      reportInfoData.put("activity_type", activityType);
      
      // finding experience ids to be checked against 
      JsonNode experiencesNode = activityNode.path("experiences");

      if (experiencesNode.isArray()) {
        for (JsonNode node : experiencesNode) {
          String experienceName = node.path("name").asText();
          String experienceLocalId = node.path("experienceLocalId").asText();

          // Local id maps to name, and the name is used below as the row key.
          experiencesData.put(experienceLocalId, experienceName);
          // Default rows are keyed by experience name, so two experiences with the same name
          // collapse into one output row.
          statisticsData.put(experienceName, getDefaultData(experienceName));
        }
        
        JsonNode reportNode = rootNode.path("report");
        JsonNode statisticsNode = reportNode.path("statistics");
          
        // With no statistics node, every experience keeps its all-zero default row.
        if (! statisticsNode.isMissingNode()) {    

          for (Map.Entry<String, String> entry : experiencesData.entrySet()) {
            String experienceName = entry.getValue();
            String experienceLocalId = entry.getKey();
            Map<String, Object> rowData = new LinkedHashMap<>();
            // set default data in case of no data exists
            int visitor_entries = 0;
            int visitor_conversions = 0;
            int visit_entries = 0;
            int visit_conversions = 0;
            int impression_entries = 0;
            int impression_conversions = 0;
            int landing_entries = 0;
            int landing_conversions = 0;
            BigDecimal timeToConversion_total = new BigDecimal(0);
            BigDecimal timeToConversion_sumOfSquares = new BigDecimal(0);
            int orders_count = 0;
            BigDecimal orders_sales = new BigDecimal(0);
            BigDecimal orders_sumOfSquares = new BigDecimal(0);
            int orders_outlierIncludedCount = 0;
            BigDecimal orders_outlierIncludedSales = new BigDecimal(0);
            BigDecimal orders_outlierIncludedSumOfSquares = new BigDecimal(0);

            JsonNode experiencesArrayNode = statisticsNode.path("experiences");

            if (! experiencesArrayNode.isMissingNode()) {
              for(JsonNode experienceNode : experiencesArrayNode){
                String expLocalId = experienceNode.path("experienceLocalId").asText();
                // Experiences are matched by experienceLocalId. A matched entry replaces the
                // default row for that name in full.
                if (expLocalId.equals(experienceLocalId)) {

                  // JsonNode.at returns a missing node for an absent path, and asInt on it gives
                  // 0, so absent totals load as 0.
                  visitor_entries = experienceNode.at("/totals/visitor/totals/entries").asInt();
                  visitor_conversions = experienceNode.at("/totals/visitor/totals/conversions").asInt();
                  visit_entries = experienceNode.at("/totals/visit/totals/entries").asInt();
                  visit_conversions = experienceNode.at("/totals/visit/totals/conversions").asInt();
                  impression_entries = experienceNode.at("/totals/impression/totals/entries").asInt();
                  impression_conversions = experienceNode.at("/totals/impression/totals/conversions").asInt();
                  landing_entries = experienceNode.at("/totals/landing/totals/entries").asInt();
                  landing_conversions = experienceNode.at("/totals/landing/totals/conversions").asInt();
                  // An absent path gives empty text, so the check leaves the BigDecimal at zero
                  // rather than parsing "".
                  String total = experienceNode.at("/totals/timeToConversion/totals/total").asText();
                  if (total != null && !total.equals("")) {
                    timeToConversion_total = new BigDecimal(total);
                  }
                  String sumOfSquares = experienceNode.at("/totals/timeToConversion/totals/sumOfSquares").asText();
                  if (sumOfSquares != null && !sumOfSquares.equals("")) {
                    timeToConversion_sumOfSquares = new BigDecimal(sumOfSquares);
                  }
                  orders_count = experienceNode.at("/totals/orders/totals/count").asInt();
                  orders_sales = experienceNode.at("/totals/orders/totals/sales").decimalValue();
                  orders_sumOfSquares = experienceNode.at("/totals/orders/totals/sumOfSquares").decimalValue();
                  orders_outlierIncludedCount = experienceNode.at("/totals/orders/totals/outlierIncludedCount").asInt();
                  orders_outlierIncludedSales = experienceNode.at("/totals/orders/totals/outlierIncludedSales").decimalValue();
                  orders_outlierIncludedSumOfSquares = experienceNode.at("/totals/orders/totals/outlierIncludedSumOfSquares").decimalValue();

                  rowData.put("experience", experienceName);
                  rowData.put("visitor_entries", visitor_entries);
                  rowData.put("visitor_conversions", visitor_conversions);
                  rowData.put("visit_entries", visit_entries);
                  rowData.put("visit_conversions", visit_conversions);
                  rowData.put("impression_entries", impression_entries);
                  rowData.put("impression_conversions", impression_conversions);
                  rowData.put("landing_entries", landing_entries);
                  rowData.put("landing_conversions", landing_conversions);
                  rowData.put("timeToConversion_total", timeToConversion_total);
                  rowData.put("timeToConversion_sumOfSquares", timeToConversion_sumOfSquares);
                  rowData.put("orders_count", orders_count);
                  rowData.put("orders_sales", orders_sales);
                  rowData.put("orders_sumOfSquares", orders_sumOfSquares);
                  rowData.put("orders_outlierIncludedCount", orders_outlierIncludedCount);
                  rowData.put("orders_outlierIncludedSales", orders_outlierIncludedSales);
                  rowData.put("orders_outlierIncludedSumOfSquares", orders_outlierIncludedSumOfSquares);
                  statisticsData.put(experienceName, rowData);
                } // end if experience local id matched
              } // end for loop
            } // end if for experiences not missing check
          } // end for loop 
        } // end if statistics node not missing
               
      } else {
        throw new Exception("Expected 'experiences' node was not found!");
      }
      
      // Finally merging the main report informations
      for(Map.Entry<String, Object> entry: statisticsData.entrySet()){
        Object v = entry.getValue();
        Map<String, Object> finalMap = new LinkedHashMap<>();
        finalMap.putAll(reportInfoData);
        for(Map.Entry<String, Object> s: (Set<Map.Entry<String, Object>>) ((HashMap) v).entrySet()){
          finalMap.put(s.getKey(), s.getValue());
        }
        _outputData.add(finalMap);
      }
    }

    // parsing the multiple jsons and return the result set
    public List<Map<String, Object>> getResultSet() throws Exception{
      for(String inputJson: _inputJsons){
        parseJson(inputJson);
      }
      return _outputData;
    }

    private String parseDate(String inputDate) throws Exception{
      String parsedDateAsString = null;
      // 'Z' is a literal, so the time is parsed and formatted in the JVM default zone, and the
      // wall-clock value is kept: 14:30Z becomes 14:30. Input with seconds, such as 14:30:00Z,
      // fails to parse.
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
      SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      Date parsedDate;
      try {
        parsedDate = inputFormat.parse(inputDate);
        parsedDateAsString = outputFormat.format(parsedDate);
      } catch (ParseException e) {
        throw new Exception("Unable to parse date.. ", e);
      }
      return parsedDateAsString;
    }
  } 

}
