/*
 * Runs a configured list of SQL queries against a MySQL database and fills an HTML template with
 * their results. Execute first parses the step JSON. One parser either borrows a connection the
 * queue state still holds for another step or opens a new one from the configured settings. A
 * second parser builds one query action per configured SQL string and reads the template. Each
 * action's column values are merged, in configuration order, over a copy of the queue's additional
 * info, and that merged map drives the string realizer that produces the "Text" output.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class FillHtmlTemplateFromMysqlStep extends BaseStep {
	// ####################################
	// Internal variables----------------
	// ####################################
	private static final String CLASS_NAME = "FillHtmlTemplateFromMysqlStep";
	/**
	 * Set only by the connection parser; true means the pipe holds a connection taken from the
	 * queue state instead of one opened by this step.
	 */
	private boolean _reusingConnection = false;
	/**
	 * Specific step id used to look up a connection in the queue state; assigned only when
	 * reuseConnectionFrom is textual and the queue is transacted.
	 */
	private String _stepIdForReusedConnection;
	/**
	 * One pipe is shared by the connection parser and every query action, so all queries run on
	 * the connection the parser set, and results are read through it one statement at a time.
	 */
	private MySqlDataPipe _msdp;
	// connection settings, only read when not reusing a connection
	private String _hostname;
	private int _port;
	private String _databaseName;
	private String _user;
	private String _password;
	/**
	 * Filled in JSON array order by the actions parser; Execute runs the actions in this same
	 * order.
	 */
	private ArrayList<SqlQueryAction> _sqlActions;
	/**
	 * Stays null when Execute fails before the template is realized.
	 */
	private String _realizedHtml;
	private String _templateHtml;

	// ---------------------------------------
	// Constructor
	// ---------------------------------------
	public FillHtmlTemplateFromMysqlStep(final StepJson stepJson, final BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, "ExecuteQueriesOnMySqlStep", _taskId);
		// The pipe and the query list must exist before initialize runs, because both parsers
		// write into them.
		_msdp = new MySqlDataPipe(_appName);
		_sqlActions = new ArrayList<SqlQueryAction>();
	}

	@Override
	protected void initialize() throws Exception {
			// The connection is opened or borrowed before the actions are parsed; a failure in
			// either parser is thrown to Execute, whose finally block still closes the pipe.
			final ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
			cijp.ParseJson();

			final ActionsJsonParser ajp = new ActionsJsonParser();
			ajp.ParseJson();
	}
	// ------------------------
	// Execute
	// ------------------------
	@Override
	public 	void Execute() throws Exception  {
		final String my_name = "Execute";
		final Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try {
			// Called inside the try, so invalid configuration goes through the error exit path
			// instead of escaping Execute.
			initialize();
			bc.stepEnter( _instanceId, _stepJson);
			// blend in your additional info from previous steps which needs to be linked
			final HashMap<String,String> localAddlInfo = new HashMap<String,String>();
			// Copies the queue's map so that query results never change the queue state's own
			// additional info.
			localAddlInfo.putAll(_qState.getAdditionalInfo());
			
			for(final SqlQueryAction sqlAction : _sqlActions) {
				// A later query whose column has the same normalized label replaces the earlier
				// value; for example, if two queries both return a column labelled total, the
				// second query's value fills the template.
				sqlAction.execute();
				// each query's output columns (by label) are merged into the additional info
				localAddlInfo.putAll(sqlAction.getAdditionalInfo());
			
			}
			// now for putting together the output, fill in the template
			_realizedHtml = _realizeString.newString()
					  .putAdditionalInfo(localAddlInfo)
					  .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					  .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
					  .setUnrealizedString(_templateHtml)
					  .realize()
					  .getRealizedString();
			// Reached only when every query and the realization succeeded; any exception skips it
			// and goes to the catch.
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);

		} catch (final Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError( _instanceId, _stepJson, e);
		} finally {
			// Runs on both success and failure, so the pipe is closed even when a parser or query
			// throws.
			_msdp.closeAll();
		}
	}// Execute

/**
 * Writes "error" or "highlight" into colour keys of the given map and returns that same map. The
 * first loop pairs comp1 and comp2 by position and writes htmltemp entries 0 to 8. The second loop
 * checks each Lbq sent count against no-slot plus launched, and writes entries 9 to 11.
 */
