/*
 * Abstract base for steps that branch on a condition. The constructor binds an Expression to the
 * queue state under "queueState" using the nprep default function and operator maps. _condition,
 * the evaluation flags and the steps returned by getBranchSteps are left to subclasses.
 */
package tenx.nprep.core.steps;

import java.util.HashMap;
import java.util.List;

import tenx.common.BaseRuntimeState;
import tenx.common.expressions.Expression;
import tenx.nprep.core.expressions.XpnNprepMaps;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public abstract class BaseConditionStep extends BaseStep {
	protected Expression _expression;
	protected String _condition;
	
	protected boolean _conditionSatisfied;
	protected boolean _conditionEvaluated;

	public BaseConditionStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);

		HashMap<String, BaseRuntimeState> states = new HashMap<String, BaseRuntimeState>();
		states.put("queueState", _qState);

		_expression = new Expression(
				states, 
				XpnNprepMaps.NPREP_DEFAULT_XFN_MAP,
				XpnNprepMaps.NPREP_DEFAULT_XOP_MAP, 
				_appName);
		// Starts false, so a condition that was never evaluated reads as unsatisfied.
		_conditionSatisfied = false;
	}

	
	public abstract List<BaseStep> getBranchSteps() throws Exception;
	protected interface IConditionInfoJson {
		void ParseJson() throws Exception;
	}
}
