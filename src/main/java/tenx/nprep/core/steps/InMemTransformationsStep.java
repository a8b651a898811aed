/*
 * Runs a list of configured in-memory transformations against a database connection that an
 * earlier step produced, then passes that connection on to the next step. initialize first reads
 * the earlier step's id from the connection info and takes its "InMemTable" connection from the
 * queue state. It then turns each action object into an ActionItem. Execute must call initialize
 * before its loop, because the loop needs both the connection and the filled action list. The loop
 * hands each item to a transformation from TransformInMemFactory, and SetOutput publishes the same
 * connection under "InMemTable" for later steps.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import tenx.common.plumblets.transformations.ITransformInMem;
import tenx.common.plumblets.transformations.TransformInMemFactory;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class InMemTransformationsStep extends BaseStep
{
	private final String 		_className 						= "InMemTransformationsStep";
	private String 				_sourceSpecificStepId;
	/**
	 * Filled by ActionParser during initialize, which appends to this list rather than replacing
	 * it, and read in JSON order by Execute; each item is one transformation run.
	 */
	private List<ActionItem>	_actionItems					=	null;
	/**
	 * Taken from the source step's output rather than opened here; every action, and this step's
	 * own output, use this one connection.
	 */
	private Connection			_sqliteConnection;
	
	//-----------------------------------------------
	public InMemTransformationsStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception
	{
		super(stepJson, qState, appName);
		_t 					=	new Tracer(_appName, _className, _taskId);
		_actionItems 		= 	new ArrayList<ActionItem>();
	}
	//-----------------------------------------------
	@Override protected void initialize() throws Exception 
	{
		//parse connection info JSON
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		// Connection info is parsed first, so a missing source step or a null connection fails the
		// step before any action is read.
		cijp.ParseJson();
		
		//Parse action JSON
		ActionParser acp	= 	new ActionParser();
		acp.ParseJson();
	}
	//-----------------------------------------------
	@Override public void Execute() throws Exception 
	{
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(_className, _appName);
		try
		{
			//Initialize
			initialize();
			
			// Log breadcrumbs about step entrance
			bc.stepEnter(_instanceId, _stepJson);
			
			//start doing work now
			for(ActionItem aItem : _actionItems)
			{
				// Actions run one after another on the shared connection, so a later action sees
				// the tables an earlier one changed; an exception from the factory or from any
				// transform skips the remaining actions and goes to the catch below.
				ITransformInMem xform	=	TransformInMemFactory.tryGetTransformInMemObject(
														aItem._transformationName, _appName);
				xform.newTransform()
					.setConnection(_sqliteConnection)
					.setTableName(aItem._sourceTable)
					.setInputJson(aItem._inputInfo)
					.transform()
					.close();
			}
			
			_t.info(my_name, "Compeleted InMem transformation for source '" + _sourceSpecificStepId + "' for ...", _instanceId);
			
			//set output
			SetOutput();
			
			_t.info(my_name, "Setting the step output in queue state...", _instanceId);
			
			//not transactional, but the transaction is still set
			setTransaction();
			
			_t.info(my_name, "Setting transaction in queue state...", _instanceId);
			
			bc.stepExit(_instanceId, _stepJson);
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown, so Execute returns normally and the
			// failure shows only through PrematureExitWithErrors and the breadcrumb.
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}
	//-----------------------------------------------
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException 
	{
		// Passes on the connection it received, so a following step reads the transformed tables
		// under the same "InMemTable" key that this step read from its source.
		InMemTableOutput imto			=	new InMemTableOutput("Unknown", null, _sqliteConnection, null);
		
		// The flags are set before lock, and lock comes before super.SetOutput, so the output
		// handed to the base class is already final.
		_output.setOutput("InMemTable", imto)
				.setIHadNoErrors()
				.setNextStepCanProceed()
				.setWriteMyLksBeforeExit();
		
		//lock it
		_output.lock();
		//call super
		super.SetOutput();
	}	
	//-----------------------------------------------
	//No transactions in this step
	@Override public void commit() throws Exception{}
	@Override public void abort() throws Exception{}
	@Override public void rollback() {}
	@Override public boolean isTransactional() {return false;}
	@Override protected void setTransaction(){}
	//-----------------------------------------------
	private class ActionItem
	{
		private String 	_sourceTable;
		private String	_transformationName;
		private JsonNode	_inputInfo		=	null;
		public ActionItem(	String sourceTable, 
							String transformationName,
							JsonNode inputInfo)
		{
			_sourceTable		=	sourceTable;
			_transformationName	=	transformationName;
			_inputInfo			=	inputInfo;
		}
	}
	//-----------------------------------------------
	private class ConnectionInfoJsonParser implements IConnectionInfoJson
	{
		@Override
		public void ParseJson() throws Exception {
			//Get connection info and ensure it's an object
			JsonNode ci				=	_stepJson.GetConnectionInfoAsObject();
			
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");
			
			// path returns a missing node instead of null when the key is absent, so the textual
			// check below also catches an absent key.
			JsonNode ssi			=	ci.path("sourceSpecific-step-id");
			
			Snippets.ThrowIfNotTextualValueNode(ssi, "sourceSpecific-step-id was not found or it did not contain a textual value!");
			
			_sourceSpecificStepId 	= 	ssi.asText();
			
			Snippets.ThrowIfNullOrEmptyString(_sourceSpecificStepId, "sourceSpecific-step-id is a REQUIRED field!");
			
			//Get source step's output
			_sqliteConnection	=	((InMemTableOutput)_qState.GetStepOutputs()											
											.get(_sourceSpecificStepId)
											.GetOutput("InMemTable"))
											.tryGetConnection();
			
			// The connection is the one the named step stored under "InMemTable". If the map holds
			// no output for that id, get returns null and the chain throws before this check is
			// reached; an output of another type fails the cast.
			if(_sqliteConnection == null)
			{
				throw new IllegalArgumentException("Found NULL in-memory connection object for specific-step-id=" + _sourceSpecificStepId);
			}
		}
	}
	//-----------------------------------------------
	private class ActionParser implements IActionsJson
	{
		@Override
		public void ParseJson() throws Exception {
			List<JsonNode> actions		=	_stepJson.GetActionsAsObjects();
			
			Snippets.ThrowIfNullOrEmptyCollection(actions, "No action items found !");
			
			for(JsonNode action : actions)
			{
				// Each action needs a non-empty textual sourceTable and transformation and an
				// object inputJson; the first bad action throws and ends initialize, and any
				// actions before it stay in the list.
				JsonNode st			=	action.path("sourceTable");
				
				Snippets.ThrowIfNotTextualValueNode(st, "sourceTable was not found or it did not contain a textual value!");
				
				String sourceTable 	= 	st.asText();
				
				Snippets.ThrowIfNullOrEmptyString(sourceTable, "sourceTableis a REQUIRED field!");
				
				JsonNode tn			=	action.path("transformation");
				
				Snippets.ThrowIfNotTextualValueNode(tn, "transformation was not found or it did not contain a textual value!");
				
				String transfomationName	=	tn.asText();
				
				Snippets.ThrowIfNullOrEmptyString(transfomationName, "transformationis a REQUIRED field!");
				
				JsonNode in				=	action.path("inputJson");
				
				Snippets.ThrowIfNotObject(in, "inputJsonis not an Object node!");
				
				_actionItems.add(new ActionItem(sourceTable, transfomationName, in));
			}
		}
	}
	//-----------------------------------------------
}
