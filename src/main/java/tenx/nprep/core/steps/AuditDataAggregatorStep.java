/*
 * Merges the per-audit JSON files found in an audit's html and network folders into merge files of
 * about the configured batch size, then passes those merge files to configured upload actions (S3
 * or HDFS). Execute parses the step's connection info and action list and builds the folder paths.
 * Unless an .uploaded or .failed marker already exists, it runs one aggregation pass per type.
 * Each pass reopens an existing merge file or creates a new one, appends input files line by line,
 * deletes each input, and queues the merge file once the next input would take it past 1.2 times
 * the batch size. When a .complete marker exists, every file in the merge folder is uploaded, the
 * audit status is updated, and .complete is replaced by .uploaded or .failed.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.fnseek.audit.AuditStatus;
import tenx.fnseek.audit.BasicAudit;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.NprepHelpers;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/**
 * This step will consolidate previously uploaded files into the specified batch
 * size (MB)
 * 
 */
public class AuditDataAggregatorStep extends BaseStep {

	/**
	 * The name string of each constant is the prefix of new merge file names, and
	 * initializeFileStreams uses it to match existing merge files by substring.
	 */
	private enum AggregatorType {
		HTML("html"), NETWORK("network");
		;
		private String _name;

		private AggregatorType(String type) {
			_name = type;
		}

		public String toString() {
			return _name;
		}

		/**
		 * Returns a new list in declaration order, so Execute aggregates HTML before NETWORK.
		 */
		public static List<AggregatorType> toList() {
			List<AggregatorType> types = new ArrayList<AuditDataAggregatorStep.AggregatorType>();
			for (AggregatorType t : AggregatorType.values()) {
				types.add(t);
			}

			return types;
		}

	}

	public static final String CLASS_NAME = "AuditDataAggregatorStep";
	/**
	 * Batch size in bytes, set to batchSizeInMb × 1,000,000; for example, 5 gives 5,000,000.
	 */
	private long _batchSize;
	private String _auditId;
	/**
	 * Bytes counted against the batch limit for the current merge file: the size of a reopened
	 * merge file, or 0 for a new one.
	 */
	private long _cumlativeSize = 0;
	/**
	 * Type of the current pass, set by Execute before each startAggregationProcess call; it
	 * selects the input folder and the merge file prefix.
	 */
	private AggregatorType _aggregatorType = AggregatorType.HTML;
	private String _inputDataDirectory;
	private String _networkDataDirectory;
	private String _htmlDataDirectory;
	private String _mergeDirectory;
	/**
	 * Path and append-mode writer of the merge file being filled; startAggregationProcess closes
	 * the writer and nulls it at the end of every pass.
	 */
	private String _aggregatorFilePath;
	private PrintWriter _aggregatorPw;
	/**
	 * Merge file paths handed to every action; filled during aggregation and replaced by the whole
	 * merge folder listing when .complete exists.
	 */
	private List<String> _uploadableFiles;
	private List<IAction> _actions = new ArrayList<IAction>();
	/**
	 * Marker files: while either exists, Execute skips aggregation and upload and only sets
	 * output.
	 */
	private File _uploadedSemaphoreFile;
	private File _uploadFailedSemaphoreFile;

	private Tracer _tr = new Tracer(_appName, CLASS_NAME);