private HashMap<String,String> mismatchChecker(HashMap<String,String> localAddlInfo) {
    // Keys whose values are compared pairwise; results go into the colour keys
    List<String> comp1 = Arrays.asList("###sent-1hr###","###sent-24hr###","###sent-7d###","###received-1hr###","###received-24hr###","###received-7d###","###LBQ-Launched-1hr###","###Lbq-Launched-24hr###","###Lbq-Launched-7d###");
	List<String> Lbq_sent = Arrays.asList("###Lbq-Sent-1hr###","###Lbq-Sent-24hr###","###Lbq-Sent-7d###");
	List<String> No_slot = Arrays.asList("###LBQ-No-Slot-Exit-1hr###","###LBQ-No-Slot-Exit-24hr###","###LBQ-No-Slot-Exit-7d###");
	List<String> launch = Arrays.asList("###LBQ-Launched-1hr###","###Lbq-Launched-24hr###","###Lbq-Launched-7d###");
    List<String> comp2 = Arrays.asList("###received-1hr###","###received-24hr###","###received-7d###","###processed-1hr###","###processed-24hr###","###processed-7d###","###Lbq-processed-1hr###","###Lbq-processed-24hr###","###Lbq-processed-7d###");
	// Order matters: the first nine entries line up with comp1 and comp2 by index, and the last
	// three line up with the 1hr, 24hr and 7d Lbq lists.
	List<String> htmltemp = Arrays.asList("###received-1hr-colr###","###received-24hr-colr###","###received-7d-colr###","###processed-1hr-colr###","###processed-24hr-colr###","###processed-7d-colr###","###lbq-processed-1hr-colr###","###lbq-processed-24hr-colr###","###lbq-processed-7d-colr###","###received-lbq-1hr-colr###","###received-lbq-24hr-colr###","###received-lbq-7d-colr###");
    int counter1 = 0;
	int counter2 = 0;
    for (int i = 0; i < comp1.size(); i++) {
        String val1 = comp1.get(counter1);
        String val2 = comp2.get(counter1);
        // Every comp1 key must be present, since a null from get throws on equals; values are
        // compared as strings, so "5" and "05" count as a mismatch.
        if (!localAddlInfo.get(val1).equals(localAddlInfo.get(val2))) {
            localAddlInfo.put(htmltemp.get(counter1), "error");
        }
		else{
			localAddlInfo.put(htmltemp.get(counter1), "highlight");
		}
        counter1++;
    }
	for (int i = 0; i < Lbq_sent.size(); i++) {
		// These values must parse as integers. Example: sent 10, no-slot 3 and launched 7 give 10
		// equals 10, so the entry is set to highlight.
		int sentCount=Integer.parseInt(localAddlInfo.get(Lbq_sent.get(counter2)));
		int lauch_and_no_slot=Integer.parseInt(localAddlInfo.get(No_slot.get(counter2)))+ Integer.parseInt(localAddlInfo.get(launch.get(counter2)));
		if(sentCount!=lauch_and_no_slot){
			// counter1 is 9 after the first loop, so counter2 plus counter1 gives indices 9, 10
			// and 11.
			localAddlInfo.put(htmltemp.get(counter2+counter1), "error");
		}
		else{
			localAddlInfo.put(htmltemp.get(counter2+counter1), "highlight");
		}
		counter2++;
	}
    	
	return localAddlInfo;
}
	// ---------------------------------------
	// PrematureExitWithErrors
	// ---------------------------------------
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		super.PrematureExitWithErrors();
		// Calls the base SetOutput directly, so this class's override, which writes Text and marks
		// success, is skipped on the error path.
		super.SetOutput();
		setTransaction();
	}// PrematureExitWithErrors

	// ---------------------------------------
	// SetOutput
	// ---------------------------------------
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		final String my_name = "SetOutput";
		// The output is locked before the base SetOutput runs; Text holds the realized HTML, or
		// null if realization never ran.
		_output.setOutput("Text", _realizedHtml).setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
		super.SetOutput();
		setTransaction();
		_t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId );
	}// SetOutput
	 
	@Override
	protected void setTransaction(){}


	// ====================================================================================
	// Private helper classes--------------------
	// ====================================================================================
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			final String my_name = "ParseJson";
			final JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			final Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			// -----------------------------
			// connectionInfo (object)
			// -----------------------------
			Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");

			// --------------------------------------
			// reuseConnectionFrom
			// --------------------------------------
			final JsonNode rcf = ci.path("reuseConnectionFrom");
			_reusingConnection = false;
			// Reuse needs both a textual reuseConnectionFrom and a transacted queue; otherwise all
			// connection settings below are required.
			if (rcf.isTextual() && _qState.IsQueueTransacted()) {

				_stepIdForReusedConnection = rcf.asText();
				final Connection connection = _qState.getConnection(_stepIdForReusedConnection);

				// A null here means the queue state has no open connection for that step id, so
				// the code falls through and opens a new one.
				if (connection != null) {

					// yes! We can reuse, the state has not closed it
					_reusingConnection = true;
					_msdp.newConnection().setConnection(connection);
					_t.info(my_name, "Reusing connection from specific-step-id=" + _stepIdForReusedConnection, _instanceId);
				} else {

					// no, we can't re-use; a new connection is made below
					_reusingConnection = false;
				}
			}

			// --------------------------------------
			// hostname
			// --------------------------------------
			if (!_reusingConnection) {
				final JsonNode h = ci.path("hostname");
				Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
				_hostname = h.asText();

				// --------------------------------------
				// port
				// --------------------------------------
				final JsonNode port = ci.path("port");
				Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
				_port = port.asInt();

				// --------------------------------------
				// databaseName
				// --------------------------------------
				final JsonNode dn = ci.path("databaseName");
				Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
				_databaseName = dn.asText();

				// --------------------------------------
				// user
				// --------------------------------------
				final JsonNode u = ci.path("user");
				Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
				_user = u.asText();

				// --------------------------------------
				// password
				// --------------------------------------
				final JsonNode p = ci.path("password.xkcd");
				// The password is stored encrypted under this key and decrypted with the crypto
				// properties loaded at the start of ParseJson.
				Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
				_password = CryptoUtilities.decrypt(p.asText(), cryptoProp);

				// --------------------------------------
				// connect
				// --------------------------------------
				_msdp.newConnection()
					 .setHostname(_hostname)
					 .setPort(_port)
					 .setDatabaseName(_databaseName)
					 .setUser(_user)
					 .setPassword(_password)
					 .setAutoCommit()
					 .connect();

				_t.info(my_name, "Created new connection to hostname=" + _hostname + ",port=" + _port + ",databaseName=" + _databaseName, _instanceId);
			}
		}
	}

	private class SqlQueryAction {
		private String _sql;
		/**
		 * Keyed by normalized column label; each row overwrites the same keys, so after a
		 * multi-row result only the last row's values remain.
		 */
		HashMap<String, String> _additionalInfolet;

		// ---------------------------------------
		// Constructor
		// ---------------------------------------
		public SqlQueryAction(final String sql) {
			// Rejecting empty SQL here makes a bad configuration fail inside initialize, before
			// any query runs.
			Snippets.ThrowIfNullOrEmptyString(sql, "sql cannot be null or empty!");
			_sql = sql;
			_additionalInfolet = new HashMap<String, String>();
		}

		public void execute() throws Exception {
			final String my_name = "execute";

			boolean isRS = _msdp.newQuery().setSql(_sql).execute();
			_t.info(my_name, "Successfully executed sql=" + _sql, _instanceId);

			// Update counts before or between the result sets are skipped.
			while (isRS || _msdp.getUpdateCount() != -1) {
				if (!isRS) { isRS = _msdp.getMoreResults(); continue; }
				ResultSet rs = _msdp.getResultSet();
				while (rs.next()) {
					// hashmap will get populated with any and all columns in
					// the sql query output
					ResultSetMetaData meta = rs.getMetaData();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						// Uses the label, so a column alias in the SELECT becomes the template
						// key.
						String columnName = rs.getMetaData().getColumnLabel(i);
						String normalizedColName = StringRealizer.normalizeAffixes(columnName, "###");
						String value = rs.getString(columnName);
						_additionalInfolet.put(normalizedColName, value);
					}
				}
				// Closed before advancing to the next result of the same statement.
				rs.close();
				isRS = _msdp.getMoreResults();
			}// while isRS
		}// execute

		public  HashMap<String, String> getAdditionalInfo(){
			// Returns the action's own map, not a copy; Execute merges it immediately after
			// execute.
			return _additionalInfolet;
		}

	}// class-SqlQuery

	private class ActionsJsonParser implements IActionsJson {
		@Override
		public void ParseJson() {
			final JsonNode actions = _stepJson.asObject().path("actions");
			// Each missing or mistyped node throws, and the message names that node.
			Snippets.ThrowIfNotObject(actions, "actions node was not found or was not an Json object!");

			final JsonNode sqs = actions.path("sqlQueries");
			Snippets.ThrowIfNotArrayNode(sqs, "sqlQueries node was not found or was not an array!");

			final Iterator<JsonNode> elements = sqs.elements();
			while (elements.hasNext()) {
				// Each element of sqlQueries must carry a textual sql member; path returns a
				// missing node otherwise, which the check rejects.
				final JsonNode sql = elements.next().path("sql");
				Snippets.ThrowIfNotTextualValueNode(sql, "sql element in the array was not textual!");
				SqlQueryAction newSql = new SqlQueryAction(sql.asText());
				_sqlActions.add(newSql);
			}
			final JsonNode ht = actions.path("htmlTemplate");
			Snippets.ThrowIfNotTextualValueNode(ht, "htmlTemplate was not found or was not textual!");
			// Placeholders in this text are filled by the realizer from the merged additional
			// info.
			_templateHtml = ht.asText();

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
		// Rollback is not supported and throws if called.
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional() {
		// Reports the step as non-transactional, matching the empty commit and abort.
		return  false;
	}



}//class
