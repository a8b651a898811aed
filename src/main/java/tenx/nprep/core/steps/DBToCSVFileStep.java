/*
 * Runs a list of SQL statements and writes each statement's results to its own CSV file.
 * initialize parses the connection info in two parts: either a connection reused from the queue
 * state or settings for a new one, and Action objects that pair realized SQL with an output path.
 * Execute opens a connection unless one is reused, runs each action in order, writes each action's
 * result sets into its file, and publishes the file list as the CSVFiles output. The connection
 * stays open after Execute. Only when this step opened it do commit and abort close it, committing
 * or rolling back first on a transacted queue.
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
import tenx.common.plumblets.BaseDBDataPipe;
import tenx.common.plumblets.DBDataPipeFactory;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class DBToCSVFileStep extends BaseStep {

    private static final String CLASS_NAME = "DBToCSVFileStep";

    private String _fromHostname;
    private int _fromPort;
    private String _fromDatabaseName;
    private String _fromUser;
    private String _fromPassword;
    private Connection _fromConnection;
    private String _dbType;

    /**
     * True only when the queue is transacted and the queue state returned a connection for
     * _stepIdForReusedConnection. In that case commit and abort leave the connection alone.
     */
    private boolean _reusingFromConnection = false;
    private String _stepIdForReusedConnection;

    /**
     * Filled by ConnectionInfo.ParseJson in the order of the actions array. Each parse appends,
     * and Execute and SetOutput both walk the list in that order.
     */
    private ArrayList<Action> _actions;

    public DBToCSVFileStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
        super(stepJson, qState, appName);
        _t = new Tracer(_appName, CLASS_NAME, _taskId);
        _actions = new ArrayList<Action>();
    }

    @Override
    protected void initialize() throws Exception {
        ConnectionInfo ci = new ConnectionInfo();
        ci.ParseJson();
    }

    @Override
    public void Execute() throws Exception {

        final String my_name = "Execute";
        Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);

        try {
            initialize();
            bc.stepEnter(_instanceId, _stepJson);

            BaseDBDataPipe dbdp = DBDataPipeFactory.getDBDataPipe(_dbType, _appName);
            // The host, port and credential fields are parsed only when not reusing, so this
            // branch relies on them having been filled.
            if (_reusingFromConnection == false) {
                dbdp.newConnection().setHostname(_fromHostname).setPort(_fromPort).setDatabaseName(_fromDatabaseName).setUser(_fromUser)
                        .setPassword(_fromPassword);
                // On a transacted queue, auto-commit is off, so the work is committed or rolled
                // back later by commit or abort. Otherwise each statement commits on its own.
                if (_qState.IsQueueTransacted())
                    dbdp.setDoNotAutoCommit();
                else
                    dbdp.setAutoCommit();
                _fromConnection = dbdp.connect().tryGetConnection();
                _t.info(my_name,
                        "Created new connection to " + "hostname=" + _fromHostname + "," + "port=" + _fromPort + "," + "databaseName="
                                + _fromDatabaseName, _instanceId);
                Snippets.ThrowIfNull(_fromConnection, "Could not connect to " + "hostname=" + _fromHostname + ":" + _fromPort + " " + "database="
                        + _fromDatabaseName);
                // Releases everything but the connection, which must stay open for the actions and
                // for commit or abort.
                dbdp.closeAllButConnection();
            } else {
                _t.info(my_name, "Reusing connection from " + "specific-step-id=" + _stepIdForReusedConnection, _instanceId);
            }

            for (Action action : _actions) {
                // True when the statement's first result is a result set. An update count gives
                // false and skips the loop.
                boolean isRS = dbdp.newConnection().setConnection(_fromConnection).newQuery().setSql(action.getSourceSql()).execute();
                // Opened with append false, so an existing file is truncated even when the SQL
                // yields no rows.
                FileWriter fileWriter = new FileWriter(action.getOutputCSVFile(), false);
                CSVPrinter csvPrinter = null;
                boolean csvPrinterCreated = false;

                while (isRS) {
                    ResultSet rs = dbdp.getResultSet();
                    // The header comes only from the first result set's columns. For a statement
                    // returning two result sets, one header line is written, followed by the rows
                    // of both.
                    if (!csvPrinterCreated) {
                        CSVFormat csvFormat = CSVFormat.EXCEL.withHeader(rs.getMetaData());
                        csvPrinter = new CSVPrinter(fileWriter, csvFormat);
                        csvPrinterCreated = true;
                    }
                    csvPrinter.printRecords(rs);
                    rs.close();
                    // Advances to the next result. The loop ends at the first result that is not a
                    // result set.
                    isRS = dbdp.getMoreResults();
                }
                // SQL without a result set leaves the file empty.
                if (csvPrinter == null)
                    csvPrinter = new CSVPrinter(fileWriter, CSVFormat.EXCEL);
                // Closing the printer also closes its FileWriter, so the file is complete before
                // the next action starts.
                csvPrinter.flush();
                csvPrinter.close();
                // Statement and result resources are released after each action, while the shared
                // connection is kept.
                dbdp.closeAllButConnection();
            }

            //Output
            SetOutput();
            bc.stepExit(_instanceId, _stepJson);

        } catch (Exception e) {
            _t.error(my_name, e, _instanceId);
            PrematureExitWithErrors();
            bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
        }
    }

    @Override
    protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
        super.PrematureExitWithErrors();
        // Uses the base SetOutput, so on failure no CSVFiles output is published and the success
        // flags are not set.
        super.SetOutput();
        setTransaction();
    }

    @Override
    protected void SetOutput() throws IllegalArgumentException, ParseException {
        final String my_name = "SetOutput";
        ArrayList<String> outputFiles = new ArrayList<String>();
        for (Action action : _actions) {
            outputFiles.add(action.getOutputCSVFile());
        }
        // Lists each action's path in action order, whether or not its SQL produced rows. An empty
        // actions array gives an empty array.
        _output.setOutput("CSVFiles", outputFiles.toArray(new String[0]));
        _output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
        super.SetOutput();
        setTransaction();
        _t.info(my_name, "Marking step output as SUCCESS!" + " s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
    }

    @Override
    protected void setTransaction() {

    }

    private class ConnectionInfo implements IConnectionInfoJson {

        @Override
        public void ParseJson() throws Exception {
            JsonNode ci = _stepJson.GetConnectionInfoAsObject();
            Properties cryptoProp = CryptoUtilities.getCryptoProperties();
            Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");

            JsonNode from = ci.path("from");
            Snippets.ThrowIfNotObject(from, "from was not found or was not an object!");

            // reuseConnectionFrom names an earlier step whose connection is borrowed. It is
            // ignored on a non-transacted queue. If no connection is stored under that id, the
            // step falls back to its own settings below.
            JsonNode rcf = from.path("reuseConnectionFrom");
            _reusingFromConnection = false;
            if (rcf.isTextual()) {
                if (_qState.IsQueueTransacted()) {
                    _stepIdForReusedConnection = rcf.asText();
                    _fromConnection = _qState.getConnection(_stepIdForReusedConnection);
                    if (_fromConnection != null) {
                        _reusingFromConnection = true;
                    } else {
                        _reusingFromConnection = false;
                    }
                }
            }

            // Every field here is required when not reusing. The password is read from
            // password.xkcd and decrypted with the crypto properties loaded above.
            if (_reusingFromConnection == false) {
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
                _fromPassword = CryptoUtilities.decrypt(p.asText(), cryptoProp);

                JsonNode d = from.path("dbType");
                Snippets.ThrowIfNotTextualValueNode(d, "dbType was not found or was not textual!");
                _dbType = d.asText();

            }

            JsonNode to = ci.path("to");
            Snippets.ThrowIfNotObject(to, "to has to be an object!");

            JsonNode actions = to.path("actions");
            Snippets.ThrowIfNotArrayNode(actions, "actions has to be an array of objects!");

            // Each element needs textual sourceSql and outputCSVFile. Both are realized against
            // the queue's additional info and the common function and operator maps before they
            // are stored.
            Iterator<JsonNode> actionNodes = actions.elements();
            while (actionNodes.hasNext()) {
                JsonNode actionNode = actionNodes.next();

                JsonNode ss = actionNode.path("sourceSql");
                Snippets.ThrowIfNotTextualValueNode(ss, "'sourceSql' was not found or was not textual!");

                JsonNode ocf = actionNode.path("outputCSVFile");
                Snippets.ThrowIfNotTextualValueNode(ocf, "'outputCSVFile' was not found or was not textual!");

                String srcSql = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo()).setUnrealizedString(ss.asText())
                        .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP).setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize()
                        .getRealizedString();

                String ocsvFile = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo()).setUnrealizedString(ocf.asText())
                        .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP).setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize()
                        .getRealizedString();
                
                // Action rejects empty strings, so a value that realizes to an empty string fails
                // initialization.
                _actions.add(new Action(srcSql, ocsvFile));
            }

        }
    }

    /**
     * Pairs one SQL statement with the CSV path its results are written to. The pair cannot change
     * after construction.
     */
    private class Action {
        private String _sourceSql;
        private String _outputCSVFile;

        public Action(String sourceSql, String outputCSVFile) {
            Snippets.ThrowIfNullOrEmptyString(sourceSql, "'sourceSql' cannot be null or empty!");
            Snippets.ThrowIfNullOrEmptyString(outputCSVFile, "'outputCSVFile' cannot be null or empty!");
            this._sourceSql = sourceSql;
            this._outputCSVFile = outputCSVFile;
        }

        public String getSourceSql() {
            return _sourceSql;
        }

        public String getOutputCSVFile() {
            return _outputCSVFile;
        }
    }

    /**
     * Ends and closes a connection this step opened itself.
     */
    @Override
    public void commit() throws Exception {
        if (!_reusingFromConnection && _fromConnection != null) {
            // A commit is needed only on a transacted queue, because otherwise the connection was
            // opened with auto-commit.
            if (_qState.IsQueueTransacted())
                _fromConnection.commit();
            _fromConnection.close();
        }
    }

    @Override
    public void abort() throws Exception {
        if (!_reusingFromConnection && _fromConnection != null) {
            // Pending work is rolled back only on a transacted queue. Either way, the connection
            // is then closed.
            if (_qState.IsQueueTransacted())
                _fromConnection.rollback();
            _fromConnection.close();
        }
    }

    @Override
    public void rollback() {
        // Always throws NotImplementedException. Database work is undone through abort instead.
        throw new NotImplementedException();
    }

    @Override
    public boolean isTransactional() {
        return false;
    }

}