	public AuditDataAggregatorStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
	}

	@Override
	public void commit() throws Exception {

	}

	@Override
	public void abort() throws Exception {

	}

	@Override
	public void rollback() {
		// We do not support rollback for this type of flows.
	}

	/**
	 * The step is not transactional, and rollback does nothing.
	 */
	@Override
	public boolean isTransactional() {
		return false;
	}

	@Override
	protected void initialize() throws Exception {
		final String my_name = "initialize";

		// Ingest any information from the JSON and validate.
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		// Parsing must come first, because the audit id and batch size it sets are used for every
		// path below and for the batch limit.
		cijp.ParseJson();

		ActionsJsonParser ajp = new ActionsJsonParser();
		// Fills _actions in configured order; an unknown action type throws here, before any file
		// is touched.
		ajp.ParseJson();

		_uploadableFiles = new ArrayList<String>();
		// Input folder is the configured audit data folder plus the audit id, made absolute on the
		// next line.
		_inputDataDirectory = AppConfig.getString("common.audit.data.folder") + "/" + _auditId;
		_inputDataDirectory = new File(_inputDataDirectory).getAbsolutePath();

		/**
		 * Initialize html location
		 */
		_htmlDataDirectory = _inputDataDirectory + "/" + "html";
		File f = new File(_htmlDataDirectory);
		if (f.exists()) {
			f.mkdirs();
		}
		// Only the absolute path is kept here; startAggregationProcess checks later that the
		// folder exists.
		_htmlDataDirectory = f.getAbsolutePath();

		/**
		 * Initialize Network folder location
		 */
		_networkDataDirectory = _inputDataDirectory + "/" + "network";
		f = new File(_networkDataDirectory);
		if (f.exists()) {
			f.mkdirs();
		}
		_networkDataDirectory = f.getAbsolutePath();

		// Create directory for merge data
		_mergeDirectory = _inputDataDirectory + "/" + "merge";
		_mergeDirectory = new File(_mergeDirectory).getAbsolutePath();

		// Semaphore File for symbolizing that all files has been uploaded.
		_uploadedSemaphoreFile = new File(new StringBuilder().append(_inputDataDirectory).append("/").append(".uploaded").toString());

		// Semaphore file for symbolizing that the upload has failed.
		_uploadFailedSemaphoreFile = new File(new StringBuilder().append(_inputDataDirectory).append("/").append(".failed").toString());

		// mkdir creates only the last level, so the merge folder is created only when the audit
		// folder itself exists.
		f = new File(_mergeDirectory);
		if (!f.exists()) {
			f.mkdir();
		}

		_tr.debug(my_name, "Initialization done !");
	}

	@Override
	public void Execute() throws Exception {

		final String my_name = "Execute";

		// Get breadcrumb instance and let them know we are starting. DO NOT REMOVE THIS.
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);

		// Set only after .complete is found; it decides whether the success path or the catch
		// block writes the audit status and a marker file.
		boolean auditCompleted = false; // Flag is used to mark that complete audit file is generated
		String completeSemaphoreFile = null;

		try {

			initialize();

			// Either marker means this audit was finished by an earlier run, so the step goes
			// straight to SetOutput.
			if (!_uploadedSemaphoreFile.exists() && !_uploadFailedSemaphoreFile.exists()) {

				/**
				 * We have to go through all possible aggregated types
				 */
				for (AggregatorType t : AggregatorType.toList()) {
					_tr.debug(my_name, "Performing aggregation for the type : " + t.toString());
					// startAggregationProcess reads this field to pick the input folder and merge
					// file prefix, so it must be set before each call.
					_aggregatorType = t;
					startAggregationProcess();
				}

				/**
				 * The .complete semaphore file signals that all audit data has been received. Then all merged files are
				 * passed to the actions.
				 */

				completeSemaphoreFile = new StringBuilder().append(_inputDataDirectory).append("/").append(".complete").toString();
				File file = new File(completeSemaphoreFile);

				if (file.exists()) {
					_tr.debug(my_name, ".complete semaphore file found !!");

					// add all files under merge to the uploadable files
					_uploadableFiles.clear(); // clear the files list
					_tr.debug(my_name, "Consider all files under merge folder for performing specified actions..");
					// The list is cleared first because aggregation already queued some of these
					// paths; listing the folder also picks up partly filled merge files, so
					// nothing is left behind.
					_uploadableFiles.addAll(FileUtilities.listFiles(_mergeDirectory));
					auditCompleted = true;
				}

				// Every action receives the same list and they run in configured order; an
				// exception stops the remaining actions and goes to the catch block.
				for (IAction action : _actions) {
					action.setInputFiles(_uploadableFiles);
					action.execute();
				}

				if (auditCompleted) {
					// If this update throws, auditCompleted is already true, so the catch block
					// marks the audit as failed instead.
					updateAuditStatus(AuditStatus.DATA_UPLOADED);
					_uploadedSemaphoreFile.createNewFile();
					// Removing .complete after writing .uploaded makes later runs skip this audit.
					FileUtilities.deletePath(completeSemaphoreFile);
				}
			}

			SetOutput(); // When done (successful) call the SetOutput method.

			// Breadcrumbs tell the logger that the execute method ended normally.
			bc.stepExit(_instanceId, _stepJson);

		} catch (Exception e) {
			_tr.error(my_name, e, _instanceId);

			// Matched on the message text thrown in startAggregationProcess; changing either
			// string turns a missing html or network folder into an error exit.
			if (e.getMessage() != null && e.getMessage().contains("Audit File Directory (HTML/NETWORK) does not exists")) {
				// A missing audit data directory is not treated as an error
				PrematureExitWithoutErrors();
				bc.stepPrematureExitWithNoError(_instanceId, _stepJson);
			} else {
				PrematureExitWithErrors();
				bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
			}

			// Only an audit whose .complete marker was seen gets a failure status and a .failed
			// marker, which makes later runs skip it.
			if (auditCompleted) {
				updateAuditStatus(AuditStatus.DATA_UPLOAD_FAILED);
				_uploadFailedSemaphoreFile.createNewFile();
				FileUtilities.deletePath(completeSemaphoreFile);
			}

			return;
		}

	}

	/**
	 * A null status throws through Snippets; any failure is logged and rethrown to the caller.
	 */
	private void updateAuditStatus(AuditStatus status) throws Exception {
		final String my_name = "updateAuditStatus";
		try {
			Snippets.ThrowIfNull(status, "status cannot be null !!");
			_tr.debug(my_name, "changing status of Audit : " + _auditId + " to STATUS = " + status.toString());
			BasicAudit.updateAuditStatus(_auditId, status, _appName);
		} catch (Exception e) {
			_tr.error(my_name, e);
			throw e;
		}
	}

	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		final String my_name = "PrematureExitWithErrors";
		// Both premature exits set the base output and then call setTransaction, which does
		// nothing in this class.
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();

		_tr.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}

	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
		final String my_name = "PrematureExitWithoutErrors";
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		setTransaction();

		_tr.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		// Marks the output as error-free and lets the next step proceed, then locks it before the
		// base class writes it.
		_output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
		super.SetOutput();
	}

	@Override
	protected void setTransaction() {
	}

	/**
	 * Example with a batch of 5,000,000 bytes: a 4,500,000-byte html merge file (ratio 0.9) is
	 * queued for upload as it is, while a 2,000,000-byte one (ratio 0.4) becomes the file to
	 * append to, with _cumlativeSize at 2,000,000.
	 */
	private void initializeFileStreams() throws Exception {
		final String my_name = "initializeFileStreams";
		try {

			List<String> mergedFiles = FileUtilities.listFiles(_mergeDirectory);
			_tr.debug(my_name, "Merged Files : ");
			_tr.debug(my_name, "-----------------------");
			for (String f : mergedFiles) {
				_tr.debug(my_name, f);
			}
			_tr.debug(my_name, "-----------------------");

			if (mergedFiles != null && mergedFiles.size() > 0) {

				for (String file : mergedFiles) {
					// Substring match of the type name anywhere in the full path selects merge
					// files of the current type.
					if (file.contains(_aggregatorType.toString())) {
						File f1 = new File(file);
						long size = f1.length();

						// If file size is 80 to 120 of batch size then it should direct upload
						if (((double) size / _batchSize) >= 0.8 && (double) size / _batchSize <= 1.2) {
							_uploadableFiles.add(file);
						} else {
							_aggregatorFilePath = file;
							_cumlativeSize = size;
							_aggregatorPw = new PrintWriter(new FileOutputStream(new File(_aggregatorFilePath), true));
						}

					}
				}
			}

			// If no merge file of this type was reopened, a fresh one is started; the caller nulls
			// _aggregatorFilePath beforehand, so a previous pass's file is not reused.
			if (Snippets.IsStringNullOrEmpty(_aggregatorFilePath)) {
				_tr.debug(my_name, "There were no merged files found ..");
				createAggregatorFile();
			}
		} catch (Exception e) {
			_tr.error(my_name, e);
			throw e;
		}
	}

	private void createAggregatorFile() throws FileNotFoundException {
		final String my_name = "createAggregatorFile";
		try {

			String uuid = UUID.randomUUID().toString();
			// Path is merge folder/type-uuid.json; the random UUID keeps names distinct across
			// passes and runs.
			_aggregatorFilePath = _mergeDirectory + "/" + _aggregatorType.toString() + "-" + uuid + ".json";
			_aggregatorPw = new PrintWriter(new FileOutputStream(new File(_aggregatorFilePath), true));
			_tr.debug(my_name, "Merge file : " + _aggregatorFilePath + " created !!");
		} catch (Exception e) {
			_tr.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Copies the input's lines one by one with println; a writer must already be open, which
	 * initializeFileStreams or createAggregatorFile ensures.
	 */
	private void writeToAggregatorFile(String filePath) throws Exception {
		final String my_name = "WriteToAggregatorFile";
		try {

			_tr.debug(my_name, "reading file : " + filePath);
			List<String> lines = FileUtilities.readFileAsList(filePath);
			_tr.debug(my_name, "Read line Count : " + lines.size());

			for (String line : lines) {
				_aggregatorPw.println(line);
			}

			_tr.debug(my_name, "File : " + filePath + " merged with file :" + _aggregatorFilePath);
		} catch (Exception e) {
			_tr.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Resets the per-pass path and size before initializeFileStreams, so the previous type's merge
	 * file is not carried into this pass.
	 */
	private void startAggregationProcess() throws Exception {
		final String my_name = "Aggregation";
		try {
			_tr.debug(my_name, "Starting aggregation process ..");
			String workingDir = "";
			_aggregatorFilePath = null;
			_cumlativeSize = 0;
			initializeFileStreams();

			/**
			 * Start pushing contents to aggregated files
			 */

			if (_aggregatorType == AggregatorType.HTML) {
				workingDir = _htmlDataDirectory;
			} else {
				workingDir = _networkDataDirectory;
			}

			File wd = new File(workingDir);

			if (wd.exists()) {
				List<String> inputFiles = FileUtilities.listFiles(workingDir);
				// Only files whose names end in json are merged; other files in the folder are
				// left in place.
				inputFiles = FileUtilities.splitFilesListRegex(inputFiles, ".*.json$");

				for (String file : inputFiles) {

					File f = new File(file);
					// The input's size is added before the check, so the ratio covers the merge
					// file including this input.
					_cumlativeSize += f.length();

					/**
					 * Batch size is in bytes (1MB = 1000000B)
					 */
					if ((_cumlativeSize / (double) (_batchSize)) <= 1.2) {
						writeToAggregatorFile(file);
						// The input is deleted only after its lines have been copied.
						FileUtilities.deletePath(file);
						_tr.debug(my_name, "File : " + file + "deleted !!");
					} else {
						// The full file is queued before its writer is closed; the new file opened
						// next stays in the merge folder until a later pass or the .complete
						// listing.
						_uploadableFiles.add(_aggregatorFilePath);
						_aggregatorPw.flush();
						_aggregatorPw.close();

						_cumlativeSize = 0;
						_cumlativeSize += f.length();

						createAggregatorFile();
						writeToAggregatorFile(file);
						FileUtilities.deletePath(file);

						_tr.debug(my_name, "File : " + file + "deleted !!");
					}
				}
			} else {
				// Execute recognises this exact message text and treats it as an exit without
				// errors.
				throw new Exception("Audit File Directory (HTML/NETWORK) does not exists : " + workingDir);
			}

		} catch (Exception e) {
			_tr.error(my_name, e);
			throw e;
		} finally {
			// Closes the writer even when an error occurs, leaving the partly filled merge file on
			// disk for a later pass to reopen.
			if (_aggregatorPw != null) {
				_aggregatorPw.close();
				_aggregatorPw = null;
			}
		}
	}

	/**
	 * Parses the connection information of the step.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {

		public void ParseJson() throws Exception {

			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

			JsonNode batchSizeInMb = ci.path("batchSizeInMb");
			Snippets.ThrowIfNotNumericValueNode(batchSizeInMb, "batchSizeInMb was not found or it did not contain a numeric value!");
			// asLong truncates fractions, so 2.5 becomes 2 and gives 2,000,000 bytes.
			_batchSize = batchSizeInMb.asLong() * 1000000; // (10^6)

			JsonNode auditId = ci.path("auditId");
			Snippets.ThrowIfNotTextualValueNode(auditId, "auditId was not found or it did not contain a textual value!");
			_auditId = auditId.asText();

			Snippets.ThrowIfNullOrEmptyString(_auditId, "auditId cannot be null or empty!");
		}
	}

	private class ActionsJsonParser implements IActionsJson {

		public void ParseJson() throws Exception {
			// The cast requires GetActionsAsObjects to return an ArrayList.
			ArrayList<JsonNode> actions = (ArrayList<JsonNode>) _stepJson.GetActionsAsObjects();

			for (JsonNode action : actions) {
				// Parse each action and put them into the
				// bucket to be executed later.

				_actions.add(getAction(action));

			}
		}

		private IAction getAction(JsonNode node) throws Exception {
			// A missing type gives an empty string from path().asText(), which reaches the default
			// branch and throws.
			String type = node.path("type").asText();

			switch (type) {
			case "upload-to-s3":
				return new UploadToS3Action(node);
			case "upload-to-hdfs":
				return new UploadToHdfsAction(node);
			default:
				throw new IllegalArgumentException(type + " is not valid type !!");
			}
		}

	}

	private interface IAction {

		void setInputFiles(List<String> files);
		
		void execute() throws Exception;
	}

	private class UploadToS3Action implements IAction {

		private List<String> _inputFiles;
		private String _accessKey;
		private String _secretKey;
		private String _region;
		private String _bucketName;
		private String _s3FolderPath;

		/**
		 * All five fields are required to be textual and non-empty; both keys are decrypted with
		 * the crypto properties before their emptiness check.
		 */
		public UploadToS3Action(JsonNode node) throws Exception {

			Snippets.ThrowIfNull(node, "node cannot be null!!");
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();

			JsonNode aKey, sKey, rKey, bKey, s3Key;

			aKey = node.path("accessKey");
			Snippets.ThrowIfNotTextualValueNode(aKey, "accessKey was not found or it did not contain a textual value!");
			_accessKey = aKey.asText();
			_accessKey = CryptoUtilities.decrypt(_accessKey, cryptoProp);

			Snippets.ThrowIfNullOrEmptyString(_accessKey, "accessKey cannot be null or empty!");

			sKey = node.path("secretKey");
			Snippets.ThrowIfNotTextualValueNode(sKey, "secretKey was not found or it did not contain a textual value!");
			_secretKey = sKey.asText();
			_secretKey = CryptoUtilities.decrypt(_secretKey, cryptoProp);

			Snippets.ThrowIfNullOrEmptyString(_secretKey, "secretKey cannot be null or empty!");

			rKey = node.path("region");
			Snippets.ThrowIfNotTextualValueNode(rKey, "region was not found or it did not contain a textual value!");
			_region = rKey.asText();
			Snippets.ThrowIfNullOrEmptyString(_region, "region cannot be null or empty!");

			s3Key = node.path("s3Path");
			Snippets.ThrowIfNotTextualValueNode(s3Key, "s3Path was not found or it did not contain a textual value!");
			_s3FolderPath = s3Key.asText();
			Snippets.ThrowIfNullOrEmptyString(_s3FolderPath, "s3Path cannot be null or empty!");

			bKey = node.path("bucketName");
			Snippets.ThrowIfNotTextualValueNode(bKey, "bucketName was not found or it did not contain a textual value!");
			_bucketName = bKey.asText();
			Snippets.ThrowIfNullOrEmptyString(_bucketName, "bucketName cannot be null or empty!");

		}

		@Override
		public void execute() throws Exception {
			final String my_name = "execute";
			try {

				_tr.debug(my_name, "Uploading to S3...");

				// Files are uploaded in list order, so setInputFiles must be called before
				// execute; the first failure stops the rest and is rethrown.
				for (String file : _inputFiles) {
					_tr.debug(my_name, "Uploading  merge file : " + file);
					NprepHelpers.uploadToS3(_accessKey, _secretKey, _region, file, _bucketName, _s3FolderPath, true, _appName);
					_tr.debug(my_name, "UPLOADED !!");
				}
			} catch (Exception e) {
				_tr.error(my_name, e);
				throw e;
			}
		}

		@Override
		public void setInputFiles(List<String> files) {
			Snippets.ThrowIfNull(files, "files cannot be null!!");
			_inputFiles = files;
		}

	}

	/**
	 * Action which uploads the file to hdfs.
	 */
	private class UploadToHdfsAction implements IAction {

		private String _destinationFolder;
		private List<String> _inputFiles;

		/**
		 * destinationFolder must be textual, but it is not checked for emptiness.
		 */
		public UploadToHdfsAction(JsonNode node) {

			JsonNode dfKey = node.path("destinationFolder");
			Snippets.ThrowIfNotTextualValueNode(dfKey, "destinationFolder was not found or it did not contain a textual value!");
			_destinationFolder = dfKey.asText();

		}

		@Override
		public void execute() throws Exception {
			final String my_name = "execute";
			FileSystem fs = null;
			try {
				Configuration conf = new Configuration();
				fs = FileSystem.get(conf);

				AuditDataAggregatorStep.this._tr.debug(my_name, "Uploading to HDFS...");
				for (String file : _inputFiles) {
					file = new File(file).getAbsolutePath();
					AuditDataAggregatorStep.this._tr.debug(my_name, "Uploading  merge file : " + file);
					// Target path is the destination folder plus the local file's name, so merge
					// files with the same name map to the same HDFS path.
					String filePath = _destinationFolder + "/" + FileUtilities.getFilename(file);
					InputStream in = new BufferedInputStream(new FileInputStream(file));

					// An existing target is left untouched; in both branches the local file is
					// deleted afterwards.
					if (!fs.exists(new Path(filePath))) {
						OutputStream os = fs.create(new Path(filePath));
						IOUtils.copyBytes(in, os, conf);
						os.close();
						os = null;
						in.close();
						in = null;

						AuditDataAggregatorStep.this._tr.debug(my_name, "UPLOADED !!");
					} else {
						in.close();
						AuditDataAggregatorStep.this._tr.debug(my_name, FileUtilities.getFilename(file) + "  is already exists in HDFS folder..");
					}
					// The local merge file is removed whether it was uploaded or skipped;
					// deleteQuietly ignores a failed delete.
					FileUtils.deleteQuietly(new File(file));
				}
			} catch (Exception e) {
				AuditDataAggregatorStep.this._tr.error(my_name, e);
				throw e;
			} finally {
				// The file system is closed even when a copy fails.
				if (fs != null)
					fs.close();
			}

		}

		@Override
		public void setInputFiles(List<String> files) {
			Snippets.ThrowIfNull(files, "files cannot be null!!");
			_inputFiles = files;
		}

	}

}
