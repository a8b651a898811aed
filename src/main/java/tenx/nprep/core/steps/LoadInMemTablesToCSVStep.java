/*
 * Copies in-memory SQLite tables made by earlier steps into CSV files. connectionInfo is an array
 * of from/to items, and each becomes a ConnectionItem holding a source step id, a table name, a
 * destination path realized against the queue's additional info, and an append flag. Execute looks
 * up each source step's InMemTable output, runs SELECT * on its connection and writes every result
 * set to the CSV, using a header taken from the result metadata. SetOutput publishes all
 * destination paths as CSVFiles.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.CsvDataPipe;
import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class LoadInMemTablesToCSVStep extends BaseStep
{
	private final String _className = "LoadInMemTablesToCSVStep";
	/**
	 * Filled by the parser in array order; Execute and SetOutput both iterate it in that order.
	 */
	private ArrayList<ConnectionItem> _connectionItems = new ArrayList<ConnectionItem>();

	public LoadInMemTablesToCSVStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception
	{
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, _className, _taskId);
	}
	
	@Override
	protected void initialize() throws Exception
	{
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
	}
	
	@Override
	public void Execute() throws Exception
	{
		final String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(_className, _appName);
		try
		{
			initialize();
			bc.stepEnter(_instanceId, _stepJson);

			for (ConnectionItem conItem : _connectionItems)
			{
				//GET SOURCE CONNECTION...
				StepOutput stepOut = _qState.GetStepOutputs().get(conItem._sourceSpecificStepId);
				// An unknown step id gives a null stepOut here, and the resulting exception ends
				// the step through the handler below.
				InMemTableOutput memOut = (InMemTableOutput) stepOut.GetOutput("InMemTable");
				Connection source = memOut.tryGetConnection(); 
				if (source != null)
				{
					//READ FROM THE SOURCE CONNECTION...
					SqliteDataPipe sdp = new SqliteDataPipe(_appName);
					// isRS is true only when the first result of the query is a result set;
					// otherwise the write loop is skipped.
					boolean isRS = sdp.newConnection().
							setConnection(source).newQuery().
							setSql("SELECT * FROM " + conItem._sourceTable).execute();
					ResultSet sourceData = sdp.getResultSet();
					
					//WRITE TO DESTINATION CONNECTION...
					CsvDataPipe destination = new CsvDataPipe(_appName);
					// The file is opened in append or overwrite mode per item, in Excel CSV
					// format, with column names taken from the query metadata.
					destination.newOrExistingFile(conItem._destinationFilePath).
						inWriteMode(conItem._append).setCsvFormatToEXCEL().
						withHeader(sourceData.getMetaData()).open();
					// Writes each result set in turn and closes it before asking the pipe for the
					// next one.
					while (isRS)
					{
						destination.writeRecords(sourceData);
						sourceData.close();
						isRS = sdp.getMoreResults();
					}
					destination.close();
					
					//CLEAR EVERYTHING BUT THE IN-MEM TABLE SOURCE...
					sdp.closeAllButConnection();
				}
				else
				{
					// A null connection is logged as a warning and skipped; the item's path is
					// still reported by SetOutput.
					_t.warn(my_name, "Found NULL in-memory connection object for specific-step-id=" + conItem._sourceSpecificStepId + ". Assuming 0 rows were fetched by that step!");
				}
			}
			
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);
		} catch (Exception e)
		{
			_t.error("Execute", e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}

	/**
	 * Adds the base output write and setTransaction after marking the errors.
	 */
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
	{
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();
	}
	
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException 
	{
		final String my_name = "SetOutput";
		ArrayList<String> outputFiles = new ArrayList<String>();
		for(ConnectionItem conItems : _connectionItems)
		{
			outputFiles.add(conItems._destinationFilePath);
		}
		// Lists every configured destination path, including any for items skipped because their
		// source connection was null.
		_output.setOutput("CSVFiles", outputFiles.toArray(new String[0]));
		_output.setIHadNoErrors().
			setNextStepCanProceed().
			setWriteMyLksBeforeExit().lock();

		super.SetOutput();
		setTransaction();
		
		_t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
	}

	@Override
	public void setTransaction()
	{
		//do nothing here... we are not moving/deleting/renaming any files...
	}

	@Override
	public void commit() throws Exception
	{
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
		return true;
	}
	
	/**
	 * Requires an array; each element must contain a from node and a to node, and a missing one
	 * throws.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Snippets.ThrowIfNotArrayNode(ci, " has to be an array of objects!");
			Iterator<JsonNode> cItems = ci.elements();
			while (cItems.hasNext())
			{
				JsonNode cItem = cItems.next();
				//adding the connectionItem:
				JsonNode from = cItem.path("from");
				Snippets.ThrowIfMissingNode(from, "from is missing!");
				JsonNode to = cItem.path("to");
				Snippets.ThrowIfMissingNode(to, "to is missing!");
				_connectionItems.add(new ConnectionItem(from, to));
			}
		}
	}
	
	private class ConnectionItem {
		public String _sourceSpecificStepId;
		public String _sourceTable;
		public String _destinationFilePath;
		public boolean _append;
		
		public ConnectionItem(JsonNode fromInfo, JsonNode toInfo) throws Exception {
			JsonNode sssi = fromInfo.path("sourceSpecific-step-id");
			Snippets.ThrowIfNotTextualValueNode(sssi, "sourceSpecific-step-id was not found or was not textual!");
			_sourceSpecificStepId = sssi.asText();
			Snippets.ThrowIfNullOrEmptyString(_sourceSpecificStepId, "_sourceSpecificStepId can not be empty!");
			
			JsonNode st = fromInfo.path("sourceTable");
			Snippets.ThrowIfNotTextualValueNode(st, "sourceTable was not found or was not textual!");
			_sourceTable = st.asText();
			Snippets.ThrowIfNullOrEmptyString(_sourceTable, "_sourceTable can not be empty!");
			
			JsonNode dt = toInfo.path("destinationFilePath");
			Snippets.ThrowIfNotTextualValueNode(dt, "destinationFilePath was not found or was not textual!");
			_destinationFilePath = dt.asText();
			Snippets.ThrowIfNullOrEmptyString(_destinationFilePath, "_destinationFilePath can not be empty!");
			// Expressions in the path are realized with the queue's additional info and the common
			// function and operator maps.
			_destinationFilePath = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo()).
																setUnrealizedString(_destinationFilePath).
																setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP).
																setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).
																realize().getRealizedString();

			
			// append is required and must be a boolean.
			JsonNode appendNode = toInfo.path("append");
			Snippets.ThrowIfNotBooleanValueNode(appendNode, "append was not found or was not a boolean value!");
			_append = appendNode.asBoolean();
		}
	}
}
