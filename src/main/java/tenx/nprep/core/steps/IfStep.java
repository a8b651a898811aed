/*
 * Evaluates a text condition from the step's conditionInfo and, on request, builds the steps of
 * the matching onTrue or onFalse branch. Execute parses the condition, evaluates it with
 * _expression, and casts the result to Boolean into _conditionSatisfied. In its finally block
 * Execute sets _conditionEvaluated, which getBranchSteps requires before it will run.
 * getBranchSteps then turns each node of the chosen array into a step through StepFactory, stamped
 * with this step's ids and queue data.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.json.BaseJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class IfStep extends BaseConditionStep {
	private static final String _className;

	static {
		_className = "IfStep";
	}

	public IfStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);

		_t = new Tracer(_appName, _className);
	}

	/*
	 * reads the step info required for step execution from json
	 */
	@Override
	protected void initialize() throws Exception {
		// Only the condition text is read here; onTrue and onFalse are not checked until
		// getBranchSteps.
		ConditionInfoParser jsonParser = new ConditionInfoParser();
		jsonParser.ParseJson();
	}

	/**
	 * A null node yields an empty list and a non-array node throws. Each element is changed in
	 * place, then re-serialized into a new StepJson, so every child step shares this step's queue
	 * state and instance id.
	 */
	private List<BaseStep> getSteps(JsonNode functionNode) throws Exception {
		List<BaseStep> steps = new ArrayList<BaseStep>();

		if (functionNode == null)
			return steps;

		Snippets.ThrowIfNotArrayNode(functionNode, "Function node should be an array node!!");
		ArrayNode arr = (ArrayNode) functionNode;

		Iterator<JsonNode> iterator = arr.iterator();
		while (iterator.hasNext()) {
			JsonNode stepNode = iterator.next();

			// we need to add missing nodes and overwrite some existing nodes
			BaseJson.addKeyValue(stepNode, "instance-id", _instanceId);
			BaseJson.addKeyValue(stepNode, "group-id", _stepJson.getGroupId());
			BaseJson.addKeyValue(stepNode, "job-id", _stepJson.getJobId());
			BaseJson.addKeyValue(stepNode, "job-name", _stepJson.getJobName());
			BaseJson.addKeyValue(stepNode, "group-name", _stepJson.getGroupName());
			BaseJson.addKeyValue(stepNode, "client", _qState.GetQueueJson().getClient());
			BaseJson.addKeyValue(stepNode, "project", _qState.GetQueueJson().getProject());

			StepJson sj = new StepJson(stepNode.toString(), this._appName);
			// Steps are only created here, not executed, and are returned in array order.
			BaseStep step = StepFactory.GetStep(sj, this._qState, _appName);

			steps.add(step);
		}
		return steps;
	}

	/**
	 * Adds no output payload; only the success flags are set before the base SetOutput runs.
	 */
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {

		// we are on auto-pilot, output is what is was.
		_output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit();
		super.SetOutput();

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
	public List<BaseStep> getBranchSteps() throws Exception {
		// Because Execute sets _conditionEvaluated in a finally block, a failed evaluation still
		// passes this check, and the branch then follows whatever _conditionSatisfied already
		// held.
		if (!_conditionEvaluated) {
			throw new IllegalStateException("Condition is not evaluated!!");
		}

		JsonNode function = null;
		JsonNode conditionInfoNode = _stepJson.getConditionInfoAsObject();

		// path never returns null, so a missing branch key is caught here by ThrowIfMissingNode
		// rather than by the null check in getSteps.
		if (_conditionSatisfied) {
			function = conditionInfoNode.path("onTrue");
			Snippets.ThrowIfMissingNode(function, "onTrue node is missing in step json!!");
		} else {
			function = conditionInfoNode.path("onFalse");
			Snippets.ThrowIfMissingNode(function, "onFalse node is missing in step json!!");
		}

		return getSteps(function);
	}

	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(_className, _appName);
		try {
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			
			// A non-Boolean result throws ClassCastException, which the catch below handles like
			// any other evaluation failure.
			_conditionSatisfied = (Boolean) _expression.evaluate(_condition).getValue();

			SetOutput();
			_t.info(my_name, "Setting the step output in queue state...", this._instanceId);
			setTransaction();
			_t.info(my_name, "Setting transaction in queue state...", this._instanceId);
			bc.stepExit(_instanceId, _stepJson);

		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		} finally {
			// Runs even when initialize or the evaluation throws.
			_conditionEvaluated = true;
		}

	}

	@Override
	protected void setTransaction() {

	}

	@Override
	public boolean isTransactional() {
		return false;
	}

	/*
	 * if step json is like this:
	 * 
	 * "conditionInfo": { "condition": "5+5" "onTrue": [ {........}, {...............}
	 * ], "onFalse": [ {.................} , {.................}, {.............} ]
	 * 
	 * }
	 * 
	 */
	private class ConditionInfoParser implements BaseConditionStep.IConditionInfoJson {

		/**
		 * Requires condition to be a text node; conditionInfo itself is not checked to be an
		 * object here.
		 */
		@Override
		public void ParseJson() throws Exception {
			JsonNode conditionInfoNode = _stepJson.getConditionInfoAsObject();
			JsonNode conditionNode = conditionInfoNode.path("condition");
			Snippets.ThrowIfNotTextualValueNode(conditionNode, "condition was not found or it did not contain textual value!");
			_condition = conditionNode.asText();

		}

	}

}
