/*
 * Runs an external anomaly-detection script for one pipeline step and routes its results into the
 * queue. Execute first calls initialize, whose two inner parsers read the step's connection and
 * query JSON into the outer fields and decrypt the fields whose keys end in ".xkcd". Those fields
 * are then copied into ScriptArguments and turned into name=value arguments for ScriptRunner. When
 * the script succeeds, its output map decides the outcome: a "subject" reporting no anomalies
 * stops the queue without error, and any other result is written out by SetOutput so the next step
 * can run.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.ScriptRunner;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class GAAnomalyDetectionStep extends BaseStep {

	private static final String CLASS_NAME = "GAAnomalyDetectionStep";

	/**
	 * Set in Execute and used only there; the fields from _scriptPath to _mySQLDatabase are filled
	 * by the inner parsers during initialize and hold their previous values until then.
	 */
	private ScriptRunner _script;
	private String _scriptPath;
	private int _scriptTimeout;
	private String _clientName;
	private String _keyFile;
	private String _clientId;
	private String _clientSecret;
	private int _profileId;
	private String _notificationsCSVPath;
	private String _dimensions;
	private String _metrics;
	private int _anomalyPeriodInDays;
	private int _getDataTillLastNDays;
	private String _segments = "";
	private String _mySQLHost;
	private String _mySQLUser;
	private String _mySQLPassword;
	private int _mySQLPort;
	private String _mySQLDatabase;
	
	/**
	 * Assigned only after the script reports success, so the anomaly check and SetOutput never see
	 * it unset on the normal path.
	 */
	private Map<String,String> _outputs;

	/**
	 * Replaces the tracer with one tagged with this class name and the task id, so later error and
	 * info logs identify this step.
	 */
	public GAAnomalyDetectionStep( StepJson stepJson, BasicQueueState qState, String appName ) throws Exception {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}


	/**
	 * Connection info is parsed before query info; the first missing or invalid field throws, and
	 * Execute turns that into a premature exit with error.
	 */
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
			// Called inside the try so parse failures are logged and reported; stepEnter is
			// recorded only once parsing has succeeded.
			initialize();
			bc.stepEnter(_instanceId, _stepJson);

			// Go to external script and run that
			ScriptArguments scriptArgs = new ScriptArguments(_clientName, _keyFile, _clientId, _clientSecret,
					_dimensions, _metrics, _profileId, _anomalyPeriodInDays, _notificationsCSVPath, 
					_getDataTillLastNDays, _mySQLHost, _mySQLUser, _mySQLPassword, _mySQLPort, _mySQLDatabase, _segments);
			_script = new ScriptRunner(_scriptPath, scriptArgs.getQualifiedArguments(), _scriptTimeout, _appName);
			// On failure the script's error text is wrapped in an Exception only for the
			// breadcrumb, and the early return keeps _outputs from being read.
			if (!_script.execute().isSuccessful()) {
				PrematureExitWithErrors();
				Exception e = new Exception(_script.getErrors());
				bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
				return;
			}
			_outputs = _script.getOutput();
		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
			return;
		}

		// The script reports "No anomalies found" in the "subject" output when there is nothing to report.
		boolean hadNoAnomalies = false;
		// Only the "subject" entry is checked, and a substring match is enough, so a subject of
		// "Report: No anomalies found today" also counts.
		for(Map.Entry<String, String> e: _outputs.entrySet()){
			if(e.getKey().equals("subject") && e.getValue().contains("No anomalies found")){
				hadNoAnomalies = true;
				break;
			}
		}
		// If no anomalies found then exit the queue
		
		if(hadNoAnomalies){
			// SetOutput is skipped on this path, so HtmlFiles, other outputs and the subject and
			// message entries are not written.
			PrematureExitWithoutErrors();
			bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
		}
		
		// Otherwise write outputs and move on
		else{
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);
		}
	}

	@Override
	protected void setTransaction() {
	}

	/**
	 * Routes each script output by key: subject and message go to the queue state's additional
	 * info under fixed marker keys, HtmlFiles becomes an array, and anything else becomes a plain
	 * step output.
	 */
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException{

		for(Map.Entry<String, String> e: _outputs.entrySet()){
			// Sets the subject in additional information map of state data
			if(e.getKey().equals("subject")){
				_qState.getAdditionalInfo().put("###GAAnomalyDetectionStep_subject###", e.getValue());
			}
			// Gets list of html files path and sets correctly in output of this step
			else if(e.getKey().equals("HtmlFiles")){
				// The limit of -1 keeps trailing empty entries, so "a.html,b.html," yields three
				// elements, the last one empty.
				_output.setOutput("HtmlFiles", e.getValue().split(",", -1));
			}
			// Sets message in additional information map of state data
			else if(e.getKey().equals("message")){
				_qState.getAdditionalInfo().put("###GAAnomalyDetectionStep_message###",e.getValue());
			}
			// Other outputs are set directly into output node of json
			else{
				_output.setOutput(e.getKey(), e.getValue());
			}
		}
		
		// Marks success and lets the next step proceed, then locks the output before the base
		// class finishes writing it.
		_output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
		super.SetOutput();
	}

	/**
	 * Fields with a ".xkcd" key are decrypted with the shared crypto properties, and their
	 * non-empty check runs on the decrypted value rather than the stored text.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {

		@Override
		public void ParseJson() throws Exception {

			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();

			Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");

			JsonNode script = ci.path("script");
			Snippets.ThrowIfNotTextualValueNode(script, "'script' was not found or was not textual!");
			// The JSON gives only the script name; ScriptRunner resolves it to the full path used
			// at execution.
			_scriptPath = ScriptRunner.getScriptFullPath(script.asText());

			JsonNode clientName = ci.path("clientName");
			Snippets.ThrowIfNotTextualValueNode(clientName, "'clientName' was not found or was not textual!");
			_clientName = clientName.asText();
			Snippets.ThrowIfNullOrEmptyString(_clientName, "clientName cannot be null or empty!");

			// The key read here is "keyFile.xkcd", while the error message names it just
			// 'keyFile'.
			JsonNode keyFile = ci.path("keyFile.xkcd");
			Snippets.ThrowIfNotTextualValueNode(keyFile, "'keyFile'  is a REQUIRED field!");
			_keyFile = CryptoUtilities.decrypt(keyFile.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_keyFile, "keyFile.xkcd cannot be null or empty!");

			JsonNode clientId = ci.path("clientId.xkcd");
			Snippets.ThrowIfNotTextualValueNode(clientId, "'clientId'  is a REQUIRED field!");
			_clientId = CryptoUtilities.decrypt(clientId.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_clientId, "clientId.xkcd cannot be null or empty!");
			
			JsonNode clientSecret = ci.path("clientSecret.xkcd");
			Snippets.ThrowIfNotTextualValueNode(clientSecret, "'clientSecret'  is a REQUIRED field!");
			_clientSecret = CryptoUtilities.decrypt(clientSecret.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_clientSecret, "clientSecret.xkcd cannot be null or empty!");
			
			JsonNode profileId = ci.path("profileId");
			Snippets.ThrowIfNotNumericValueNode(profileId, "'profileId' was not found or was not numeric!");
			// A numeric node is required, and the value is narrowed to int; port and timeout are
			// read the same way.
			_profileId = profileId.asInt();
			
			JsonNode csvPath = ci.path("notificationsCSVPath");
			Snippets.ThrowIfNotTextualValueNode(csvPath, "'notifications csvPath' was not found or was not textual!");
			_notificationsCSVPath = csvPath.asText();
			Snippets.ThrowIfNullOrEmptyString(_notificationsCSVPath, "notificationsCSVPath cannot be null or empty!");
			
			JsonNode mySQLHost = ci.path("mySQLHost");
			Snippets.ThrowIfNotTextualValueNode(mySQLHost, "'mySQLHost' was not found or was not textual!");
			_mySQLHost = mySQLHost.asText();
			Snippets.ThrowIfNullOrEmptyString(_mySQLHost, "mySQLHost cannot be null or empty!");
			
			JsonNode mySQLUserName = ci.path("mySQLUserName");
			Snippets.ThrowIfNotTextualValueNode(mySQLUserName, "'mySQLUserName' was not found or was not textual!");
			_mySQLUser = mySQLUserName.asText();
			Snippets.ThrowIfNullOrEmptyString(_mySQLUser, "mySQLUserName cannot be null or empty!");

			JsonNode mySQLDatabaseName = ci.path("mySQLDatabaseName");
			Snippets.ThrowIfNotTextualValueNode(mySQLDatabaseName, "'mySQLDatabaseName' was not found or was not textual!");
			_mySQLDatabase = mySQLDatabaseName.asText();
			Snippets.ThrowIfNullOrEmptyString(_mySQLDatabase, "mySQLDatabaseName cannot be null or empty!");

			JsonNode mySQLPort = ci.path("mySQLPort");
			Snippets.ThrowIfNotNumericValueNode(mySQLPort, "'mySQLPort' was not found or was not numeric!");
			_mySQLPort = mySQLPort.asInt();
			
			// Segments are optional
			JsonNode segments = ci.path("segments");
			// No check here; with Jackson an absent key gives empty text, so the script still gets
			// a "segments=" argument with nothing after it.
			_segments = segments.asText();

			JsonNode mySQLPassword = ci.path("mySQLPassword.xkcd");
			Snippets.ThrowIfNotTextualValueNode(mySQLPassword, "'mySQLPassword'  is a REQUIRED field!");
			_mySQLPassword = CryptoUtilities.decrypt(mySQLPassword.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_mySQLPassword, "mySQLPassword.xkcd cannot be null or empty!");

			JsonNode timeoutSeconds = ci.path("timeoutSeconds");
			Snippets.ThrowIfNotNumericValueNode(timeoutSeconds, "'timeoutSeconds' was not found or was not numeric!");
			// Passed unchanged to ScriptRunner as its timeout.
			_scriptTimeout = timeoutSeconds.asInt();
		}
	}

	/**
	 * Reads the query fields the script needs; dimensions and metrics are passed through as single
	 * text values, not parsed here.
	 */
	private class QueryInfoJsonParser implements IQueryInfoJson {

		@Override
		public void ParseJson() throws IllegalArgumentException, UnsupportedOperationException {

			JsonNode qi = _stepJson.GetQueryInfoAsObject();
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");

			JsonNode dimensions = qi.path("dimensions");
			Snippets.ThrowIfNotTextualValueNode(dimensions, "'dimensions' was not found or was not textual!");
			_dimensions = dimensions.asText();
			
			JsonNode metrics = qi.path("metrics");
			Snippets.ThrowIfNotTextualValueNode(metrics, "'metrics' was not found or was not textual!");
			_metrics = metrics.asText();
			
			JsonNode anomalyPeriodInDays = qi.path("anomalyPeriodInDays");
			Snippets.ThrowIfNotNumericValueNode(anomalyPeriodInDays, "'anomalyPeriodInDays' was not found or was not numeric!");
			_anomalyPeriodInDays = anomalyPeriodInDays.asInt();
			// Both day counts are checked against a lower bound of 1 after the numeric check.
			Snippets.ThrowIfLessThan(1, _anomalyPeriodInDays);
			
			JsonNode getDataTillLastNDays = qi.path("getDataTillLastNDays");
			Snippets.ThrowIfNotNumericValueNode(getDataTillLastNDays, "'getDataTillLastNDays' was not found or was not numeric!");
			_getDataTillLastNDays = getDataTillLastNDays.asInt();
			Snippets.ThrowIfLessThan(1, _getDataTillLastNDays);
			
		}
	}

	/**
	 * Holds a copy of the parsed settings so the argument list is built from one consistent set of
	 * values.
	 */
	private class ScriptArguments {
		String _clientName;
		String _keyFile;
		String _clientId;
		String _clientSecret;
		int _profileId;
		String _dimensions;
		String _metrics;
		String _segments;
		int _anomalyPeriodInDays;
		String _notificationsCSVPath;
		int _getDataTillLastNDays;
		String _mySQLHost;
		String _mySQLUser;
		String _mySQLPassword;
		int _mySQLPort;
		String _mySQLDatabase;

		public ScriptArguments(String clientName, String keyFile, String clientId, String clientSecret,
				String dimensions, String metrics, int profileId, int anomalyPeriodInDays,
				String notificationsCSVPath, int getDataTillLastNDays, String mySQLHost, String mySQLUser,
				String mySQLPassword, int mySQLPort, String mySQLDatabase, String segments) {

			_clientName = clientName;
			_keyFile = keyFile;
			_clientId = clientId;
			_clientSecret = clientSecret;
			_profileId = profileId;
			_dimensions = dimensions;
			_metrics = metrics;
			_anomalyPeriodInDays = anomalyPeriodInDays;
			_notificationsCSVPath = notificationsCSVPath;
			_getDataTillLastNDays = getDataTillLastNDays;
			_mySQLHost = mySQLHost;
			_mySQLUser = mySQLUser;
			_mySQLPassword = mySQLPassword;
			_mySQLPort = mySQLPort;
			_mySQLDatabase = mySQLDatabase;
			_segments = segments;
		}

		/**
		 * Each argument uses the same key name as the connection or query JSON, ".xkcd" suffix
		 * included, but carries the decrypted value; for example a profileId of 1234 becomes
		 * "profileId=1234". The order here is the order the script receives.
		 */
		public List<String> getQualifiedArguments() {

			List<String> args = new ArrayList<String>();

			args.add("clientName=" + _clientName);
			args.add("keyFile.xkcd=" + _keyFile);
			args.add("clientId.xkcd=" + _clientId);
			args.add("clientSecret.xkcd=" + _clientSecret);
			args.add("profileId=" + _profileId);
			args.add("dimensions=" + _dimensions);
			args.add("metrics=" + _metrics);
			args.add("anomalyPeriodInDays=" + _anomalyPeriodInDays);
			args.add("notificationsCSVPath=" + _notificationsCSVPath);
			args.add("getDataTillLastNDays=" + _getDataTillLastNDays);
			args.add("mySQLHost=" + _mySQLHost);
			args.add("mySQLUserName=" + _mySQLUser);
			args.add("mySQLPassword.xkcd=" + _mySQLPassword);
			args.add("mySQLPort=" + _mySQLPort);
			args.add("mySQLDatabaseName=" + _mySQLDatabase);
			args.add("segments=" + _segments);

			return args;
		}
	}

	/**
	 * Nothing to commit, since the step reports itself as non-transactional.
	 */
	@Override
	public void commit() throws Exception {
		// NO OP
	}


	@Override
	public void abort() throws Exception {
		// NO OP
	}

	/**
	 * Rollback is not supported; isTransactional returns false for this step.
	 */
	@Override
	public void rollback() {
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional() {
		return false;
	}
	
	/**
	 * Unlike SetOutput, this marks no errors but sets next step cannot proceed, which ends the
	 * queue after a run with no anomalies.
	 */
	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException{
		String my_name = "PrematureExitWithoutErrors";
		_output.setIHadNoErrors().setNextStepCannotProceed().setWriteMyLksBeforeExit().lock();
		_t.info(my_name, "Exiting the Queue because no anomalies found ! s-step-id=" + _stepJson.getSpecificStepId());
	}
}
