/*
 * Runs a script that loads sheets from an Excel file into a database, configured by the step's
 * connectionInfo. The parser validates connectionInfo and fills the fields below. It then rewrites
 * the json-to-script object in place with realized paths, realized sheet names and the decrypted
 * database password. Execute writes that object to a randomly named JSON file under /tenx/working
 * and runs the script with "--filename <name>". On success it copies the script's output map into
 * the step output, and it deletes the file in finally. commit later moves the source file into the
 * archive directory, so it relies on the fields set during Execute's parse.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.ScriptRunner;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class PyScriptLoadExcelToMySqlStep extends BaseStep {

	private static final String CLASS_NAME="PyScriptLoadExcelToMySqlStep";
	/**
	 * Holds only the file name; Execute adds the /tenx/working/ prefix both when writing and when
	 * deleting, so those two paths must stay the same.
	 */
	private String _jsonToScriptFileName;
	private ScriptRunner _script;
	private int _scriptTimeout;
	private String _dbPassword;
	private String _scriptPath;
	/**
	 * The parser mutates this tree in place, replacing the password, sourceExcelFile, archivePath
	 * and each sourceSheetName before Execute serializes it.
	 */
	private JsonNode _jsonToScript;
	private String _sourceExcelFile;
	private String _archivePath;
	/**
	 * Boxed; commit reads it unboxed, so a parse must have set it before commit is called.
	 */
	private Boolean _archiveOnSuccess;
	/**
	 * Key/value pairs reported by the script, copied one by one into the step output.
	 */
	private Map<String, String> _outputs;
	
		public PyScriptLoadExcelToMySqlStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
			super(stepJson, qState, appName);
			_t = new Tracer(_appName, CLASS_NAME, _taskId);
		}
		
		@Override
		protected void initialize() throws Exception {
			ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
			// Any missing or mistyped setting throws here, and Execute's catch turns that into a
			// premature exit.
			cijp.ParseJson();
		}

		@Override
		public void Execute() throws Exception {

			String my_name="Execute";
			
			Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
			try {
				// Runs before stepEnter, so a parse failure is recorded as a premature exit with
				// no matching enter breadcrumb.
				initialize();
				
				// Creating a random filename to store the modified json
				_jsonToScriptFileName = UUID.randomUUID().toString() + ".json";
				String fullPath = "/tenx/working/" + _jsonToScriptFileName;
				
				// Serializes the already-mutated tree, so the file carries realized values and the
				// decrypted password.
				String json = _jsonToScript.toString();
				FileUtilities.writeToFile(fullPath, json);
				
				bc.stepEnter(_instanceId, _stepJson);
				
				ScriptArguments scriptArgs = new ScriptArguments(_jsonToScriptFileName);
				// The script is given only the bare file name, not the /tenx/working/ path.
				_script = new ScriptRunner(_scriptPath, scriptArgs.getQualifiedArguments(), _scriptTimeout, _appName);
				
				if(_script.execute().isSuccessful()) {
					_outputs = _script.getOutput();
					SetOutput();
					bc.stepExit(_instanceId, _stepJson);
				} else {
					// A failing script is reported through breadcrumbs with its error text;
					// Execute does not rethrow.
					PrematureExitWithErrors();
					Exception e = new Exception(_script.getErrors());
					bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
				}

			} catch(Exception e) {
				_t.error(my_name, e, _instanceId);
				// Failures from parsing, writing the file or launching the script are logged and
				// absorbed here, not propagated.
				PrematureExitWithErrors();
				bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
			} finally {
				// The file holds the decrypted password, so it goes once the script has run.
				if(_jsonToScriptFileName != null)
					Files.deleteIfExists(Paths.get("/tenx/working/" + _jsonToScriptFileName));
			}
		}
		
		@Override
        protected void SetOutput()
                        throws IllegalArgumentException, ParseException {

                for (Map.Entry<String, String> e : _outputs.entrySet()) {
                    _output.setOutput(e.getKey(), e.getValue());
                }
                // Runs only after every script output entry has been copied.
                _output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
                super.SetOutput();
        }
		
		// ============================== PRIVATE CLASSES =============================== // 
		
		private class ConnectionInfoJsonParser implements IConnectionInfoJson
		{
			@Override
			public void ParseJson() throws Exception {
				JsonNode ci = _stepJson.GetConnectionInfoAsObject();
				Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
				
				// Script
				JsonNode script = ci.path("script");
				Snippets.ThrowIfNotTextualValueNode(script, "'script' was not found or was not textual!");
				// The configured name is resolved to a full path by ScriptRunner before use.
				_scriptPath = ScriptRunner.getScriptFullPath(script.asText());
				
				// Timeout seconds
				JsonNode ts = ci.path("timeoutSeconds");
				Snippets.ThrowIfNotNumericValueNode(ts, "'timeoutSeconds' was not found or was not numeric!");
				// asInt drops any fraction, so 30.7 gives a 30-second timeout.
				_scriptTimeout = ts.asInt();
				
				// Json-to-Script
				_jsonToScript = ci.path("json-to-script");
				Snippets.ThrowIfNotObject(_jsonToScript, "json-to-script was not found or was not an object!");
				
				// connection info
				JsonNode jtsci = _jsonToScript.path("connectionInfo");
				Snippets.ThrowIfNotObject(jtsci, "json-to-script/connectionInfo was not found or was not an object!");

				// connect-from
				JsonNode from =  jtsci.path("from");
				Snippets.ThrowIfNotObject(from, "from was not found or was not an object!");
				
				// connect-from-source-excel-file
				JsonNode sourceExcelFile =  from.path("sourceExcelFile");
				Snippets.ThrowIfNotTextualValueNode(sourceExcelFile, "'sourceExcelFile' was not found or was not textual!");
				// Expressions in the path are resolved against the queue's additional info before
				// the path is checked.
				_sourceExcelFile = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
						.setUnrealizedString(sourceExcelFile.asText()).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
						.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
				Snippets.ThrowIfNotValidFilePath(_sourceExcelFile);
				
				// connect-from-archive-on-success
				JsonNode aos = from.path("archiveOnSuccess");
				Snippets.ThrowIfNotBooleanValueNode(aos, "'archiveOnSuccess' was not found or was not Boolean!");
				_archiveOnSuccess = aos.asBoolean();
				
				// connect-from-archive-path
				if(_archiveOnSuccess) {
					JsonNode archivePath =  from.path("archivePath");
					Snippets.ThrowIfNotTextualValueNode(archivePath, "'archivePath' was not found or was not textual!");
					_archivePath = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
							.setUnrealizedString(archivePath.asText()).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
							.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
					Snippets.ThrowIfNotValidDirectoryPath(_archivePath);
				}
				
				// connect-to
				JsonNode to = jtsci.path("to");
				Snippets.ThrowIfNotObject(to, "to was not found or was not an object!");
				
				// connect-to-database password
				JsonNode pxkcd = to.path("password.xkcd");
				Snippets.ThrowIfNotTextualValueNode(pxkcd, "password.xkcd was not found or was not a textual value!");
				Properties cryptoProp = CryptoUtilities.getCryptoProperties();
				_dbPassword = CryptoUtilities.decrypt(pxkcd.asText(), cryptoProp);
				// Past this check, the decrypted text overwrites the encrypted value under the
				// same key password.xkcd, so the script reads it in clear form.
				Snippets.ThrowIfNullOrEmptyString(_dbPassword, "password.xkcd cannot be null or empty!");
				((ObjectNode)_jsonToScript.path("connectionInfo").path("to")).put("password.xkcd", _dbPassword);

				// actions
				JsonNode actionsNode = _jsonToScript.path("actions");
				// Checked before any sheet name is rewritten, so a bad actions node fails the
				// parse without touching the actions.
				Snippets.ThrowIfNotArrayNode(actionsNode, "actions was not found or was not an array node!");
				
				// go ahead set sourceExcelFile, archivePath at connect level
				((ObjectNode)_jsonToScript.path("connectionInfo").path("from")).put("sourceExcelFile", _sourceExcelFile);
				((ObjectNode)_jsonToScript.path("connectionInfo").path("from")).put("archivePath", _archivePath);
				
				// for each action:
				Iterator<JsonNode> actions = actionsNode.elements();
				// Collects the same action objects after their sheet names are rewritten; the
				// putArray at the end replaces actions with these, keeping the original order.
				ArrayNode arrayNode = new ArrayNode(null);
				while(actions.hasNext()) {
					
					// action-from	
					JsonNode action = actions.next();
					// A missing "from" yields a missing node whose path is also missing, so that
					// case also fails the textual check with the sourceSheetName message.
					JsonNode srcSheetNode =  action.path("from").path("sourceSheetName");
					Snippets.ThrowIfNotTextualValueNode(srcSheetNode, "sourceSheetName was not found or was not textual!");
					String srcSheet = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
							.setUnrealizedString(srcSheetNode.asText()).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
							.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
					// A sheet name that realizes to an empty string is rejected even when the raw
					// text was not empty.
					Snippets.ThrowIfNullOrEmptyString(srcSheet, "sourceSheetName has an invalid entry!");
					((ObjectNode)action.path("from")).put("sourceSheetName", srcSheet);
					
					// set action with new values
					arrayNode.add(action);
				}
				
				// replace _jsonToScript actions node with arrayNode
				((ObjectNode)_jsonToScript).putArray("actions").addAll(arrayNode);
			}
		}
		
		/**
		 * Builds the script's command-line arguments: the flag --filename followed by the JSON
		 * file name.
		 */
		private class ScriptArguments {
			
			private String _jsonFileName;
			private List<String> _args;
			
			public ScriptArguments(String jsonFileName){
				_jsonFileName = jsonFileName;
				_args = new ArrayList<>();
				_args.add("--filename");
				_args.add(_jsonFileName);
			}
			
			public List<String> getQualifiedArguments(){
				return _args;
			}
		}
		
		// ============================== OVERRIDES ================================== //
		@Override
		public void commit() throws Exception {
			String my_name = "archive After Process";
			if(_archiveOnSuccess) {
				// Uses the realized source path that the parse stored in the field.
				Path sourceFile = Paths.get(_sourceExcelFile);
				Path fileName = sourceFile.getFileName();
				// The target keeps the source file name. For example,
				// /in/a.xlsx with archive /arch gives /arch/a.xlsx.
				Path destinationFile = Paths.get(_archivePath, fileName.toString());
				try {
					// REPLACE_EXISTING overwrites an archived file of the same name.
					Files.move(sourceFile, destinationFile, StandardCopyOption.REPLACE_EXISTING);
				} catch(Exception e) {
					_t.error(my_name, e, _instanceId);
					// Logged, then rethrown, so the caller sees that the archive move failed.
					throw e;
				}
			}
		}
		
		@Override
		public void abort() throws Exception {
			
		}
		
		@Override
		protected void setTransaction() {
			
		}

		@Override
		public void rollback() {
			
		}

		@Override
		public boolean isTransactional() {
			// Reports true; commit is where the archive move happens.
			return true;
		}

}
