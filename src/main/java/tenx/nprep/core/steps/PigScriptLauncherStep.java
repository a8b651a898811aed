/*
 * Runs the Pig scripts described by the step's JSON actions, in order. Execute calls initialize,
 * which turns each action into an IAction chosen by its destination type and file format. Each
 * action is then executed and disposed. A "none" destination only registers the script on a
 * MapReduce PigServer. A local csv destination also dumps a named relation to a CSV file with a
 * schema header row. An s3 destination writes that CSV to a working directory and uploads it.
 * SetOutput publishes the CSV paths of the file-writing actions. Any failure is logged and sent
 * down the premature-exit path instead of being rethrown.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.CsvDataPipe;
import tenx.common.utils.CommandLineParser;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.NprepHelpers;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class PigScriptLauncherStep extends BaseStep {

	private final static String CLASS_NAME = "PigScriptLauncherStep";
	/**
	 * Filled by ActionsJsonParser during initialize, one entry per JSON action; list order is
	 * execution order. initialize only appends and never clears it.
	 */
	private List<IAction> _actions = new ArrayList<IAction>();
	private final String _appName;
	private StringRealizer _strRealizer;
	private Tracer _t;

	public PigScriptLauncherStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_appName = appName;

		// The realizer expands expressions in each action's scriptArguments, using the common
		// function and operator maps, before those arguments are parsed.
		_strRealizer = new StringRealizer(_appName);
		_strRealizer.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
		.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP);
		_t = new Tracer(_appName,CLASS_NAME);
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
	protected void initialize() throws Exception {
		ActionsJsonParser ajp = new ActionsJsonParser();
		ajp.ParseJson();
	}

	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try 
		{
			// initialize sits inside the try, so a bad action definition (missing node, unknown
			// type, PigServer creation failure) also ends in the premature-exit path.
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			_t.debug(my_name, "Number of actions : "+_actions.size());
			int i = 1;
			for(IAction action : _actions)
			{
				_t.debug(my_name, "Executing  Action # "+i);
				// An action's PigServer is shut down right after its own run. If execute throws,
				// that action is not disposed and no later action runs.
				action.execute();
				action.dispose();
				i++;
			}
			_t.debug(my_name, "All actions are completed...");
			// Reached only when every action completed, so CSV paths are published only for a
			// fully successful run.
			SetOutput();
		}
		catch(Exception e)
		{
			_t.error(my_name, e, _instanceId);
			// The exception is not rethrown; the failure is reported through the step output and
			// the breadcrumb.
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}



	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
	{
		String my_name = "PrematureExitWithErrors";
		super.PrematureExitWithErrors();
		// Calls the base SetOutput, not this class's override, so no CSV list or success flags are
		// set on this path.
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}

	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException
	{
		String my_name = "PrematureExitWithoutErrors";
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name,"Exiting prematurely without errors...", _instanceId);
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException
	{	
		List<String> outputFiles = new ArrayList<String>();
		for(IAction a : _actions)
		{
			// This also matches ScriptExecuteAndSaveToS3Csv, which extends the local class. For S3
			// actions the reported path is therefore the local working copy under /tenx/working/.
			if (a instanceof ScriptExecuteAndSaveToLocalCsv)
			{
				ScriptExecuteAndSaveToLocalCsv se = (ScriptExecuteAndSaveToLocalCsv)a;
				outputFiles.add(se.getOutputFile());	
			}
		}

		// If no action writes a file, an empty array is published.
		_output.setOutput("CSVFiles", outputFiles.toArray(new String[0]));
		// Success and proceed flags are set and the output is locked before the base class
		// finishes its own output handling.
		_output.setIHadNoErrors()
		.setNextStepCanProceed()
		.setWriteMyLksBeforeExit()
		.lock();
		super.SetOutput();
	}


	@Override
	protected void setTransaction() {
	}


	private class ActionsJsonParser implements IActionsJson 
	{

		@Override
		public void ParseJson() throws Exception 
		{
			ArrayList<JsonNode> actions = (ArrayList) _stepJson.GetActionsAsObjects();

			for(JsonNode action : actions)
			{
				_actions.add(getAction(action));
			}
		}

		private IAction getAction(JsonNode node) throws Exception
		{
			// path returns a missing node rather than null for absent keys, so presence is
			// enforced by the Snippets checks.
			JsonNode destNode = node.path("destination");
			Snippets.ThrowIfMissingNode(destNode, "destination node is missing !");
			JsonNode typeNode = destNode.path("type");
			Snippets.ThrowIfNotTextualValueNode(typeNode,"type node is not found or textual !!");
			String type = typeNode.asText();

			JsonNode ffNode = destNode.path("fileFormat");
			Snippets.ThrowIfNotTextualValueNode(ffNode,"fileFormat node is not found or textual !!");
			String fileFormat = ffNode.asText();


			// Only "none" is matched case-insensitively. "local", "s3" and "csv" must match
			// exactly, so "NONE" gives a ScriptExecute but "Local" throws. fileFormat must be
			// textual even for a "none" destination.
			if (type.toLowerCase().equals("none"))
			{
				return new ScriptExecute(node);	
			}
			else if (type.equals("local") && fileFormat.equals("csv"))
			{
				return new ScriptExecuteAndSaveToLocalCsv(node);
			}
			else if (type.equals("s3") && fileFormat.equals("csv"))
			{
				return new ScriptExecuteAndSaveToS3Csv(node);		
			}
			else 
			{
				throw new IllegalArgumentException("Invalid arguments Type: "+type+" File format :"+fileFormat);
			}

		}
	}

	private class ScriptExecute implements IAction
	{
		/**
		 * Stays empty when the realized argument string is empty; an empty map selects the
		 * registerScript overload without parameters.
		 */
		Map<String,String> _scriptArgs;
		String _scriptPath;
		List<String> _JarPaths;
		String _jobName;
		/**
		 * Created in the constructor, so each action holds its own PigServer from parse time until
		 * dispose.
		 */
		PigServer _pigExe;


		public ScriptExecute(JsonNode action)  throws Exception
		{
			String my_name = "ScriptExecute";
			Snippets.ThrowIfNull(action, "action cannot be null !!");
			_JarPaths = new ArrayList<String>();
			JsonNode jn = action.path("pigJobName");
			Snippets.ThrowIfNotTextualValueNode(jn, "pigJobName is not found or not textual !!");
			_jobName = jn.asText();

			//Register all jars
			ArrayNode jarsNode = (ArrayNode)action.path("jarsToRegister");
			Snippets.ThrowIfNotArrayNode(jarsNode, "jarsToRegister is not an array node !!");
			Iterator<JsonNode> itr = jarsNode.iterator();

			while(itr.hasNext())
			{
				JsonNode n = itr.next();
				String path = n.asText();
				Snippets.ThrowIfNotValidFilePath(path);			
				_JarPaths.add(path);
			}

			JsonNode san = action.path("scriptArguments");
			_scriptArgs = new HashMap<String,String>();
			Snippets.ThrowIfNotTextualValueNode(san, "scriptArguments is not found or not textual !!");
			String argString = san.asText();
			// The realized string is split on single spaces and handed to CommandLineParser, whose
			// argument map becomes the Pig parameter map.
			argString = _strRealizer.newString().setUnrealizedString(argString).realize().getRealizedString();
			String [] args = argString.split(" "); 
			if (!Snippets.IsStringNullOrEmpty(argString))
			{
				CommandLineParser clp = new CommandLineParser(args);
				_scriptArgs = clp.getArguments();	
			}

			JsonNode sn = action.path("script");
			Snippets.ThrowIfNotTextualValueNode(sn, "script is not found or not textual !!");
			_scriptPath = sn.asText();

			// Retry creating the Pig server when it fails on the missing mail property
			int nTry = 1;
			// The loop allows at most three attempts. Trace: failure at nTry=1 sleeps 5000 ms, at
			// nTry=2 sleeps 10000 ms, and at nTry=3 sleeps 15000 ms. nTry then becomes 4 and the
			// exception is rethrown.
			while (nTry < 4)
			{
				try
				{
					_t.debug(my_name, "Try Number : "+ nTry);
					_t.debug(my_name, "=============================================");
					_t.debug(my_name, "Trying to create Pig Executor..");
					_t.debug(my_name, "System Properties : ");
					_t.debug(my_name,System.getProperties().toString());
					Properties props = new Properties();
					// The property is set explicitly in the Properties handed to the PigServer
					// constructor.
					props.setProperty("mail.smtp.starttls.enable", "true");
					_pigExe = new PigServer(ExecType.MAPREDUCE,props);
					_t.debug(my_name,"Successfully created Pig Executor..");
					_t.debug(my_name,"PIG Server Properties :");
					_t.debug(my_name,_pigExe.getPigContext().getProperties().toString());
					_t.debug(my_name, "==============================================");

				} 
				catch(IllegalArgumentException e)
				{
					_t.error(my_name, e);
					// Only this specific message is retried. Any other IllegalArgumentException,
					// and any other exception type, propagates at once.
					if (e.getMessage().contains("The value of property mail.smtp.starttls.enable must not be null"))
					{
						_t.debug(my_name, "Throwed error 'The value of property mail.smtp.starttls.enable must not be null'");
						_t.debug(my_name,"Sleeping for " + (nTry*5000)+" Sec and try again...");
						Thread.sleep(5000 * nTry);
						nTry = ++nTry;
						if (nTry > 3)
						{
							throw e;
						}
						continue;
					}
					else
					{
						throw e;
					}
				}
				// Leaves the retry loop after a successful creation.
				break;

			}

		}

		@Override
		public void execute() throws Exception
		{
			String my_name = "execute";
			try
			{
				// Job name and jars are applied to the server before the script is registered, so
				// classes from those jars are available to the script.
				_pigExe.setJobName(_jobName);

				for(String jar : _JarPaths)
				{
					_pigExe.registerJar(jar);
				}


				if (_scriptArgs.size() > 0 ){
					_pigExe.registerScript(_scriptPath, _scriptArgs);	
				}
				else{
					_pigExe.registerScript(_scriptPath);	
				}

				return;
			}catch(Exception e){
				_t.error(my_name, e);
				throw e;
			}
		}

		@Override
		public void dispose() {
			String my_name = "dispose";
			try{
				_pigExe.shutdown();
			}catch(Exception e){
				_t.error(my_name, e);
				throw e;
			}
		}

	}


	private class ScriptExecuteAndSaveToLocalCsv extends ScriptExecute{

		String _outputVarName;
		String _outputFile;

		public ScriptExecuteAndSaveToLocalCsv(JsonNode action) throws Exception {
			super(action);

			JsonNode destNode = action.path("destination");
			Snippets.ThrowIfMissingNode(destNode,"destination node not found !!!");
			// Read without a textual check, because getAction already required a textual
			// fileFormat.
			String fileFormat = destNode.path("fileFormat").asText();
			if (!fileFormat.equals("csv"))
			{
				throw new IllegalArgumentException("Excpected file format is 'csv'");
			}
			// Neither value is validated here; asText yields an empty string when the node is
			// absent.
			_outputVarName = destNode.path("outputVarName").asText();
			_outputFile = destNode.path("destinationFilePath").asText();			
		}

		public String getOutputFile()
		{
			return _outputFile;
		}

		@Override
		public void execute() throws Exception
		{
			String my_name = "execute";
			try {
				super.execute();
				// Runs only after super.execute has registered the script, so the alias named by
				// outputVarName is defined on this server.
				Iterator<Tuple> itr = _pigExe.openIterator(_outputVarName);
				CsvDataPipe csvPipe = new CsvDataPipe(_appName);
				csvPipe.newOrExistingFile(_outputFile).inWriteMode(false).setCsvFormatToEXCEL().open();
				Schema sch = _pigExe.dumpSchema(_outputVarName);
				// A header row of field aliases is written only when the relation has a schema.
				if (!Snippets.IsNull(sch))
				{
					List<Schema.FieldSchema> fieldsSchemaList = sch.getFields();
					List<String> headers = new ArrayList<String>();
					for(Schema.FieldSchema fs : fieldsSchemaList)
					{
						headers.add(fs.alias);
					}

					csvPipe.writeRecord(headers);
				}
				while(itr.hasNext())
				{
					Tuple t = itr.next();
					int size = t.size();
					List<String> fields = new ArrayList<String>();
					for(int i =0 ; i < size ; i++)
					{
						// Null fields become empty strings so every record keeps the tuple's
						// width; (a, null, 3) is written as a,,3.
						if (t.get(i) != null )
						{
							fields.add(t.get(i).toString());
						}
						else
						{
							fields.add("");
						}
					}
					csvPipe.writeRecord(fields);
				}

				csvPipe.close();

			} catch (Exception e) {
				_t.error(my_name, e);
				throw e;
				}
		}

	}

	private class ScriptExecuteAndSaveToS3Csv extends ScriptExecuteAndSaveToLocalCsv{

		/**
		 * Field initializers run after the superclass constructor, so this captures
		 * destinationFilePath as given, before the constructor body rewrites _outputFile.
		 */
		String _s3Path = _outputFile;

		String _accessKey;
		String _secretKey;
		String _region;
		String _bucketName;

		public ScriptExecuteAndSaveToS3Csv(JsonNode action) throws Exception {
			super(action);
			// Example: "reports/daily/out.csv" gives fileName "out.csv", _outputFile
			// "/tenx/working/out.csv" and _s3Path "reports/daily/". replace removes every
			// occurrence of the file name from the path. The local CSV is written to the working
			// path because execute reads _outputFile at run time.
			String [] splits = _outputFile.split("/");
			String fileName = splits[splits.length - 1];
			_outputFile = "/tenx/working/"+fileName;

			_s3Path = _s3Path.replace(fileName, "");

			JsonNode destNode = action.path("destination");
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();


			JsonNode aKey = destNode.path("accessKey");
			Snippets.ThrowIfNotTextualValueNode(aKey,"accessKey was not found or it did not contain a textual value!");
			_accessKey = aKey.asText();
			// Both keys are stored encrypted in the JSON and decrypted with the crypto properties.
			// Emptiness is checked after decryption.
			_accessKey =  CryptoUtilities.decrypt(_accessKey, cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_accessKey, "accessKey cannot be null or empty!");

			JsonNode sKey = destNode.path("secretKey");
			Snippets.ThrowIfNotTextualValueNode(sKey,"secretKey was not found or it did not contain a textual value!");
			_secretKey = sKey.asText();
			_secretKey =  CryptoUtilities.decrypt(_secretKey, cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_secretKey, "secretKey cannot be null or empty!");

			JsonNode rKey = destNode.path("region");
			Snippets.ThrowIfNotTextualValueNode(rKey,"region was not found or it did not contain a textual value!");
			_region = rKey.asText();
			Snippets.ThrowIfNullOrEmptyString(_region, "region cannot be null or empty!");

			JsonNode bKey = destNode.path("bucketName");
			Snippets.ThrowIfNotTextualValueNode(bKey,"bucketName was not found or it did not contain a textual value!");
			_bucketName = bKey.asText();
			Snippets.ThrowIfNullOrEmptyString(_bucketName, "bucketName cannot be null or empty!");
		}

		@Override
		public void execute() throws Exception {
			String my_name = "execute";
			try {
				super.execute();
				// Runs only after super.execute has written and closed the CSV at _outputFile.
				NprepHelpers.uploadToS3(_accessKey, _secretKey, _region, _outputFile, _bucketName, _s3Path, _appName);

			} catch (Exception e) {
				_t.error(my_name, e);
				throw e;
			}

		}
	}

	/**
	 * Execute calls execute and then dispose once each, in that order, for every action.
	 */
	private interface IAction
	{
		void execute() throws Exception;
		void dispose();
	}

}
