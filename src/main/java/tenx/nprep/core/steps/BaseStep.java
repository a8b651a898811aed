/*
 * Shared base for queue steps. The constructor checks its arguments, then captures the queue's
 * transacted flag and instance id, a fresh StepOutput, a string realizer and a tracer tagged with
 * the current thread's id. Subclasses fill and lock _output, and SetOutput publishes it into the
 * queue state's step-output map under the specific step id, where other steps look it up.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public abstract class BaseStep implements ITransactional {
	protected boolean _isQueueTransacted;
	protected StepJson _stepJson;
	protected BasicQueueState _qState;
	protected StepOutput _output;
	protected StringRealizer _realizeString;
	protected String _appName;
	protected Tracer _t;
	protected String _taskId;
	protected String _instanceId;
	
	public BaseStep(StepJson stepJson, BasicQueueState qState, String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		Snippets.ThrowIfNull(stepJson, "stepJson cannot be null!");
		_stepJson = stepJson;
		Snippets.ThrowIfNull(qState, "qState cannot be a null object!");
		_qState = qState;
		// Read once here, so a later change to the queue's transacted flag is not seen through
		// this field.
		_isQueueTransacted = _qState.IsQueueTransacted();
		_output = new StepOutput();
		_instanceId = _qState.GetQueueInstanceId();
		_realizeString = new StringRealizer(_appName);
		// Id of the thread that constructed the step; it tags trace lines.
		_taskId = String.valueOf(Thread.currentThread().getId());
		_t = new Tracer(_appName, getClass().getSimpleName(), _taskId);
	}
	
	 protected abstract void initialize() throws Exception;
	 
	 public abstract void Execute() throws Exception;
	   
	 protected void SetOutput() throws IllegalArgumentException, ParseException {
		 HashMap<String, StepOutput> stepOutputs = _qState.GetStepOutputs();
		 // A put into the map, so a second call for the same step id replaces the earlier output.
		 stepOutputs.put(_stepJson.getSpecificStepId(), this._output);
	 }
	 	
	 public StepOutput GetOutput() {
		 return _output;
	 }
	 
	 /**
	  * Only marks and locks _output; the caller must still call SetOutput to make it visible in
	  * the queue state.
	  */
	 protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
	 		String my_name = "PrematureExitWithErrors";

	 		_output
	 			.setIHadErrors()
	 			.setNextStepCannotProceed()
	 			.setDoNotWriteMyLksBeforeExit()
	 			.lock();	

	 		_t.error(my_name, "Marking the step output as FAILED because this step has ERRORS! s-step-id=" + _stepJson.getSpecificStepId());
	 }
	 
	 protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
	 		String my_name = "PrematureExitWithoutErrors";

	 		_output
	 			.setIHadNoErrors()
	 			.setNextStepCannotProceed()
	 			.setDoNotWriteMyLksBeforeExit()
	 			.lock();	

	 		_t.error(my_name, "Marking the step output as FAILED even though this step had NO ERRORS! s-step-id=" + _stepJson.getSpecificStepId());
	 }
	 
	 protected abstract void setTransaction();
	 
	 /**
	  * For example, specific step id "s1" gives "local/s1".
	  */
	 protected String GetLksLocalPath() {
			return "local/" + _stepJson.getSpecificStepId();
	 }
	 
	 public String getStepId() {
			return _stepJson.getSpecificStepId();
	 }
	 
	 /**
	  * Contracts for the nested parser classes that steps define to read their part of the step
	  * JSON.
	  */
	 protected interface IDependencyInfoJson {
		 void ParseJson() throws IllegalArgumentException, IllegalStateException, JsonProcessingException, IOException, Exception;
	 }
	 
	 protected interface IQueryInfoJson {
		 void ParseJson() throws Exception;
	 }
	 
	 protected interface IConnectionInfoJson {
		 void ParseJson()  throws Exception;
	 }
	 
	 protected interface IActionsJson {
		 void ParseJson() throws Exception;
	 }
	 
}
