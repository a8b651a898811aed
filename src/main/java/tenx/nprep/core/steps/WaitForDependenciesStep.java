/*
 * Waits until a set of conditions from dependencyInfo is satisfied, evaluating them up to a
 * configured number of tries with a sleep between tries. Execute first calls initialize, which
 * loads the conditions and retry settings, and then builds and evaluates a Conditions object
 * against the queue's gate on each try. A satisfied try marks the output successful and exits. If
 * the last try is still unsatisfied, the step is marked as a premature exit with errors.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.conditions.Conditions;
import tenx.nprep.core.json.ConditionsJson;
import tenx.nprep.core.json.DependencyInfoJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

	public class WaitForDependenciesStep extends BaseStep
	{
		private static final String CLASS_NAME = "WaitForDependenciesStep";

		private ConditionsJson _conditionsJson;
		/**
		 * Defaults that DependencyInfoJsonParser always overwrites during initialize.
		 */
		private int _numberOfTries = 1;
		private int _retryFrequencyInSeconds = 300;
	
	// Constructor.
	public WaitForDependenciesStep(final StepJson stepJson, final BasicQueueState qState, final String appName) throws IllegalArgumentException, IllegalStateException, JsonProcessingException, IOException
	{
	    super(stepJson, qState, appName);
	    _t = new Tracer(_appName, CLASS_NAME, _taskId);
	}
	
	@Override
	protected void initialize() throws Exception
	{
	
	    // Get 'dependencyInfo' parsed.
	    IDependencyInfoJson dijp    = new DependencyInfoJsonParser();
	    dijp.ParseJson();
	}
	
	@Override
	public void Execute() throws Exception
	{
		String my_name = "Execute";
		
		// 1st order of business, parse the json.
		initialize();
		
	    Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
	    bc.stepEnter(_instanceId, _stepJson);
	    
	    
	    for (int i = 0; i < _numberOfTries; i++) {
			// Built anew on each try, with the gate fetched from the queue state each time.
			Conditions conditions = new Conditions(_conditionsJson, _qState.GetLksGate(), _appName);
	
			conditions.Evaluate();

			if(conditions.Satisfied())
			{
				_output.
				setIHadNoErrors().
				setNextStepCanProceed().
				setWriteMyLksBeforeExit()
				.lock();
				super.SetOutput();
				_t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
				bc.stepExit(_instanceId, _stepJson);
				return;
			}
	
			// On the last try (the only one with a single try), an unsatisfied result fails at once without sleeping.
			if (i == _numberOfTries - 1) {
				super.PrematureExitWithErrors();
				super.SetOutput();
				bc.stepPrematureExitWithError(_instanceId, _stepJson);
				return;
			}
	
			_t.info(my_name, "Sleeping for " + _retryFrequencyInSeconds + " seconds...", _instanceId);
			// Seconds are converted to milliseconds, so 300 becomes a 300000 ms sleep.
			Thread.sleep(_retryFrequencyInSeconds * 1000);
        }
	}
	
	private class DependencyInfoJsonParser implements BaseStep.IDependencyInfoJson
	{
	@Override
	public void ParseJson() throws Exception
	{
	    DependencyInfoJson dij = _stepJson.getDependencyInfo();
	
	
	    // Set Conditions, required.
	    _conditionsJson = dij.tryGetConditions();
	    Snippets.ThrowIfNull(_conditionsJson, "Conditions are required for this step, but couldn't find any!");
	
	    // Set Retry properties.
	    // 1st try to get number of tries from Json.
	    Integer gnt = dij.tryGetNumberOfTries();
	    // Retries apply only when the count is above 1. A null, 0, 1 or negative count gives a
	    // single try with no wait. For example, 3 tries with no frequency set gives up to two
	    // 600-second sleeps.
	    if (gnt != null && gnt > 1) {
	        // we'll store the retry hints.
	        _numberOfTries = gnt;
	
	        // 2nd, set the retry frequency.
	        Integer rfis = dij.tryGetRetryFrequencyInSeconds();
	        if (rfis != null && rfis > 0) {
	            _retryFrequencyInSeconds = rfis;
	        }
	        else
	            _retryFrequencyInSeconds = 600;
	    }
	    else {
	        _numberOfTries = 1;
	        _retryFrequencyInSeconds = 0;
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
		return false;
	}
	
	@Override
	protected void setTransaction(){
		
	}
	}
