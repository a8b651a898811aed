/*
 * Runs a list of SQL statements from the step JSON on one database connection, as a queue step
 * that joins queue transactions. initialize reads the connection info and the SQL list. If the
 * queue is transacted and reuseConnectionFrom names a step whose connection is stored in the queue
 * state, that connection is reused instead of opening a new one. Execute opens a connection when
 * needed and runs each statement in order through a data pipe from DBDataPipeFactory. On a
 * transacted queue, a connection this step opened stays open and is stored in the queue state, to
 * be committed or rolled back and closed later by commit or abort; otherwise Execute closes it.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;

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

public class ExecuteDBQueriesStep extends BaseStep {

    private static final String CLASS_NAME = "ExecuteDBQueriesStep";

    public ExecuteDBQueriesStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
        super(stepJson, qState, appName);

        // Override the tracer settings from super...
        _t = new Tracer(_appName, CLASS_NAME, _taskId);

    }

    /**
     * True only when an earlier step's connection was found. The step then never commits, rolls
     * back or closes that connection, which leaves it to the step that opened it.
     */
    private boolean _reusingConnection = false;
    private String _stepIdForReusedConnection;

    /**
     * Either opened in Execute or taken from the queue state. On a transacted queue it outlives
     * Execute.
     */
    private Connection _connection;

    private String _hostname;
    private int _port;
    private String _databaseName;
    private String _user;
    private String _password;
    private String _dbType;
    private String[] _sqls;

    @Override
    protected void initialize() throws Exception {
        IConnectionInfoJson cijp = new ConnectionInfoJsonParser();
        cijp.ParseJson();

        IActionsJson ajp = new ActionsJsonParser();
        ajp.ParseJson();

    }

    @Override
    public void Execute() throws Exception {

        String my_name = "Execute";
        Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);

        try {
            initialize();

            bc.stepEnter(_instanceId, _stepJson);

            // Get the DB "Client" ready...
            BaseDBDataPipe dbdp = DBDataPipeFactory.getDBDataPipe(_dbType, _appName);

            if (!_reusingConnection) {
                dbdp.newConnection().setHostname(_hostname).setPort(_port).setDatabaseName(_databaseName)
                        .setUser(_user).setPassword(_password);

                // On a transacted queue the statements stay uncommitted until commit or abort.
                // Otherwise each statement commits as soon as it executes.
                if (_qState.IsQueueTransacted()) {
                    dbdp.setDoNotAutoCommit();
                } else {
                    dbdp.setAutoCommit();
                }

                // Connect, get the connection, and close the data pipe...
                _connection = dbdp.connect().tryGetConnection();
                _t.info(my_name, "Created new connection to hostname=" + _hostname + ",port=" + _port
                        + ",databaseName=" + _databaseName, _instanceId);
                // A null connection fails here, before any SQL runs.
                Snippets.ThrowIfNull(_connection, "Could not connect to hostname=" + _hostname + ":" + _port
                        + " database=" + _databaseName);
                // Releases the pipe's other resources but keeps the connection that was just
                // opened.
                dbdp.closeAllButConnection();
            } else {
                _t.info(my_name, "Reusing connection from specific-step-id=" + _stepIdForReusedConnection, _instanceId);
            }

            // allows us to get connections, queries, and execute
            for (String sql : _sqls) {
                // Each statement gets a fresh query on the same connection. A failing statement
                // stops the loop, and with auto-commit the statements before it stay committed.
                dbdp.newConnection().setConnection(_connection).newQuery().setSql(sql).execute();
                _t.info(my_name, "Successfully executed sql=" + sql, _instanceId);

                // Prepare for later closing...
                dbdp.closeAllButConnection();
            }

            // this will happen if we aren't using queue transactions or _reusingConnection
            if (!_qState.IsQueueTransacted() && !_reusingConnection) {
                _connection.close();
                _t.info(my_name, "Closed the database connection!", _instanceId);
            }

            SetOutput();

            bc.stepExit(_instanceId, _stepJson);

        } catch (Exception e) {
            _t.error(my_name, e, _instanceId);
            PrematureExitWithErrors();
            bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
            // Closes only a connection this step opened on a non-transacted queue. On a transacted
            // queue, abort handles it instead.
            if (!_qState.IsQueueTransacted() && !_reusingConnection && _connection != null) {
                _connection.close();
            }
        }
    }

    @Override
    protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {

        // setTransaction runs on the failure path as well, so the step's connection is registered
        // in the queue state whether or not the statements succeeded.
        super.PrematureExitWithErrors();
        super.SetOutput();
        setTransaction();
    }

    @Override
    protected void SetOutput() throws IllegalArgumentException, ParseException {

        String my_name = "SetOutput";

        // Flags the output as error-free and lets the next step proceed, before the base output
        // runs and the connection is registered.
        _output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();

        super.SetOutput();

        setTransaction();

        _t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
    }

    @Override
    protected void setTransaction() {

        String my_name = "SetTransaction";

        // this connection may be grabbed again later
        if (_qState.IsQueueTransacted() && !_reusingConnection) {
            // Keyed by this step's specific step id, so a later step whose reuseConnectionFrom
            // equals this id receives the connection. A reused connection is not registered again
            // under the reusing step's id.
            _qState.putConnection(_stepJson.getSpecificStepId(), _connection);
            _t.info(my_name, "Adding the current connection to the queue transactions list! s-step-id="
                    + _stepJson.getSpecificStepId(), _instanceId);
        }
    }

    // Inner class used to parse the ConnectionInfo json from StepJson. This json object will have connection info
    // needed to connect to appropriate database. This data will be different for different type of db e.g. Postgres,
    // mysql, DB2, oracle etc etc.
    private class ConnectionInfoJsonParser implements IConnectionInfoJson {

        @Override
        public void ParseJson() throws Exception {

            JsonNode ci = _stepJson.GetConnectionInfoAsObject();

            Properties cryptoProp = CryptoUtilities.getCryptoProperties();

            Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");

            JsonNode rcf = ci.path("reuseConnectionFrom");

            // Reset on every parse, so a reuse from an earlier parse does not carry over.
            _reusingConnection = false;

            // Reuse needs both a textual reuseConnectionFrom and a transacted queue. If
            // reuseConnectionFrom is "s1" but nothing is stored under "s1", the full connection
            // details below are still required.
            if (rcf.isTextual() && _qState.IsQueueTransacted()) {
                _stepIdForReusedConnection = rcf.asText();
                _connection = _qState.getConnection(_stepIdForReusedConnection);
                if (_connection != null) {
                    _reusingConnection = true;
                } else {
                    _reusingConnection = false;
                }
            }

            if (!_reusingConnection) {

                JsonNode h = ci.path("hostname");
                Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
                _hostname = h.asText();

                JsonNode port = ci.path("port");
                Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
                _port = port.asInt();

                JsonNode dn = ci.path("databaseName");
                Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
                _databaseName = dn.asText();

                JsonNode u = ci.path("user");
                Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
                _user = u.asText();

                // path treats "password.xkcd" as one field name, not as a nested lookup.
                JsonNode p = ci.path("password.xkcd");
                Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
                _password = p.asText();
                _password = CryptoUtilities.decrypt(_password, cryptoProp);

                JsonNode d = ci.path("dbType");
                Snippets.ThrowIfNotTextualValueNode(d, "dbType was not found or was not textual!");
                _dbType = d.asText();
            }
        }
    }

    // Inner class used to parse the actions json from StepJson. Its an array of sql statements.
    private class ActionsJsonParser implements IActionsJson {

        @Override
        public void ParseJson() throws Exception {

            ArrayList<String> sqls = new ArrayList<String>();

            ArrayList<JsonNode> actions = (ArrayList) _stepJson.GetActionsAsObjects();

            // Entries that are not objects, or that lack a textual sql field, are skipped without
            // an error. An empty list leaves no statements, but Execute still opens the
            // connection.
            for (JsonNode action : actions) {
                if (action.isObject()) {
                    JsonNode sql = action.path("sql");
                    if (sql.isTextual()) {

                        // Each statement is realized against the queue's additional info with the
                        // common function and operator maps before it is stored.
                        String sqlValue = _realizeString.newString()
                                .putAdditionalInfo(_qState.getAdditionalInfo())
                                .setUnrealizedString(sql.asText())
                                .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
                                .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
                                .realize()
                                .getRealizedString();
                        
                        sqls.add(sqlValue);
                    }
                }
            }

            _sqls = sqls.toArray(new String[0]);
        }
    }

    @Override
    public void commit() throws Exception {
        // Only a connection this step opened on a transacted queue is committed, and it is closed
        // right after.
        if (_qState.IsQueueTransacted() && !_reusingConnection) {
            _connection.commit();
            _connection.close();
        }
    }

    @Override
    public void abort() throws Exception {
        // Undoes the uncommitted statements of a connection this step opened. The connection is
        // null when the step failed before opening it.
        if (_qState.IsQueueTransacted() && !_reusingConnection && _connection != null) {
            _connection.rollback();
            _connection.close();
        }
    }

    @Override
    public void rollback() {
        // Undoing work goes through abort, so this method always throws.
        throw new NotImplementedException();

    }

    @Override
    public boolean isTransactional() {
        // Tells the queue that this step's work is settled through commit or abort.
        return true;
    }
}
