/*
 * Runs an external script over CSV files that an earlier step left in the queue state, then
 * publishes the script's results as this step's output. Execute sets the order: initialize parses
 * the source step id, output type, script path and timeout; loadPreviousStepOut reads the CSV
 * paths; ScriptArguments turns them into command-line flags; and ScriptRunner runs the script. On
 * success SetOutput copies the script's output map into the step output. A failed script or any
 * exception marks the step as failed instead of rethrowing.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.ScriptRunner;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class AuditFinalRerpotGenerationStep extends BaseStep {
	private static final String CLASS_NAME = "AuditFinalRerpotGenerationStep";
	
	private String _sourceStepId;
	private String _sourceOutputType;
	
	/** CSV files produced by the source step **/
	private String[] _csvIntermediateFiles;
	
	private ScriptRunner _script;
	private int _scriptTimeout;
	private String _scriptPath;
	private Map<String, String> _outputs;
	
	public AuditFinalRerpotGenerationStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}
	
	@Override
	protected void initialize() throws Exception {  
		AuditFinalRerpotGenerationStep.ConnectionInfoJsonParser cijp = new AuditFinalRerpotGenerationStep.ConnectionInfoJsonParser();
		cijp.ParseJson();
	}
	
	/**
	 * Expects _sourceStepId to be non-null. An empty id skips loading and leaves
	 * _csvIntermediateFiles null. Only the "CSVFiles" type is accepted, and its stored value is
	 * cast to a String array.
	 */
	private void loadPreviousStepOut() throws Exception {
		if(!_sourceStepId.isEmpty()) {
			StepOutput stepOutput = _qState.GetStepOutputs().get(_sourceStepId);
			Snippets.ThrowIfNull(stepOutput, "Step Id " + _sourceStepId + " was not found in the queue state!");
			
			if (_sourceOutputType.equals("CSVFiles")) {
				_csvIntermediateFiles = (String[])stepOutput.GetOutput(_sourceOutputType);
			} else throw new IllegalStateException(_sourceOutputType + " is unsupported stepoutput type!");
		}
	}
	
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");
			
			//Optional parameter
			JsonNode ssi = ci.path("sourceStepId");
			// sourceOutputType is required only when sourceStepId is textual and non-empty.
			if(ssi.isTextual()) {
				_sourceStepId = ssi.asText();
				
				if(!_sourceStepId.isEmpty()) {
					JsonNode souttype = ci.path("sourceOutputType");
					Snippets.ThrowIfNotTextualValueNode(souttype, "sourceOutputType was not found or it did not contain a textual value!");
					_sourceOutputType = souttype.asText();
			
					Snippets.ThrowIfNullOrEmptyString(_sourceOutputType, "sourceOutputType is a REQUIRED field!");
				}
			}
			
			JsonNode script = ci.path("script");
			Snippets.ThrowIfNotTextualValueNode(script, "'script' was not found or was not textual!");
			_scriptPath = ScriptRunner.getScriptFullPath(script.asText());
			
			JsonNode timeoutSeconds = ci.path("timeoutSeconds");
			Snippets.ThrowIfNotNumericValueNode(timeoutSeconds, "'timeoutSeconds' was not found or was not numeric!");
			// asInt truncates a fractional value, so 2.9 becomes a timeout of 2.
			_scriptTimeout = timeoutSeconds.asInt();
		}
	}
	
	/**
	 * Builds a "--<table> <path>" pair for each file name shaped like prefix_audit_table.ext, then
	 * a final "--auditId <id>" taken from the first file. For example, "out/r_42_pages.csv" gives
	 * "--pages", "out/r_42_pages.csv", "--auditId", "42". A name with fewer than three
	 * underscore-separated parts throws, and Execute catches it. With no files, the audit id
	 * passed is null.
	 */
	private class ScriptArguments {
		private List<String> _args;
		
		public ScriptArguments() {
			_args = new ArrayList<String>();
			String _auditId = null;
			
			for(String _csvFilePath : _csvIntermediateFiles) {
				File f = new File(_csvFilePath);
				String fileName = f.getName();
				
				if(_auditId == null)
					_auditId = fileName.split("_")[1];
				
				// Only the third part is used, so "r_42_crawl_pages.csv" yields "--crawl".
				// Splitting on the escaped dot drops the extension.
				String intermediateTable = fileName.split("_")[2];
				_args.add("--" + intermediateTable.split("\\.")[0]);
				_args.add(_csvFilePath);				
			}
			
			_args.add("--auditId");
			_args.add(_auditId);
		}
		
		public List<String> getQualifiedArguments() {
			return _args;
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
			bc.stepEnter(_instanceId, _stepJson);
			loadPreviousStepOut();
			
			AuditFinalRerpotGenerationStep.ScriptArguments scriptArgs = new AuditFinalRerpotGenerationStep.ScriptArguments();
			_script = new ScriptRunner(_scriptPath, scriptArgs.getQualifiedArguments(), _scriptTimeout, _appName);
			
			// A failed run does not throw; the script's errors are wrapped in an exception only
			// for the breadcrumb record.
			if (_script.execute().isSuccessful()) {
				_outputs =  _script.getOutput();

				SetOutput();
				_t.info(my_name, "Setting the step output in queue state...", _instanceId);
				setTransaction();
				_t.info(my_name, "Setting transaction in queue state...", _instanceId);
				bc.stepExit(_instanceId, _stepJson);
			} else {
				// The base PrematureExitWithErrors only flags and locks _output; unlike SetOutput,
				// it does not store the output in the queue state.
				PrematureExitWithErrors();
				Exception e = new Exception(_script.getErrors());
				bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
			}
		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}
	
	@Override
	protected void setTransaction() {}
	
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {

		for(Map.Entry<String, String> e : _outputs.entrySet()) {
			// The value is split with limit -1, so trailing empty entries stay: "a.xlsx,b.xlsx,"
			// becomes three elements, the last one empty.
			if(e.getKey().equals("ExcelFiles")) {
				_output.setOutput("ExcelFiles", e.getValue().split(",", -1));
			} else 
				_output.setOutput(e.getKey(), e.getValue());
		}
		
		// Flags are set and the output is locked only after every value is added. super.SetOutput
		// then stores it under this step's specific id.
		_output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
		super.SetOutput();
	}	
}
