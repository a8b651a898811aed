package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.FTPDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/**
 * Uploads files to an FTP or SFTP server. Every action must be of type "upload".
 */
public class FTPStep extends BaseStep {
	//STATIC MEMBERS
	public final static String CLASS_NAME = FTPStep.class.getSimpleName();
	public final static String SUPPORTED_ACTIONS_REGEX = "upload";
	
	//INSTANCE VARIABLES
	private final String _className = CLASS_NAME;
	private String _host;
	private String _user;
	private String _password;
	private String _protocol;
	private int _port;
	private int _connectionTimeout;
	private ArrayList<BaseAction> _actions;
	
	public FTPStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, _className, _taskId);
		_actions = new ArrayList<BaseAction>();
	}

	@Override
	protected void initialize() throws Exception {
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		
		ActionsJsonParser ajp = new ActionsJsonParser();
		ajp.ParseJson();
	}
	
	/**
	 * Builds a per-file copy of the queue's additional info with the source file's name, base name
	 * and extension added. Because it is a copy, one file's tokens never reach the shared queue
	 * state. The path must be a valid file path.
	 */
	private HashMap<String, String> getLocalAdditionalInfo(String filePath) throws Exception{
		Snippets.ThrowIfNotValidFilePath(filePath);
		HashMap<String, String> localAdditionalInfo = new HashMap<String, String>();
		localAdditionalInfo.putAll(_qState.getAdditionalInfo());
		localAdditionalInfo.put("###SRC_FILE_NAME###", FileUtilities.getFilename(filePath));
		localAdditionalInfo.put("###SRC_FILE_BASE_NAME###", FileUtilities.getBaseName(filePath));
		localAdditionalInfo.put("###SRC_FILE_EXTENSION###", FileUtilities.getFileExtension(filePath));
		return localAdditionalInfo;
	}
	
	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		FTPDataPipe ftpPipe = null;
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try {
			// Parsing runs before the pipe is created, so bad configuration or a missing source
			// fails before any connection attempt.
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			
			ftpPipe = new FTPDataPipe(_appName);
			
			ftpPipe.newConnection()
				.setHost(_host)
				.setUser(_user)
				.setPassword(_password)
				.setProtocol(_protocol);
			
			// The JSON must still hold a numeric port and timeout. A value of 0 or less keeps the
			// pipe's own defaults.
			if(_port > 0)
				ftpPipe.setPort(_port);
			if(_connectionTimeout > 0)
				ftpPipe.setConnectionTimeout(_connectionTimeout);
			
			ftpPipe.prepare();
			
			for (BaseAction action : _actions)
			{
				switch (action.getType())
				{
				case "upload":
					for(String srcFile : ((UploadAction)action).getFromFiles())
					{
						HashMap<String, String> localAdditionalInfo = getLocalAdditionalInfo(srcFile);
						// The file name is realized once per file, so the format can refer to the
						// ###SRC_FILE_…### tokens of the current file.
						String finalDestFileName = this._realizeString
							.newString()
							.putAdditionalInfo(localAdditionalInfo)
							.setUnrealizedString(((UploadAction)action).getDestinationFileFormat())
							.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
							.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
							.realize()
							.getRealizedString();
						// Joined with a single "/". For example, destination "/in" and name
						// "a.csv" give "/in/a.csv", while a destination ending in "/" gives "//".
						String finalDest = ((UploadAction)action).getDestination() + "/" + finalDestFileName;
						
						ftpPipe.uploadFile(srcFile, finalDest, false);
						
						localAdditionalInfo = null;
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown action type encountered! type="+action.getType());
				}
			}
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);
			
		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		} finally {
			// The pipe is closed on success and on failure alike.
			if (ftpPipe != null) ftpPipe.close();
		}
	}
	
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithErrors";
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}
	
	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithoutErrors";
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}
	
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		_output
			.setIHadNoErrors()
			.setNextStepCanProceed()
			.setWriteMyLksBeforeExit()
			.lock();
		super.SetOutput();
	}
	
	//STEP TRANSACTION IMPLEMENTATION ***************************************************
	@Override
	public void commit() throws Exception {}
	
	@Override
	public void abort() throws Exception {}
	
	@Override
	public void rollback() { throw new NotImplementedException(); }
	
	@Override
	public boolean isTransactional() { return false; }
	
	//STEP SPECIFIC INTERNAL CLASSES ********************************************************
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");
			
			JsonNode host = ci.path("host");
			Snippets.ThrowIfNotTextualValueNode(host, "host was not found or it did not contain a textual value!");
			_host = host.asText();
			// The textual check alone would let "" through, so empty values are rejected here.
			Snippets.ThrowIfNullOrEmptyString(_host, "host cannot be null or empty!");
			
			JsonNode user = ci.path("user");
			Snippets.ThrowIfNotTextualValueNode(user, "user was not found or it did not contain a textual value!");
			_user = user.asText();
			Snippets.ThrowIfNullOrEmptyString(_user, "user cannot be null or empty!");

			JsonNode port = ci.path("port");
			Snippets.ThrowIfNotNumericValueNode(port, "port was not found or it did not contain a numeric value!");
			_port = port.asInt();
			
			JsonNode password = ci.path("password.xkcd");
			Snippets.ThrowIfNotTextualValueNode(password, "password.xkcd was not found or it did not contain a textual value!");
			_password = CryptoUtilities.decrypt(password.asText(), cryptoProp);
			Snippets.ThrowIfNullOrEmptyString(_password, "password.xkcd cannot be null or empty!");
			
			JsonNode timeout = ci.path("connectionTimeoutMilliseconds");
			Snippets.ThrowIfNotNumericValueNode(timeout, "connectionTimeoutMilliseconds was not found or it did not contain a numeric value!");
			_connectionTimeout = timeout.asInt();
			
			JsonNode protocol = ci.path("protocol");
			Snippets.ThrowIfNotTextualValueNode(protocol, "protocol was not found or it did not contain a textual value!");
			_protocol = protocol.asText();
			// The protocol is matched case-insensitively against the lower-cased pattern
			// "ftp|sftp".
			Snippets.ThrowIfNotARegexMatch("FTP|SFTP".toLowerCase(), _protocol.toLowerCase());
			
		}
	}
	
	private class ActionsJsonParser implements IActionsJson {
		@Override
		public void ParseJson() throws Exception {
			ArrayList<JsonNode> actions= (ArrayList<JsonNode>) _stepJson.GetActionsAsObjects();
			
			for (JsonNode action : actions) {
				// Each action's JSON is fully parsed and its file list resolved here, at
				// construction time.
				_actions.add(new UploadAction(action));
			}
		}
	}
	
	private class BaseAction {
		protected String _type;
		public String getType() {
			return _type;
		}
	}
	
	private class UploadAction extends BaseAction {
		private String _uploadFilesFrom;
		private String _stepOutputType;
		private String _source;
		
		private String _destination;
		private String _destinationFileFormat;
		private ArrayList<String> _fromFiles;
		
		public UploadAction(JsonNode action) throws Exception{
			super();
			Snippets.ThrowIfNull(action, "action JsonNode cannot be null!");
			parseJson(action);
			initialize();
		}

		private void parseJson(JsonNode action) throws Exception {
			JsonNode typeNode = action.path("type");
			Snippets.ThrowIfNotTextualValueNode(typeNode, "type was not found or was not a textual value!");
			_type = typeNode.asText();
			Snippets.ThrowIfNotARegexMatch(SUPPORTED_ACTIONS_REGEX, _type);
			
			JsonNode fromNode = action.get("from");
			Snippets.ThrowIfNotObject(fromNode, "from was not a Json Object!");
			JsonNode uff = fromNode.path("uploadFilesFrom");
			Snippets.ThrowIfNotTextualValueNode(uff, "uploadFilesFrom is not a textual value node!");
			_uploadFilesFrom = uff.asText();
			
			JsonNode sot = fromNode.path("stepOutputType");
			Snippets.ThrowIfNotTextualValueNode(sot, "stepOutputType is not a textual value node!");
			_stepOutputType = sot.asText();
			
			JsonNode src = fromNode.path("source");
			Snippets.ThrowIfNotTextualValueNode(src, "source is not a textual value node!");
			// Source and destination are realized once, at parse time, from the queue's additional
			// info. The destination file format is realized later, once per file.
			_source = _realizeString
				.newString()
				.putAdditionalInfo(_qState.getAdditionalInfo())
				.setUnrealizedString(src.asText())
				.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
				.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
				.realize()
				.getRealizedString();
			
			JsonNode toNode = action.get("to");
			Snippets.ThrowIfNotObject(toNode, "to was not a Json Object!");
			JsonNode dest = toNode.path("destination");
			Snippets.ThrowIfNotTextualValueNode(dest, "destination is not a textual value node!");
			_destination = _realizeString
				.newString()
				.putAdditionalInfo(_qState.getAdditionalInfo())
				.setUnrealizedString(dest.asText())
				.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
				.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
				.realize()
				.getRealizedString();
			Snippets.ThrowIfNullOrEmptyString(_destination, "destination cannot be null or empty!");
			
			JsonNode dff = toNode.path("destinationFileFormat");
			Snippets.ThrowIfNotTextualValueNode(dff, "destinationFileFormat is not a textual value node!");
			_destinationFileFormat = dff.asText();
			Snippets.ThrowIfNullOrEmptyString(_destinationFileFormat, "destinationFileFormat cannot be null or empty!");
		}
		
		/**
		 * Files come either from a previous step's output, named by UUID in uploadFilesFrom, or
		 * from the source path. An empty uploadFilesFrom falls back to source.
		 */
		private void initialize(){
			
			this._fromFiles = new ArrayList<String>();
			
			if(_uploadFilesFrom != null &&
			   !_uploadFilesFrom.isEmpty())
			{
				// Only file-type step outputs can be uploaded. The comparison is case-insensitive.
				Snippets.ThrowIfNotARegexMatch("CSVFiles|ExcelFiles|Files|HtmlFiles|JSONFiles".toLowerCase(), this._stepOutputType.toLowerCase());
				Snippets.ThrowIfNotUuid(this._uploadFilesFrom);
				
				//extract files from output
				String[] files = (String[]) _qState.GetStepOutputs().get(_uploadFilesFrom).GetOutput(_stepOutputType);
				_fromFiles.addAll(Arrays.asList(files));
			} else {
				
				//get files based on source/fileFormat
				if(_source == null ||
				   _source.isEmpty())
				{
					throw new IllegalArgumentException("You must specify uploadFilesFrom OR source in the 'from' object!");
				} else {
					File source = new File(_source);
					
					// A file is added by its absolute path. A directory contributes only the files
					// directly in it; subdirectories are skipped, without recursing.
					if(source.isFile())
					{
						_fromFiles.add(source.getAbsolutePath());
					} else if(source.isDirectory()) {
						//TODO do we need to consider sub-directories and filters? not for now...
						File[] files = source.listFiles();
						for(File file : files)
							if(file.isFile())
								_fromFiles.add(file.getAbsolutePath());
					} else {
						throw new IllegalArgumentException("source has to be a valid path to a file or folder!");
					}
				}
			}
		}
		
		public ArrayList<String> getFromFiles(){
			return this._fromFiles;
		}
		
		public String getDestination(){
			return this._destination;
		}
		
		public String getDestinationFileFormat(){
			return this._destinationFileFormat;
		}
	}
	
	/**
	 * This step is not transactional, so it registers nothing with the queue.
	 */
	@Override
	protected void setTransaction() {}
}
