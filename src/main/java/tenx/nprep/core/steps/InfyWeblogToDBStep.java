/*
 * Loads one gzipped, tab-separated web log into MySQL. Execute first reads the settings through
 * ConnectionInfo.ParseJson, then decompresses the file and deletes the archive. It keeps lines
 * that fully match the filter mask, have no bot-mask hit in field 9, have a status-mask hit in
 * field 5 and have no ".aspx?" in field 4. Kept rows are batch-inserted into a temporary table
 * named by a random UUID, and the visitor id is pulled out of the cookie column. The rows are then
 * copied, each with an MD5 hash, into direct_download_logs, and the temporary table is dropped.
 * The outcome is reported through SetOutput or one of the premature-exit methods.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class InfyWeblogToDBStep  extends BaseStep
{
  private static final String CLASS_NAME = "InfyWeblogToDBStep";
  /**
   * This path is realized against the queue state's additional info in ParseJson, so it holds the
   * expanded path, not the raw JSON text.
   */
  private String _fromCompressedLogfileFullPath;
  private String _fromLogFilterMask;
  private String _fromBotIgnoreMask; 
  private String _fromValidHttpStatusMask;
  private String _toHostName;
  private int    _toPort;
  private String _toDataBaseName;
  private String _toUser;
  private String _toPassword;
  /**
   * This is set only once the data set is non-empty; the catch block closes it when it is
   * non-null.
   */
  private Connection _toConnection;

  public InfyWeblogToDBStep(StepJson stepJson, BasicQueueState qState, String appName)
  {
    super(stepJson, qState, appName);
    
    _t = new Tracer(_appName, InfyWeblogToDBStep.CLASS_NAME, _taskId);
    super._t = new Tracer(_appName, InfyWeblogToDBStep.CLASS_NAME, _taskId); 
   }

  /**
   * ParseJson fills the outer fields, so this must run before Execute reads any of them.
   */
  @Override
  protected void initialize() throws Exception
  {
    ConnectionInfo ci = new ConnectionInfo();
    ci.ParseJson();
  }
  
  /**
   * Failures are logged and reported through PrematureExitWithErrors instead of being rethrown, so
   * callers see a normal return even on error.
   */
  @Override
  public void Execute() throws Exception
  {
    final String my_name = "Execute";
    Breadcrumbs bc = new Breadcrumbs(InfyWeblogToDBStep.CLASS_NAME, _appName);
    _t.debug(my_name, "Step Execution Started!");
    bc.stepEnter(_instanceId, _stepJson);
    Stream<String> streamLines = null;

    try
    {
      initialize();
      _t.debug(my_name, "Initialization completed!");
      // Every ".gz" in the path is removed, so "/logs/a.gz" becomes "/logs/a".
      String logFileFullPath = _fromCompressedLogfileFullPath.replace(".gz", "");

      FileUtilities.ungzip(_fromCompressedLogfileFullPath, logFileFullPath, false);
      // The archive is gone from here on. If a later step fails, only the decompressed file is
      // left, because that file is deleted only on the success path.
      FileUtilities.deletePath(_fromCompressedLogfileFullPath);

      _t.debug(my_name, "decompressed and deleted .gz file!");
      List<List<String>> dataSet = new ArrayList<List<String>>();

      _t.debug(my_name, "Reading log file : " + logFileFullPath);

      // The filter mask is applied with matches(), so it must cover the whole line. The bot,
      // status and URI patterns use find(), so a hit anywhere in their field counts.
      Pattern p     = Pattern.compile(_fromLogFilterMask); // the pattern to search for
      Pattern p_bot = Pattern.compile(_fromBotIgnoreMask);
      Pattern p_status = Pattern.compile(_fromValidHttpStatusMask);

      Pattern p_uri =  Pattern.compile("(\\.aspx\\?)");
      // ISO-8859-1 maps every byte to a character, so reading cannot fail on bytes that are
      // invalid in other encodings.
      Charset charset = Charset.forName ("ISO-8859-1");

      // now try to find a match
      streamLines = Files.lines(Paths.get(logFileFullPath), charset);

      // Each line that passes must have at least 11 tab-separated fields. A shorter line makes get
      // throw, here or in the insert loop, and the whole step exits with errors. The collected
      // list keeps file order, because collect keeps the encounter order of the file's lines.
      List<Matcher> matcherList = streamLines.parallel().map(p::matcher)
          .filter(Matcher::matches)
          .filter(m->!p_bot.matcher(Arrays.asList(m.group().split("\t")).get(9)).find())//ignore bot lines
          .filter(m->p_status.matcher(Arrays.asList(m.group().split("\t")).get(5)).find()) //filter by poss status values.
          .filter(m->!p_uri.matcher(Arrays.asList(m.group().split("\t")).get(4)).find()) //skip .aspx urls with a query string
          .collect(Collectors.toList());


      if (matcherList != null)
      {
        for (Matcher m: matcherList)
        {
          dataSet.add(Arrays.asList(m.group().split("\t")));
        }
      }

      streamLines.close();

      _t.debug(my_name, "Total filtered record count :" + dataSet.size());
      _t.debug(my_name, "Completed filtering DD reocrds from log files.");

      // An empty result skips all database work and ends the step without errors. The decompressed
      // log file is then left on disk.
      if (!dataSet.isEmpty())
      {

        MySqlDataPipe msdp = new MySqlDataPipe(_appName);
        msdp.newConnection().setHostname(_toHostName).setPort(_toPort).setDatabaseName(_toDataBaseName).setUser(_toUser).setPassword(_toPassword).setAutoCommit();

        // The backquotes let the hyphens of the UUID appear in an identifier, and the random name
        // keeps concurrent runs from sharing a table.
        String tempTableName = "`" + UUID.randomUUID().toString() + "`";


        _toConnection = msdp.connect().tryGetConnection();
        _t.info(my_name, "Created new connection to hostname=" + _toHostName + ",port=" + _toPort + ",databaseName=" + _toDataBaseName);

        //make sure we are connected
        Snippets.ThrowIfNull(_toConnection, "Could not connect to hostname=" + _toHostName + ":" + _toPort + " database=" + _toDataBaseName);

        // Keeps the open connection so the following queries can reuse it through setConnection.
        msdp.closeAllButConnection();

        //create temp table
        msdp.newConnection().setConnection(_toConnection).newQuery().setSql(
                "DROP TABLE IF EXISTS " + tempTableName + ";CREATE TABLE " + tempTableName + " " +

                        "(`id` int(11) NOT NULL AUTO_INCREMENT," +
                        "`date` DATE NOT NULL," +
                        "`time` TIME NOT NULL," +
                        "`cs_ip` VARCHAR(16) NOT NULL," +
                        "`cs_method` VARCHAR(10) NOT NULL," +
                        "`cs_uri` TEXT NOT NULL, " +
                        " `sc_status` INT(11) NOT NULL, " +
                        " `sc_bytes` INT(11) NOT NULL, " +
                        " `time_taken` INT(11) NOT NULL, " +
                        " `cs_referrer` TEXT NOT NULL, " +
                        " `cs_user_agent` TEXT NOT NULL," +
                        "`cs_cookie` TEXT NOT NULL, " +
                        " `visitor_id` VARCHAR(100) DEFAULT NULL," +
                        "PRIMARY KEY (`id`)" +
                        ") ENGINE=INNODB AUTO_INCREMENT=430 DEFAULT CHARSET=utf8;"
        ).execute();

        // The order here must match the field order of each log line, because values are taken by
        // position: field 0 goes to date, field 10 goes to cs_cookie.
        String[] columns = GetColumnList();

        _t.debug(my_name, "preparing INSERT statment");
        String insertSql = GetInsertPreparedStatement(tempTableName, columns);

        int batchSize = 1000;
        // The prepared statement is sent in batches of 1000 rows; executeBatchFinish flushes the
        // last partial batch.
        msdp.newQuery().setPreparedSql(insertSql).setBatchSize(batchSize).executeBatchStart(); //set the batch size
        _t.info(my_name, "Loading batches of " + batchSize + " into MySql...");

        _t.info(my_name, "Using insertSql=" + insertSql);

        int rowCount = 0;
        // The same list is refilled for each record and cleared after each batch step.
        List<Object> row = new ArrayList<>();
        for (List<String> r: dataSet)
        {
           for(int i=0; i<columns.length;i++)
           {
              row.add(r.get(i));
           }

           msdp.setBatchedValues(row).executeBatchStep();

           rowCount++;
           row.clear();
        }

        msdp.executeBatchFinish();
        _t.info(my_name, "SUCCESS: Wrote " + rowCount + " rows to table=`direct_download_logs`");


        _t.debug(my_name, "Updating Visitor ID column.");

        // The cookie value after "svid=" is cut at the first ';' and then at the first '"'. For
        // "a=1; svid=abc123;b=2" this yields "abc123". Rows without "svid=" keep a NULL
        // visitor_id.
        msdp.newQuery().setSql("UPDATE " + tempTableName +
            " a JOIN (SELECT id,SUBSTRING_INDEX(SUBSTRING_INDEX(SUBSTRING_INDEX(cs_cookie,'svid=',-1),';',1),'\"',1) v_id" +
            " FROM " + tempTableName + " WHERE cs_cookie LIKE '%svid=%') b ON a.id=b.id SET a.visitor_id = b.v_id;"
            ).execute();

        //push records from temp table to direct_download_logs
        _t.debug(my_name, "Pushing temp table records to main table.");
        // The hash covers every loaded column except visitor_id. If a row hits a unique key of
        // direct_download_logs, the no-op update keeps the existing row instead of failing the
        // statement. The same statement then drops the temporary table.
        msdp.newQuery().setSql("INSERT INTO `direct_download_logs` (`date`,`time`,`cs_ip`,`cs_method`,`cs_uri`, " +
            "`sc_status`,`sc_bytes`,`time_taken`,`cs_referrer`,`cs_user_agent`,`cs_cookie`," +
            "  `visitor_id`, `hash`) " +
            "SELECT `date`,`time`,`cs_ip`,`cs_method`,`cs_uri`, `sc_status`,`sc_bytes`,`time_taken`,`cs_referrer`," +
            "`cs_user_agent`,`cs_cookie`,  `visitor_id`, MD5(CONCAT(`date`,`time`,`cs_ip`,`cs_method`,`cs_uri`," +
            "`sc_status`,`sc_bytes`,`time_taken`,`cs_referrer`,`cs_user_agent`,`cs_cookie`)) HASH FROM " + tempTableName+ " " +
            "ON DUPLICATE KEY UPDATE `hash`=`hash`; DROP TABLE " + tempTableName + ";").execute();

        msdp.closeAll();
        _toConnection.close();

        // The decompressed log is removed only after the rows have reached the main table.
        FileUtilities.deletePath(logFileFullPath);
        _t.debug(my_name, "Deleted web log file: " + logFileFullPath);

        _t.info(my_name, "Closed the database connection!");

        // Uses this class's override, which marks the step error-free and lets the next step
        // proceed.
        SetOutput();
        _t.debug(my_name, "Execution completed!");
        bc.stepExit(_instanceId, _stepJson);
      }
      else
      {
        _t.warn(my_name, "No DD record found!");
        PrematureExitWithoutErrors();
      }

    }
    catch (Exception e)
    {
      // Closing the stream and the connection here covers failures that happen after they were
      // opened and before their normal close.
      _t.error(my_name, e);
      PrematureExitWithErrors();
      bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
      if (streamLines != null)
        streamLines.close();
      if (_toConnection != null)
        _toConnection.close();
    }

  }

  /**
   * Returns the eleven target column names, in the order their values appear in each log line.
   */
  private String[] GetColumnList() throws SQLException
  {
    ArrayList<String> columns = new ArrayList<>(Arrays.asList("date", "time", "cs_ip", "cs_method",
        "cs_uri", "sc_status", "sc_bytes", "time_taken", "cs_referrer", "cs_user_agent", "cs_cookie"));

    return columns.toArray(new String[0]);
  }

  /**
   * Builds one placeholder per column. For table `t` and columns a and b, this produces "INSERT
   * INTO `t` (`a`,`b`) values (?,?)".
   */
  private String GetInsertPreparedStatement(String destinationTable, String[] columns)
  {
    Snippets.ThrowIfNullOrEmptyString(destinationTable, "destinationTable cannot be null or empty!");
    Snippets.ThrowIfNull(columns, "columns cannot be null!");
    if(columns.length < 1) throw new IllegalArgumentException("There has to be at least one item in the columns list!");

    String insert_sql  = "INSERT INTO "+ destinationTable +" (";
    String placeholders = ") values (";

    for (String column : columns)
    {
      column = "`" + column + "`,";
      insert_sql += column;
      placeholders += "?,";
    }
    // Both strings end with a trailing comma from the loop, which is removed before the closing
    // parenthesis is added.
    insert_sql = insert_sql.substring(0, insert_sql.length() -1);
    placeholders = placeholders.substring(0, placeholders.length() - 1);

    insert_sql  += (placeholders + ")");

    return insert_sql;
  }

  @Override
  protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
  {
    final String my_name = "PrematureExitWithErrors";
    super.PrematureExitWithErrors();
    super.SetOutput();
    _t.error(my_name, "Exiting prematurely with errors...", _instanceId);
  }

  @Override
  protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException
  {
    final String my_name = "PrematureExitWithoutErrors";
    super.PrematureExitWithoutErrors();
    super.SetOutput();
    _t.error(my_name, "Exiting prematurely without errors...", _instanceId);
  }

  /**
   * The output is locked after the flags are set and before the base class publishes it.
   */
  @Override
  protected void SetOutput() throws IllegalArgumentException, ParseException
  {
    super._output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit();
    super._output.lock();
    super.SetOutput();
  }

  /**
   * Reads the "from" and "to" objects of the step's connectionInfo into the outer class's fields.
   * Any missing or mistyped entry throws before Execute touches the file.
   */
  private class ConnectionInfo implements IConnectionInfoJson
  {
    @Override
    public void ParseJson() throws Exception
    {
      JsonNode ci = _stepJson.GetConnectionInfoAsObject();
      Properties cryptoProp = CryptoUtilities.getCryptoProperties();

      Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");

      JsonNode from = ci.path("from");
      Snippets.ThrowIfNotObject(from, "from was not found or was not an object!");

      JsonNode ldp = from.path("compressedLogFileFullPath");
      Snippets.ThrowIfNotTextualValueNode(ldp, "'compressedLogFileFullPath' was not found or was not an object!");
      _fromCompressedLogfileFullPath = ldp.asText();


      // Expands expressions in the configured path using the queue's additional info and the
      // common function and operator maps.
      _fromCompressedLogfileFullPath = _realizeString.newString().clearAllAdditionalInfo().
          putAdditionalInfo(_qState.getAdditionalInfo()).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
          .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
          .setUnrealizedString(_fromCompressedLogfileFullPath).realize().getRealizedString();


      JsonNode lfm = from.path("logFilterMask");
      Snippets.ThrowIfNotTextualValueNode(lfm, "'logFilterMask' was not found or was not an object!");
      _fromLogFilterMask = lfm.asText();


      JsonNode bim = from.path("botIgnoreMask");
      Snippets.ThrowIfNotTextualValueNode(bim, "'botIgnoreMask' was not found or was not an object!");
      _fromBotIgnoreMask = bim.asText();

      JsonNode vsm = from.path("validHttpStatusMask");
      Snippets.ThrowIfNotTextualValueNode(vsm, "'validHttpStatusMask' was not found or was not an object!");
      _fromValidHttpStatusMask = vsm.asText();


      JsonNode to = ci.path("to");
      Snippets.ThrowIfNotObject(to, "to was not found or was not an object!");

      JsonNode h = to.path("hostname");
      Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
      _toHostName  = h.asText();

      JsonNode port = to.path("port");
      Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
      _toPort = port.asInt();

      JsonNode dn = to.path("databaseName");
      Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
      _toDataBaseName = dn.asText();

      JsonNode u = to.path("user");
      Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
      _toUser  = u.asText();

      JsonNode p = to.path("password.xkcd");
      Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
      // The stored password is encrypted and is decrypted with the crypto properties loaded at the
      // start of ParseJson.
      _toPassword = CryptoUtilities.decrypt(p.asText(), cryptoProp);
    }
  }

  /**
   * The database writes happen with autocommit inside Execute, so commit and abort have nothing
   * left to do.
   */
  @Override
  public void commit() throws Exception{ }

  @Override
  public void abort() throws Exception { }

  /**
   * Throws on every call, matching isTransactional returning false.
   */
  @Override
  public void rollback(){ throw new NotImplementedException();  }

  @Override
  public boolean isTransactional() { return false; }

  @Override
  protected void setTransaction() { }
}
