/*
 * Runs a step that reads an ordered list of actions from its JSON, either copying a template
 * workbook file or loading a CSV into a workbook through an external script, and executes them in
 * that order. initialize parses connectionInfo first, because each LoadCsvAction reads _scriptPath
 * and _scriptTimeout while it is being parsed, and only then parses the actions into _actions.
 * Execute runs the actions one by one and stops at the first that returns false. Only when all of
 * them succeed does SetOutput publish the script output of each CSV load. Exceptions from parsing
 * or from an action are logged and turned into a premature exit inside Execute.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.ScriptRunner;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class VBScriptLoadCsvToExcelStep extends BaseStep 
{
	/**
	 * Passed to both the Tracer and the Breadcrumbs, so logs and breadcrumbs carry this string
	 * rather than the class's own name.
	 */
	private final String _className = "LaunchVBScriptStep";
	/**
	 * Filled in JSON order by ActionsJsonParser; Execute and SetOutput both walk it in that same
	 * order.
	 */
	private List<VBScriptLoadCsvToExcelStep.IAction> _actions;
	/**
	 * Both script fields are set by ConnectionInfoJsonParser and must be set before any
	 * LoadCsvAction is parsed, since parse copies them into its ScriptRunner.
	 */
	private String 				_scriptPath;
	private int					_scriptTimeout;

	public VBScriptLoadCsvToExcelStep(final StepJson stepJson, final BasicQueueState qState, final String appName) throws Exception
	{
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, _className);
		this._actions = new ArrayList<>();
	}

	@Override
	protected void initialize() throws Exception {

		// 1st get 'connectionInfo' parsed, then the actions.
		IConnectionInfoJson cijp    = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		
		// Must come after the connectionInfo parse, because LoadCsvAction.parse builds its
		// ScriptRunner from the script path and timeout.
		IActionsJson ajp = new  ActionsJsonParser();
		ajp.ParseJson();
	}
	
	@Override
	public void Execute() throws Exception {

		String my_name = "Execute";
		// Stays null if initialize throws, because breadcrumbs are created only after parsing
		// succeeds; the catch block checks for this.
		Breadcrumbs bc = null;
		
		try {
			
			// 1st order of business, parse the main json datamembers and the actions.
			initialize();

			bc = new Breadcrumbs(_className, _appName);
			bc.stepEnter(_instanceId, _stepJson);
			
			// A failed action ends the loop at once, so later actions never run and SetOutput is
			// skipped, leaving no outputs published.
			for(VBScriptLoadCsvToExcelStep.IAction action: _actions){
				// Execute action 
				boolean actionResult = action.doAction();
				
				// If this action had error, bail.
				if(!actionResult){
					PrematureExitWithErrors();
					// The action's error text is wrapped in an exception only so breadcrumbs can
					// record why the step stopped; it is never thrown.
					Exception e = new Exception(action.getError());
					bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
					return;
				}
			}
			
			SetOutput();

			bc.stepExit(_instanceId, _stepJson);
			return;
			
		}
		catch(Exception e)
		{	
			// An unrecognised action type, a bad JSON field or an exception thrown by an action
			// all end up here.
			_t.error(my_name, e);
			PrematureExitWithErrors();
			if (bc != null)
			{
				bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
			}
			return;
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
		return false;
	}

	@Override
	protected void setTransaction(){
		
	}
	
	/**
	 * Only LoadCsvAction results feed the output; a copyTemplate action contributes nothing. Each
	 * output value is split on commas into an array, so "a.csv,b.csv" becomes ["a.csv", "b.csv"].
	 */
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException 
	{
		for(IAction action: _actions){
			if(action instanceof LoadCsvAction){
				Map<String,String> output = new HashMap<String,String>();
				output.putAll(((LoadCsvAction) action).getOutput());
	
				for(Map.Entry<String, String> e: output.entrySet()){
					_output.setOutput(e.getKey(), e.getValue().split(","));
				}
			}
		}
	
		// The success flags are set and the output is locked before the base class writes it out.
		_output
			.setIHadNoErrors()
				.setNextStepCanProceed()
					.setWriteMyLksBeforeExit()
						.lock();
		
		super.SetOutput();
	}

	/**
	 * Collects the values for one CSV load and renders them as "/name:value" command-line
	 * arguments for the script.
	 */
	private class ScriptArguments {
		
		String 			_sourceFile;
		String 			_destinationFile;
		String 			_destinationSheet;
		String 			_destinationSheetCell;
		boolean 		_clearDataBeforeWrite = false;
		boolean 		_excludeHedaerFromCsv = false;
		
		public ScriptArguments(String sourceFile, String destinationFile) {
			// Both paths are made absolute against the JVM working directory, so the script
			// receives full paths even when the JSON gave relative ones.
			_sourceFile = (new File(sourceFile)).getAbsoluteFile().getPath();
			_destinationFile = (new File(destinationFile)).getAbsoluteFile().getPath();
			_destinationSheet = "";
			_destinationSheetCell = "";
			_clearDataBeforeWrite = false;
			_excludeHedaerFromCsv = false;
		}
		
		/**
		 * Always returns six arguments in a fixed order, with booleans rendered as "true" or
		 * "false". For example, clearData true gives "/clearData:true". If a setter was never
		 * called, the sheet and cell values stay empty and give "/destinationSheet:".
		 */
		public List<String> getQualifiedArguments(){
			
			List<String> args = new ArrayList<String>();
			
			args.add("/sourceCsv:" + _sourceFile);
			args.add("/destinationExcel:" + _destinationFile);
			args.add("/destinationSheet:" + _destinationSheet);
			args.add("/destinationCell:" + _destinationSheetCell);
			args.add("/clearData:" + _clearDataBeforeWrite);
			args.add("/excludeHeaders:" + _excludeHedaerFromCsv);
			
			return args;
		}
		
		/**
		 * Throws on a null or empty name, so an empty destinationSheet passes the JSON textual
		 * check but still fails here.
		 */
		public ScriptArguments setDestinationSheet(String sheetName) {
			Snippets.ThrowIfNullOrEmptyString(sheetName, "SheetName cannot be null or empty !!!");
			_destinationSheet = sheetName;
			return this;
		}

		public ScriptArguments setDestinationCell(String cellName) {
			Snippets.ThrowIfNullOrEmptyString(cellName, "cellName cannot be null or empty !!!");
			_destinationSheetCell = cellName;
			return this;
		}

		public ScriptArguments setClearDataBeforeWrite(boolean clearData) {
			_clearDataBeforeWrite = clearData;
			return this;
		}

		public ScriptArguments setExcludeHedaers(boolean excludeHeaders) {
			_excludeHedaerFromCsv = excludeHeaders;
			return this;
		}	
	}
	
	/**
	 * Each action is parsed once while the step initializes and run later by Execute. doAction
	 * returns false on failure, and getError then supplies the message.
	 */
	private interface IAction {
		void parse(JsonNode action) throws Exception;
		boolean doAction() throws Exception;
		String getError();
	}
	
	private class ConnectionInfoJsonParser implements IConnectionInfoJson
    {
        @Override
        public void ParseJson() throws Exception
	    {
		        JsonNode ci = _stepJson.GetConnectionInfoAsObject();
				Snippets.ThrowIfNotObject(ci,
						"connectionInfo was not found or was not an object!");
		
				/**
				 * -----------------------------------
				 *           "connectionInfo": {
				 *               "script": "",
				 *               "timeoutSeconds" : 900
				 *            }
				 * -----------------------------------
				 */
		
				JsonNode ScriptNode = ci.path("script");
				Snippets.ThrowIfNotTextualValueNode(
						ScriptNode,
						"script was not specified or was not textual!");
	
				String scriptPath = ScriptNode.asText();
				// The configured script name is turned into a full path by
				// ScriptRunner.getScriptFullPath.
				_scriptPath = ScriptRunner.getScriptFullPath(scriptPath);
				
				JsonNode timeoutNode = ci.path("timeoutSeconds");
				Snippets.ThrowIfNotNumericValueNode(timeoutNode,"timeoutSeconds was not specified or was not a numeric value!");
				// Timeout in seconds, passed unchanged to every ScriptRunner that this step
				// creates.
				_scriptTimeout = timeoutNode.asInt();
	    }
    }
		
	private class LoadCsvAction implements IAction {
		
		private ScriptRunner _script;
		
		@Override
		public void parse(JsonNode action) throws Exception {
			
			boolean excludeHeader = false;
			boolean clearData 	  = false;
			
			/**
			 * -----------------------------------
		 		{
				      "type": "loadCsv",
				      "from" : {
				        "sourceCsv" : "",
				        "excludeHeaders" : true
				      },
				      "to" : {
				        "destinationExcel" : "",
				        "destinationSheet" : "",
				        "destinationCell" : "A6",
				        "clearData" : true
				      }
				 	}
			 * -----------------------------------
			 */
			
			JsonNode fromNode = action.path("from");
			// path() returns a missing node rather than null when "from" or "sourceCsv" is absent,
			// so the check below throws its own message.
			JsonNode sourceFileNode = fromNode.path("sourceCsv");
			Snippets.ThrowIfNotTextualValueNode(
					sourceFileNode,
					"sourceCsv was not specified or was not textual!");
	
			/*
			 * We need latest additionalInfo to be sure to realize the names of
			 * 	all input, output and conditional destinations
			 */
			String sourceCSVFile = _realizeString
					.newString()
						.putAdditionalInfo(_qState.getAdditionalInfo())
							.setUnrealizedString(sourceFileNode.asText())
								.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
									.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
										.realize()
											.getRealizedString();
	
			// A template that realizes to an empty string is rejected here, even though the raw
			// JSON text was valid.
			Snippets.ThrowIfNullOrEmptyString(sourceCSVFile,
					"sourceCsv has an invalid entry!");

			JsonNode excludeHeaderNode = fromNode.path("excludeHeaders");
			// excludeHeaders is optional and defaults to false, but if it is present and not a
			// boolean it still throws.
			if( !excludeHeaderNode.isMissingNode() ) {
				Snippets.ThrowIfNotBooleanValueNode(
						excludeHeaderNode,
						"excludeHeaders was not specified or was not boolean!");
				excludeHeader = excludeHeaderNode.asBoolean();
			}else {
				//by default headers are not excluded.
				excludeHeader = false;
			}
			
			JsonNode toNode = action.path("to");
			JsonNode destinationExcelNode = toNode.path("destinationExcel");
			Snippets.ThrowIfNotTextualValueNode(
					destinationExcelNode,
					"destinationExcel was not specified or was not textual!");
			
			/*
			 * We need latest additionalInfo to be sure to realize the names of
			 * 	all input, output and conditional destinations
			 */
			String destinationExcelFile = _realizeString
					.newString()
						.putAdditionalInfo(_qState.getAdditionalInfo())
							.setUnrealizedString(destinationExcelNode.asText())
								.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
									.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
										.realize()
											.getRealizedString();
	
			Snippets.ThrowIfNullOrEmptyString(destinationExcelFile,
					"destinationExcel has an invalid entry!");

			
			// The sheet and cell names are used literally, not realized like the two file paths.
			JsonNode DestSheetNode = toNode.path("destinationSheet");
			Snippets.ThrowIfNotTextualValueNode(
					DestSheetNode,
					"destinationSheet was not specified or was not textual!");
	
			String destinationSheetName = DestSheetNode.asText();
		
			JsonNode DestSheetCellNode = toNode.path("destinationCell");
			Snippets.ThrowIfNotTextualValueNode(
					DestSheetCellNode,
					"destinationCell was not specified or was not textual!");
	
			String destinationSheetCellName = DestSheetCellNode.asText();

			JsonNode clearDataNode = toNode.path("clearData");
			// Unlike excludeHeaders, clearData is required.
			Snippets.ThrowIfNotBooleanValueNode(
					clearDataNode,
					"clearData was not specified or was not boolean!");
	
			clearData = clearDataNode.asBoolean();

			
	
			ScriptArguments scriptArgs = new ScriptArguments(sourceCSVFile, destinationExcelFile);
			scriptArgs
				.setDestinationSheet(destinationSheetName)
					.setDestinationCell(destinationSheetCellName)
						.setClearDataBeforeWrite(clearData)
							.setExcludeHedaers(excludeHeader);
			
			// The script is only prepared here; it runs when doAction is called.
			_script =  new ScriptRunner(_scriptPath, scriptArgs.getQualifiedArguments(), _scriptTimeout, _appName);
			
		}

		@Override
		public boolean doAction() throws Exception{
			// Exceptions from the script run are not caught here and reach Execute's catch block.
			return _script.execute().isSuccessful();
		}
		
		/**
		 * Only meaningful after doAction, since the output comes from the finished script run.
		 */
		public Map<String, String> getOutput(){
			return _script.getOutput();
		}
		
		@Override
		public String getError(){
			return _script.getErrors();
		}
	}

	/**
	 * Copies a template file to a realized destination path, so a later loadCsv action can write
	 * into the copy.
	 */
	private class CopyTemplateAction implements IAction {
		
		private Path _sourceFile;
		private Path _destinationFile;
		private String _err;
		
		@Override
		public void parse(JsonNode action) throws Exception {

			/**
			 * -----------------------------------
		 		{
				      "type": "copyTemplate",
				      "templateExcel" : "",
				      "destinationExcel" : "<output_dir>/PortDataLoad_@p_ProcessDate[mmddyy].xlsx"
				 	}
			 * -----------------------------------
			 */
			
			JsonNode templateExcelNode  = action.path("templateExcel");
			Snippets.ThrowIfNotTextualValueNode(
					templateExcelNode,
					"templateExcel was not specified or was not textual!");
	
			/*
			 * We need latest additionalInfo to be sure to realize the names of
			 * 	all input, output and conditional destinations
			 */
			String templateExcelFile = _realizeString
					.newString()
						.putAdditionalInfo(_qState.getAdditionalInfo())
							.setUnrealizedString(templateExcelNode.asText())
								.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
									.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
										.realize()
											.getRealizedString();
	
			Snippets.ThrowIfNullOrEmptyString(templateExcelFile,
					"templateExcel has an invalid entry!");
			

			JsonNode destinationExcelNode  = action.path("destinationExcel");
			Snippets.ThrowIfNotTextualValueNode(
					destinationExcelNode,
					"destinationExcel was not specified or was not textual!");
	
			/*
			 * We need latest additionalInfo to be sure to realize the names of
			 * 	all input, output and conditional destinations
			 */
			String destinationExcelFile = _realizeString
					.newString()
						.putAdditionalInfo(_qState.getAdditionalInfo())
							.setUnrealizedString(destinationExcelNode.asText())
								.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
									.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
										.realize()
											.getRealizedString();
	
			Snippets.ThrowIfNullOrEmptyString(destinationExcelFile,
					"destinationExcel has an invalid entry!");
			
			_sourceFile = Paths.get(templateExcelFile);
			_destinationFile = Paths.get(destinationExcelFile);
		}

		@Override
		public boolean doAction() throws Exception{
			String my_name = "doAction";

			try{
				
				// REPLACE_EXISTING overwrites a destination left from an earlier run. A missing
				// source or destination directory raises an exception that the catch block turns
				// into false.
				Files.copy(_sourceFile, _destinationFile, StandardCopyOption.REPLACE_EXISTING);
				return true;
			 	
			} catch(Exception e ){
				_t.error(my_name, e);
				// Keeps the exception text so Execute can record it through getError.
				_err = e.toString();
				return false;
			}
		}
		
		@Override
		public String getError(){
			return _err;
		}
	}
	
	private class ActionsJsonParser implements IActionsJson {

		@Override
		public void ParseJson() throws Exception
		{
			ArrayList<JsonNode> actions = (ArrayList) _stepJson.GetActionsAsObjects();

			IAction act = null;

			for(JsonNode action: actions){
					
				/**
				 * -----------------------------------
			 		{
					      "type": "loadCsv | copyTemplate",
					      ...
					 }
				 * -----------------------------------	
				 */			
				
				JsonNode actionTypeNode = action.path("type");
				Snippets.ThrowIfNotTextualValueNode(
						actionTypeNode,
						"type was not specified or was not textual!");
				
				String type = actionTypeNode.asText();
				
				// Matching is exact and case-sensitive. An unknown type throws and stops parsing,
				// so Execute's catch exits before any action runs, including ones already added.
				switch(type){
					case "copyTemplate" :
						act = new CopyTemplateAction();
						act.parse(action);
						break;
					case "loadCsv" :
						act = new LoadCsvAction();
						act.parse(action);
						break;
					default:
						throw new IllegalStateException(type + " is an unrecognized action type !");
				}
				
				if(act != null){
					_actions.add(act);
					act = null;
				}
			}
		}

	}
	
}
