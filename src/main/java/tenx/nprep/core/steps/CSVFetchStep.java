/*
 * Loads CSV files chosen by a directory and file mask into one in-memory SQLite connection and
 * publishes that connection as the step's output. Execute first calls initialize, where two inner
 * parsers fill the fields from the step's connection info and query info, and then loops over the
 * matching files. Each file is opened through one shared CsvDataPipe and its rows are appended to
 * the same connection. Column headers come from the JSON settings or, failing that, from the first
 * file opened. commit later reads the file list built by Execute to archive the files.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.CsvDataPipe;
import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class CSVFetchStep extends BaseStep {

	private final static String CLASS_NAME = "CSVFetchStep";
	private String _sourceFilePath;
	private String _archivePath;
	private String _filesFilterMask;
	private String _fileFormat;
	private boolean _ignoreEmptyLines;
	/**
	 * When true, a file whose headers fail the pipe's signature check is skipped with a warning
	 * instead of failing the whole step.
	 */
	private boolean _ignoreMismatchFiles = false;
	/**
	 * Passed with _latestFirst to FileUtilities.getValidFiles; stays 1 unless settings give
	 * limitFiles.
	 */
	private int _limitFiles = 1;
	private boolean _latestFirst = false;
	/**
	 * Filled by Execute and read again by commit, so commit depends on Execute having run first.
	 */
	private File[] _validFileList;
	/**
	 * Column list used for every file's in-memory table; null until settings supply it or the
	 * first opened file does.
	 */
	private List<String> _headers;
	/**
	 * Null until the first file loads; each later file passes it back in so all rows land in one
	 * database, and a null after the loop means no file loaded.
	 */
	private Connection _sqliteConnection;
	private SqliteDataPipe _sqlitePipe;
	private CsvDataPipe _csvdp;
	private boolean _archiveOnSuccess = false;

	/**
	 * Swaps the base tracer for one that also carries this step's task id.
	 */
	public CSVFetchStep(StepJson sj, BasicQueueState qState, String appName) throws Exception {
		super(sj, qState, appName);
		this._t = new Tracer(this._appName, "FetchFromCSVStep", this._taskId);
	}

	/**
	 * Parses connection info, then query info, into the fields; a missing required value throws,
	 * which Execute turns into a premature exit with errors.
	 */
	@Override
	protected void initialize() throws Exception {
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		QueryInfoJsonParser ajp = new QueryInfoJsonParser();
		ajp.ParseJson();
	}

	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, this._appName);
		try {
			// Runs inside the try so that JSON parse failures also reach the error exit below.
			initialize();
			TraceParameters(my_name);
			_validFileList = FileUtilities.getValidFiles(_sourceFilePath, _filesFilterMask, _latestFirst, _limitFiles);
			// One pipe serves every file; each iteration points it at a new file and closes it
			// once that file is loaded.
			this._csvdp = new CsvDataPipe(this._appName);
			if (_validFileList != null && _validFileList.length > 0) {
				for (File file : _validFileList) {
					String currentFile = file.getAbsolutePath();
					this._t.info(my_name, "FETCH STARTED FOR  - " + file);
					// Create in-mem tables and populate with data from csv
					// files
					this._csvdp.existingFile(currentFile).inReadMode();
					// Must come after inReadMode and before open; throws for an unknown format
					// name.
					setCSVFormat();
					if (this._ignoreEmptyLines) {
						this._csvdp.withIgnoreEmptyLines();
					}
					this._csvdp.withFirstRecordAsHeader().open();
					// Use headers of the first file if headers is not set by
					// job from json
					if (_headers == null) {
						// A copy of the first file's headers, against which every later file is
						// loaded.
						_headers = new ArrayList<String>(_csvdp.getHeaders());
					}
					if (_headers.size() <= 0) {
						throw new IllegalAccessException("Unable to read header from the file '" + file + "'");
					}
					try {
						// The first file creates the connection; later files reuse it, so three
						// matching files yield one database holding all their rows.
						if (_sqliteConnection == null) {
							_sqliteConnection = this._csvdp.toInMemTable(_headers);
						} else {
							_sqliteConnection = this._csvdp.toInMemTable(_headers, _sqliteConnection);
						}
					} catch (Exception e) {
						// A header mismatch is recognised only by this text in the exception
						// message.
						if (StringUtils.contains(e.getMessage(), "Signature-Not-Matching")) {
							if (_ignoreMismatchFiles) {
								this._t.warn(my_name, "Headers are not matching with signature for'"+file+"' ! Continuing with next file as 'ignoreMismatchFiles' is TRUE");
								this._t.warn(my_name, e);
								// Skips closing the pipe and the completion log for this file and
								// moves to the next one.
								continue;
							} else {
								this._t.error(my_name,"Headers are not matching with Signature for '"+file+"' !");
								this._t.error(my_name,"Expected Headers : "+StringUtils.join(_headers, ','));
								this._t.error(my_name,"Actual Headers : "+StringUtils.join(_csvdp.getHeaders(), ','));
								throw e;
							}
						}
						// Any other load failure is rethrown to the outer catch.
						throw e;
					}
					this._t.info(my_name, "FETCH COMPLETED FOR  - " + file);
					this._csvdp.close();
				}
				// Every file was skipped for mismatched headers: end as for an empty list.
				if (_sqliteConnection == null) {
					this.PrematureExitWithoutErrors();
					this._t.error(my_name, "No file matched the header signature.");
					bc.stepPrematureExitWithNoError(this._instanceId, this._stepJson);
					return;
				}
				this._t.info(my_name, "Fetched CSV data to in-memory database...", this._instanceId);
				// Output is published before the transaction is set and the exit breadcrumb is
				// written.
				this.SetOutput();
				this._t.info(my_name, "Setting the step output in queue state...", this._instanceId);
				this.setTransaction();
				this._t.info(my_name, "Setting transaction in queue state...", this._instanceId);
				bc.stepExit(this._instanceId, this._stepJson);
			} else {
				this.PrematureExitWithoutErrors();
				this._t.error(my_name, "No file found for given file mask or directory.");
				bc.stepPrematureExitWithNoError(this._instanceId, this._stepJson);
			}
		} catch (Exception e) {
			// Every failure ends here and is not rethrown, so Execute returns normally and reports
			// the error only through the step output and breadcrumbs.
			this.PrematureExitWithErrors();
			this._t.error(my_name, e);
			bc.stepPrematureExitWithError(this._instanceId, this._stepJson, e);
		} finally {
			if (_sqlitePipe != null) {
				_sqlitePipe.closeAllButConnection();
			}
		}
	}

	/**
	 * The name is matched case-insensitively, so "excel" selects EXCEL; initialize always leaves
	 * _fileFormat non-empty, and DEFAULT means RFC4180 plus ignoring empty lines.
	 */
	private void setCSVFormat() {
		switch (_fileFormat.toUpperCase()) {
		case ("EXCEL"):
			this._csvdp.setCsvFormatToEXCEL();
			break;
		case ("MYSQL"):
			this._csvdp.setCsvFormatToMYSQL();
			break;
		case ("TDF"):
			this._csvdp.setCsvFormatToTDF();
			break;
		case ("RFC4180"):
			this._csvdp.setCsvFormatToRFC4180();
			break;
		case ("DEFAULT"):
			this._csvdp.setCsvFormatToRFC4180().withIgnoreEmptyLines(true);
			break;
		default:
			throw new IllegalArgumentException(this._fileFormat + " is an unrecognized csv format!");
		}
	}

	/**
	 * Exposes the SQLite connection under the key "InMemTable", marks success and lets the next
	 * step proceed, then locks the output before the base class writes it.
	 */
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		InMemTableOutput imto = new InMemTableOutput("CSV", null, this._sqliteConnection, null);
		this._output.setOutput("InMemTable", imto).setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit();
		this._output.lock();
		super.SetOutput();
	}

	/**
	 * Calls the base SetOutput directly, bypassing this class's override, so no in-memory table is
	 * published and success is not marked.
	 */
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithErrors";
		super.PrematureExitWithErrors();
		super.SetOutput();
		this.setTransaction();
		_t.error(my_name, "Exiting prematurely with errors...", this._instanceId);
	}

	/**
	 * Like the error path, it bypasses this class's SetOutput, so a run with no usable file
	 * publishes no table.
	 */
	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithoutErrors";
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		this.setTransaction();
		_t.error(my_name, "Exiting prematurely without errors...", this._instanceId);
	}

	/**
	 * Logs the parsed settings at debug level, after initialize has filled them.
	 */
	private void TraceParameters(String methodName) {
		_t.debug(methodName, ".....................................................................", this._instanceId);
		_t.debug(methodName, "specific-wf-id=" + _qState.GetQueueJson().getGroupId(), this._instanceId);
		_t.debug(methodName, "specific-q-id=" + _qState.GetQueueJson().getJobId(), this._instanceId);
		_t.debug(methodName, "specific-step-id=" + _stepJson.getSpecificStepId(), this._instanceId);
		_t.debug(methodName, "sourceFilePath=" + _sourceFilePath, this._instanceId);
		_t.debug(methodName, "archivePath=" + _archivePath, this._instanceId);
		_t.debug(methodName, "archiveOnSuccess=" + _archiveOnSuccess, this._instanceId);
		_t.debug(methodName, "fileMask=" + _filesFilterMask, this._instanceId);
		_t.debug(methodName, "csvFormat=" + _fileFormat, this._instanceId);
		_t.debug(methodName, "ignoreEmptyLines=" + _ignoreEmptyLines, this._instanceId);
		_t.debug(methodName, "ignoreMismatchedFiles=" + _ignoreMismatchFiles, this._instanceId);
		_t.debug(methodName, "limitFiles=" + _limitFiles, this._instanceId);
		_t.debug(methodName, "latestFirst=" + _latestFirst, this._instanceId);
		_t.debug(methodName, ".....................................................................");
	}

	/**
	 * Reads source, archivePath and archiveOnSuccess; both paths must be non-empty text and are
	 * then expanded with the queue's additional info and the common function and operator maps.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");
			JsonNode sf = ci.path("source");
			Snippets.ThrowIfNotTextualValueNode(sf, "source was not found or it did not contain a textual value!");
			_sourceFilePath = sf.asText();
			Snippets.ThrowIfNullOrEmptyString(_sourceFilePath, "source is a REQUIRED field!");
			// Emptiness is checked on the raw text, before expansion; the expanded path is not
			// checked again.
			_sourceFilePath = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
					.setUnrealizedString(_sourceFilePath).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();

			JsonNode af = ci.path("archivePath");
			Snippets.ThrowIfNotTextualValueNode(af, "archivePath was not found or it did not contain a textual value!");
			_archivePath = af.asText();
			Snippets.ThrowIfNullOrEmptyString(_archivePath, "archivePath is a REQUIRED field!");
			_archivePath = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
					.setUnrealizedString(_archivePath).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
			JsonNode archiveOnSuccess = ci.path("archiveOnSuccess");
			Snippets.ThrowIfNotBooleanValueNode(archiveOnSuccess,
					"archiveOnSuccess was found and it did not contain a boolean value!");
			_archiveOnSuccess = archiveOnSuccess.asBoolean();
		}
	}

	/**
	 * Reads the required fileMask and the optional settings object into the step's fields.
	 */
	private class QueryInfoJsonParser implements IQueryInfoJson {
		@Override
		public void ParseJson() throws Exception {
			String my_name = "ParseJson";
			JsonNode qi = _stepJson.GetQueryInfoAsObject();
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");
			JsonNode fm = qi.path("fileMask");
			Snippets.ThrowIfNotTextualValueNode(fm, "fileMask was not found or it did not contain a textual value!");
			_filesFilterMask = fm.asText();
			Snippets.ThrowIfNullOrEmptyString(_filesFilterMask, "fileMask is a REQUIRED field!");
			// Expands the same text that was just checked for emptiness.
			_filesFilterMask = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
					.setUnrealizedString(fm.asText()).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize().getRealizedString();
			JsonNode ops = qi.path("settings");

			// With no settings object, the defaults below apply. With a settings object, keys it
			// leaves out keep the field values, so ignoreEmptyLines stays false, and csvFormat
			// is required.
			if (!ops.isMissingNode()) {
				JsonNode csvFormat = ops.path("csvFormat");
				if (!csvFormat.isMissingNode()) {
					_fileFormat = csvFormat.asText();
					Snippets.ThrowIfNullOrEmptyString(_fileFormat, "csvFormat can not be empty!");
				}
				// For example, settings of {"limitFiles":3} with no csvFormat throw here, because
				// _fileFormat is still unset.
				Snippets.ThrowIfNullOrEmptyString(_fileFormat, "csvFormat is a REQUIRED field when settings are given!");

				JsonNode ignoreEmptyLines = ops.path("ignoreEmptyLines");
				if (!ignoreEmptyLines.isMissingNode()) {
					Snippets.ThrowIfNotBooleanValueNode(ignoreEmptyLines,
							"ignoreEmptyLines was found and it did not contain a boolean value!");
					_ignoreEmptyLines = ignoreEmptyLines.asBoolean();
				}
				JsonNode ignoreMismatchFiles = ops.path("ignoreMismatchedFiles");
				if (!ignoreMismatchFiles.isMissingNode()) {
					Snippets.ThrowIfNotBooleanValueNode(ignoreMismatchFiles,
							"ignoreMismatchedFiles was found and it did not contain a boolean value!");
					_ignoreMismatchFiles = ignoreMismatchFiles.asBoolean();
				}
				JsonNode limitFiles = ops.path("limitFiles");
				if (!limitFiles.isMissingNode()) {
					Snippets.ThrowIfNotNumericValueNode(limitFiles,
							"limitFiles was found and it did not contain a Numeric value!");
					// asInt truncates a fractional value, so 2.7 gives 2.
					_limitFiles = limitFiles.asInt();
				}

				JsonNode latestFirst = ops.path("latestFirst");
				if (!latestFirst.isMissingNode()) {
					Snippets.ThrowIfNotBooleanValueNode(latestFirst,
							"latestFirst was found and it did not contain a boolean value!");
					_latestFirst = latestFirst.asBoolean();
				}
				JsonNode headers = ops.path("headers");
				if (!headers.isMissingNode()) {
					Snippets.ThrowIfNotArrayNode(headers, "'headers' has to be an array of objects!");
					_headers = new ArrayList<String>();
					Iterator<JsonNode> headerElements = headers.elements();
					while (headerElements.hasNext()) {
						// textValue gives null for a non-text element, so a number in the array
						// adds a null header.
						_headers.add(headerElements.next().textValue());
					}
					// An empty array counts as no headers, so the first file's headers are used
					// instead.
					if (_headers.size() <= 0) {
						_headers = null;
					}
				}
			} else {
				// default settings
				_fileFormat = "DEFAULT";
				_ignoreEmptyLines = true;
				_ignoreMismatchFiles = false;
				_limitFiles = 1;
				_latestFirst = false;
				_headers = null;
				_t.debug(my_name, "Did not find 'Optional Settings'! Step will be using default settings.");
			}
		}
	}

	/**
	 * When archiveOnSuccess is set, moves every file in the list to the archive path, including
	 * any skipped for mismatched headers; the first move that fails is logged and rethrown, and
	 * files already moved stay where they are.
	 */
	@Override
	public void commit() throws Exception {
		String my_name = "archive After Fetch";
		if (_archiveOnSuccess) {

			for (File file : _validFileList) {
				try {
					FileUtilities.moveFileToDirectory(file.getAbsolutePath(), _archivePath, true);
				} catch (Exception e) {
					this._t.error(my_name, e, this._instanceId);
					throw e;
				}
			}
		}

	}

	@Override
	public void abort() throws Exception {
		// nothing to do
	}

	@Override
	public void rollback() {
		throw new NotImplementedException();

	}

	/**
	 * Always false for this step.
	 */
	@Override
	public boolean isTransactional() {
		return false;
	}

	@Override
	protected void setTransaction() {

	}
}
