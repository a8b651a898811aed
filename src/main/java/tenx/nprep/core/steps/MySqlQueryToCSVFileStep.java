/*
 * Runs one or more SQL statements against MySQL and writes each statement's results to its own CSV
 * file in Excel format, with a header taken from the result metadata. initialize() parses
 * connectionInfo: from gives either a reused queue connection or host settings with a decrypted
 * password, and to.actions gives pairs of SQL and output path, both realized through the step's
 * string expressions with the queue's additional info. Execute() runs the actions in order on one
 * connection and publishes the list of file paths as the CSVFiles output. The connection is never
 * registered with the queue; commit() and abort() end it only if this step opened it.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

//
// This step runs a SQL select query against a MySql database, and writes data to CSV file.
//
public class MySqlQueryToCSVFileStep extends BaseStep 
{
  //Members
  private static final String CLASS_NAME = "MySqlQueryToCSVFileStep";
  
  private String _fromHostname;
  private int    _fromPort;
  private String _fromDatabaseName;
  private String _fromUser;
  private String _fromPassword;
  
  /**
   * Either opened by Execute() or taken from the queue state in ParseJson(); when reused, this
   * step never commits, rolls back or closes it.
   */
  private java.sql.Connection _fromConnection;
  
  /**
   * True only when the queue is transacted, reuseConnectionFrom is textual and the queue state
   * holds a connection for that step id.
   */
  private boolean _reusingFromConnection = false;
  private String  _stepIdForReusedConnection;
  
  /**
   * Filled by the parser, one Action per element of to.actions, and run in that order.
   */
  private ArrayList<Action> _actions;
  
  //ctor
  public MySqlQueryToCSVFileStep(StepJson stepJson, 
                                 BasicQueueState qState, 
                                 String appName) throws Exception
  {
    super(stepJson, qState, appName);
    
    //Logger
    _t = new Tracer(_appName, CLASS_NAME, _taskId);
    
    _actions = new ArrayList<Action>();
  }
  
  @Override
  protected void initialize() throws Exception
  {
    ConnectionInfo ci = new ConnectionInfo();
    ci.ParseJson();
  }

  @Override
  public void Execute() throws Exception
  {
    String my_name = "Execute";
    // Left null until after initialize(), so a parse failure skips the breadcrumb message in the
    // catch.
    Breadcrumbs bc = null;
    
    try
    {
      initialize();
      
      bc = new Breadcrumbs(CLASS_NAME, _appName);
      
      bc.stepEnter(_instanceId, _stepJson);
      
      //Connect to MySql
      MySqlDataPipe msdp = new MySqlDataPipe(_appName);
      
      if (!_reusingFromConnection)
      {
        msdp.newConnection()
            .setHostname(_fromHostname)
            .setPort(_fromPort)
            .setDatabaseName(_fromDatabaseName)
            .setUser(_fromUser)
            .setPassword(_fromPassword);
        
        // In a transacted queue autocommit is off and commit() or abort() decides the outcome;
        // otherwise each statement commits on its own.
        if (_qState.IsQueueTransacted())
          msdp.setDoNotAutoCommit();
        else
          msdp.setAutoCommit();
        
        _fromConnection = msdp.connect().tryGetConnection();
        
        _t.info(my_name, "Created new connection to hostname=" + _fromHostname + ",port=" + _fromPort + ",databaseName=" + _fromDatabaseName, _instanceId);

        Snippets.ThrowIfNull(_fromConnection, 
                             "Could not connect to hostname=" + _fromHostname + ":" + _fromPort + 
                             " database=" + _fromDatabaseName);
        
        // Keeps _fromConnection open for the per-action queries below, which reuse the same pipe.
        msdp.closeAllButConnection();
      }
      else
      {
        _t.info(my_name, "Reusing connection from specific-step-id=" + _stepIdForReusedConnection, _instanceId);
      }
      
      
      //For each action...
      for (Action action : _actions)
      {
        // isRS is the value execute() returns; the loop below keeps reading result sets while it,
        // and then getMoreResults(), return true.
        boolean isRS = msdp.newConnection()
                           .setConnection(_fromConnection)
                           .newQuery()
                           .setSql(action.getSourceSql())
                           .execute();
                
        // false means the file is overwritten, and it is created even when the statement returns
        // no rows.
        FileWriter fileWriter = new FileWriter(action.getOutputCSVFile(), false);
        
        CSVPrinter csvPrinter = null;
        
        boolean csvPrinterCreated = false;
        
        while (isRS)
        {
          ResultSet rs = msdp.getResultSet();
          
          // The header comes from the first result set only; any later result sets of the same
          // statement are appended under it without a header of their own.
          if (!csvPrinterCreated)
          {
            CSVFormat csvFormat = CSVFormat.EXCEL.withHeader(rs.getMetaData());
            
            csvPrinter = new CSVPrinter(fileWriter, csvFormat);
          
            csvPrinterCreated = true;
          }
          
          csvPrinter.printRecords(rs);   
          
          // Each result set is closed before asking for the next one.
          rs.close();
          
          isRS = msdp.getMoreResults();
        }
        
        // SQL without a result set leaves the file empty.
        if (csvPrinter == null)
          csvPrinter = new CSVPrinter(fileWriter, CSVFormat.EXCEL);
        
        // Closing the printer also closes the FileWriter it wraps.
        csvPrinter.flush();
        
        csvPrinter.close();
        
        msdp.closeAllButConnection();
      }
      
      // Lock output, write, etc
      SetOutput();
      
      // Exit step
      bc.stepExit(_instanceId, _stepJson);
    }
    catch (Exception e)
    {
      _t.error(my_name, e);
      
      // Print breadcrumb message with exception
      if (bc != null) bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
      
      // Records the failure in the step output; the exception is not rethrown, so Execute()
      // returns normally.
      PrematureExitWithErrors();
    }
  }
  
  @Override
  protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
  {
    super.PrematureExitWithErrors();
    // Calls the base SetOutput directly, so on failure neither the CSVFiles output nor the success
    // flags are set.
    super.SetOutput();
    setTransaction();
  }
  
  @Override
  protected void SetOutput() throws IllegalArgumentException, ParseException
  {
    String my_name = "SetOutput";

    // Get list of CSV file(s), and make it an output
    ArrayList<String> outputFiles = new ArrayList<String>();
    
    for (Action action : _actions)
      outputFiles.add(action.getOutputCSVFile());

    // Paths follow the order of _actions; for example two actions give a two-element array.
    _output.setOutput("CSVFiles", outputFiles.toArray(new String[0]));
    
    // The flags are set and the output is locked before the base SetOutput writes it.
    _output.setIHadNoErrors()
           .setNextStepCanProceed()
           .setWriteMyLksBeforeExit()
           .lock();
    
    super.SetOutput();
    
    setTransaction();
    
    _t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
  }
  
  /**
   * The step registers no connection. commit() and abort() end and close the connection it opened
   * itself.
   */
  @Override
  protected void setTransaction()
  {
  }

  @Override
  public void commit() throws Exception
  {
    if (!_reusingFromConnection && _fromConnection != null)
    {
      // Only a transacted queue has uncommitted work to commit; the connection this step opened is
      // closed in either case.
      if (_qState.IsQueueTransacted())
        _fromConnection.commit();
      _fromConnection.close();
    }
  }

  @Override
  public void abort() throws Exception
  {
    if (!_reusingFromConnection && _fromConnection != null)
    {
      // Rolls back only in a transacted queue; in both cases the connection this step opened is
      // closed.
      if (_qState.IsQueueTransacted())
        _fromConnection.rollback();
      _fromConnection.close();
    }
  }

  @Override
  public void rollback()
  {
    throw new NotImplementedException();
  }

  @Override
  public boolean isTransactional()
  {
    return false;
  }
  
  private class ConnectionInfo implements IConnectionInfoJson
  {
    @Override
    public void ParseJson() throws Exception
    {
      //Extract items from the connectionInfo JSON element
      JsonNode ci = _stepJson.GetConnectionInfoAsObject();
      
      Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
      
        JsonNode from = ci.path("from");
        Snippets.ThrowIfNotObject(from, "from was not found or was not an object!");
          JsonNode rcf = from.path("reuseConnectionFrom");
          _reusingFromConnection = false;
          // Reuse needs both a textual reuseConnectionFrom and a transacted queue; if the named
          // step has no registered connection, parsing falls back to the explicit settings below,
          // which then must all be present.
          if (rcf.isTextual() && _qState.IsQueueTransacted())
          {
            _stepIdForReusedConnection = rcf.asText();
            _fromConnection = _qState.getConnection(_stepIdForReusedConnection);
            if (_fromConnection != null) 
              _reusingFromConnection = true;
            else
              _reusingFromConnection = false;
          }
          
          if (!_reusingFromConnection)
          {
            JsonNode h = from.path("hostname");
            Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
            _fromHostname = h.asText();
            
            JsonNode port = from.path("port");
            Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
            _fromPort = port.asInt();
            
            JsonNode dn = from.path("databaseName");
            Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
            _fromDatabaseName = dn.asText();
            
            JsonNode u = from.path("user");
            Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
            _fromUser = u.asText();
            
            JsonNode p = from.path("password.xkcd");
            Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
            // Crypto properties are loaded only when this step opens its own connection.
            Properties cryptoProp = CryptoUtilities.getCryptoProperties();
            _fromPassword = CryptoUtilities.decrypt(p.asText(), cryptoProp);          
          }
        
        JsonNode to = ci.path("to");
        Snippets.ThrowIfNotObject(to, "to has to be an object!");
          JsonNode actions = to.path("actions");
          Snippets.ThrowIfNotArrayNode(actions, "actions has to be an array of objects!");
          
          Iterator<JsonNode> actionNodes = actions.elements();
          while (actionNodes.hasNext())
          {
            JsonNode actionNode = actionNodes.next();
            
            JsonNode ss = actionNode.path("sourceSql");
            Snippets.ThrowIfNotTextualValueNode(ss, "'sourceSql' was not found or was not textual!");
            
            JsonNode ocf = actionNode.path("outputCSVFile");
            Snippets.ThrowIfNotTextualValueNode(ocf, "'outputCSVFile' was not found or was not textual!");
            
            //Realize values
            String srcSql = 
                _realizeString.newString()
                              .putAdditionalInfo(_qState.getAdditionalInfo())
                              .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
                              .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
                              .setUnrealizedString(ss.asText())
                              .realize()
                              .getRealizedString();

            // The output path is realized with the same additional info and function and operator
            // maps as the SQL.
            String ocsvFile = 
                _realizeString.newString()
                              .putAdditionalInfo(_qState.getAdditionalInfo())
                              .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
                              .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
                              .setUnrealizedString(ocf.asText())
                              .realize()
                              .getRealizedString();
            
            // The Action constructor checks the realized strings, so an expression that realizes
            // to an empty string fails here even though the JSON text was present.
            _actions.add(new Action(srcSql, ocsvFile));
          }
    }
  }
  
  /**
   * Holds one realized SQL statement and the path of the CSV file its results are written to; both
   * are fixed at construction.
   */
  private class Action
  {
    private String _sourceSql;
    private String _outputCSVFile;
    
    public Action(String sourceSql, String outputCSVFile)
    {
      Snippets.ThrowIfNullOrEmptyString(sourceSql, "'sourceSql' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(outputCSVFile, "'outputCSVFile' cannot be null or empty!");
      
      _sourceSql = sourceSql;
      _outputCSVFile = outputCSVFile;
    }
    
    public String getSourceSql() { return _sourceSql; }
    public String getOutputCSVFile() { return _outputCSVFile; }
  }
}
