/*
 * Runs a configured list of scripts in order. initialize builds one ScriptRunner per action from
 * its script name, a numeric timeoutSeconds and its arguments. The arguments are decrypted,
 * expression-realized, then split on commas. Execute runs the scripts one after another and stops
 * at the first failure. When every script succeeds, each script's output map is merged into the
 * step output, and a later script's value wins on a shared key.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.ScriptRunner;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class ScriptLaunchStep extends BaseStep {

	private final String _className;
	/**
	 * Filled by the parser; Execute runs these in list order, which is the order of the actions.
	 */
	private List<ScriptRunner> _scripts;
	
	
	public ScriptLaunchStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);
		_className = "ScriptLaunchStep";
		_t = new Tracer(_appName, _className);
		_scripts = new ArrayList<>();
	}
	
	@Override
	protected void initialize() throws Exception {
		ActionsJsonParser ajp = new ActionsJsonParser();
		ajp.ParseJson();
	}
	
	@Override
	public void Execute() throws Exception { 

		String my_name="Execute";
		
		// Stays null when initialize throws, so the catch below records no breadcrumb for a parse
		// failure.
		Breadcrumbs bc = null;
		try {
			initialize();
			bc = new Breadcrumbs(_className, _appName);
			bc.stepEnter(_instanceId, _stepJson);

			for(ScriptRunner s : _scripts) {
				// The first failing script ends the run; later scripts are not started, and
				// outputs from earlier scripts are not published.
				if(s.execute().isSuccessful()) {	
					continue;
				} else {
					PrematureExitWithErrors();
					Exception e = new Exception(s.getErrors());
					bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
					return;
				}
			}
			
			// None of the script runs failed
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);

		} catch(Exception e) {
			_t.error(my_name, e);
			PrematureExitWithErrors();
			if(bc != null) {
				bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
			}
		}
		
	}
	
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		Map<String, String> output = new HashMap<>();
		for(ScriptRunner s : _scripts) {
			// Each script's map is copied over the previous ones; if script 1 reports a=1 and
			// script 2 reports a=2, the output holds a=2.
			output = s.getOutput();
			for (Map.Entry<String, String> e : output.entrySet()) {
				_output.setOutput(e.getKey(), e.getValue());
			}
		}
		_output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
		super.SetOutput();
	}

	@Override
	protected void setTransaction() {
		
	}
	
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException { 
		
		String my_name="PrematureExitWithErrors";
		
		// Base handling and the base SetOutput run directly, so the merge of script outputs in
		// this class's SetOutput is skipped.
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();
		
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}
	
	// ============================== PRIVATE CLASS ================================== //
	private class ActionsJsonParser implements IActionsJson
	{
		@Override
		public void ParseJson() throws Exception {
			ArrayList<JsonNode> actions = (ArrayList<JsonNode>) _stepJson.GetActionsAsObjects();
			for(JsonNode action : actions) {
				
				// Script name
				JsonNode name = action.path("script");
				Snippets.ThrowIfNotTextualValueNode(name, "Actions have to have a textual 'script-name' specified!");
				String scriptPath = name.asText();
				String qualifiedScriptFilePath = ScriptRunner.getScriptFullPath(scriptPath);
				
				// Script timeout
				JsonNode timeoutNode = action.path("timeoutSeconds");
				Snippets.ThrowIfNotNumericValueNode(timeoutNode, "Actions have to have a textual 'timeout' specified!");
				// Parses the node's text, so an integral 30 works but a numeric 30.5 gives "30.5"
				// and parseInt throws.
				int timeout = Integer.parseInt(timeoutNode.asText());
				
				// arguments
				JsonNode argNode = action.path("arguments.xkcd");
				Snippets.ThrowIfNotTextualValueNode(argNode, "Actions have to have a textual 'arguments' specified!");
				
				// Decrypt arguments
				String argString = argNode.asText();
				Properties cryptoProp = CryptoUtilities.getCryptoProperties();
				String decryptedArgs = CryptoUtilities.decrypt(argString, cryptoProp);
				// Expressions are resolved after decryption, so they may appear inside the
				// encrypted argument text.
				decryptedArgs = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
												   .setUnrealizedString(decryptedArgs).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
												   .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
				// No trimming is done: "a, b" gives "a" and " b", and String.split drops trailing
				// empty parts, so "a,b," gives two arguments.
				String[] splits = decryptedArgs.split(",");				
				List<String> args = Arrays.asList(splits);
				
				// Each runner is only built here; scripts start running in Execute.
				_scripts.add(new ScriptRunner(qualifiedScriptFilePath, args, timeout, _appName));
				
			}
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
		// Not transactional; rollback throws NotImplementedException.
		return false;
	}
}
