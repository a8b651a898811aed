package tenx.nprep.core.queues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tenx.common.ObjectToken;
import tenx.common.job.IJob;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.LksLookupJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.steps.BaseConditionStep;
import tenx.nprep.core.steps.BaseStep;
import tenx.nprep.core.steps.StepFactory;
import tenx.nprep.core.steps.StepOutput;

/**
 * Runs a queue's steps in order while holding the Lks lock, then commits or aborts them and writes
 * the Lks.
 */
public class BasicQueue extends BaseQueue implements IJob {

	private BasicQueueState _queueState;
	private NSteps _steps;
	private Tracer _t;
	private ObjectToken _token = new ObjectToken();

	public BasicQueue(String queueJson, String appName) throws Exception {
		super(queueJson, appName);
		String my_name = "BasicQueue_constructor";
		_t = new Tracer(_appName, "BasicQueue", String.valueOf(Thread.currentThread().getId()));
		_queueState = new BasicQueueState(_queue, _appName, _token);
		_t.info(my_name, "Entered queue with qid=" + _queueState.GetQueueJson().getJobId() + "!", _instanceId);
	}

	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		_bc.queueEnter(_instanceId, _queue);
		// This return comes before Enter and the try block, so no lock is taken and release() is
		// not called; only the gate made by the queue state is closed.
		if (!super.isIdempotent()) {
			System.out.println("Idempotent exit");
			_queueState.dispose();
			return;
		}

		String qId=_queueState.GetQueueJson().getJobId();
		try {
			// Enter takes the lock and loads the Lks. GetCurrentLks is null until it runs. The start
			// timestamp is written right away, so it is stored even if every step fails. Both run
			// inside the try, so a failing Lks read or write takes the abort path and the lock is
			// released.
			_queueState.Enter();
			LksDataJson ldj = _queueState.GetCurrentLks();
			ldj.SetLastStartTimestamp();
			ldj.SetQueueName(_queueState.GetQueueJson().getJobName());
			_queueState.GetLksGate().write(_queueState.GetCurrentLks());
			_t.info(my_name, "Finished setting 'lastStartTimestamp' for specific-q-id=" + qId + " in Lks!", _instanceId);
			boolean failed = false;
			boolean exitWithNoErrors = false;
			// Read inside the try so that a step JSON that fails validation takes the abort path
			// and the lock is released.
			ArrayList<StepJson> stepJsons = (ArrayList<StepJson>) _queueState.GetQueueJson().GetSteps();
			// Built inside the try so a StepFactory failure takes the abort path. Abort copes with
			// _steps still being null.
			_steps = new NSteps(stepJsons);
			// The iterator reads the list size on every pass. Branch steps appended below
			// therefore run in this same loop, after every step already queued.
			for (BaseStep step : _steps) {
				// Must be the token shared with BasicQueueState; any other token throws.
				_queueState.setCurrentStepId(step.getStepId(), _token);
				step.Execute();
				StepOutput curStepOutput = step.GetOutput();
				if (curStepOutput.NextStepCanProceed()) {
					_t.info(my_name, "Successfully executed qid=" + qId + ":stepid:" + step.getStepId() + "!", _instanceId);
					if (step instanceof BaseConditionStep) {
						List<BaseStep> branchSteps = ((BaseConditionStep) step).getBranchSteps();
						if (branchSteps != null && !branchSteps.isEmpty())
							_steps.addSteps(branchSteps);
					}
				} else {
					// Every step is aborted. If the step asked for an error-free exit that keeps
					// its Lks, commit is skipped but the queue is still marked processed and the
					// Lks written. Otherwise neither happens.
					this.Abort();
					if (curStepOutput.HadNoErrors() && curStepOutput.WriteMyLksBeforeExit()) {
						_bc.queuePrematureExitNoErrors(_instanceId, _queue);
						exitWithNoErrors = true;
					} else {
						_bc.queuePrematureExitErrors(_instanceId, _queue);
						failed = true;
					}
					break;
				}
			}
			if (!failed) {
				if (!exitWithNoErrors) {
					this.Commit();
					_bc.queueExit(_instanceId, _queue);
					_t.info(my_name, "Successfully committed for qid=" + qId + "!", _instanceId);
				}
				_idpCheck.markAsProcessed(_queue);
				UpdateLks();
				_t.info(my_name, "Successfully updated Lks for qid=" + qId + "!", _instanceId);
			}

		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			_bc.queuePrematureExitErrors(_instanceId, _queue, e);
			_t.info(my_name, "Aborting queue with qid=" + qId + "...", _instanceId);
			this.Abort();
		} catch (Error e) {
			_t.error(my_name, "Caught an error");
			_t.error(my_name, "Error Message: " + e.getMessage());
			_t.error(my_name, e.toString());
			_bc.queuePrematureExitErrors(_instanceId, _queue, e);
			_t.info(my_name, "Aborting queue with qid=" + qId + "...", _instanceId);
			this.Abort();
		} finally {
			// Runs on every path from Enter on: it unlocks the gate and then closes it.
			release();
			_t.info(my_name, "Exited queue with qid=" + qId + "!", _instanceId);
		}
	}

	/**
	 * A failing step abort is logged and the remaining steps are still aborted.
	 */
	private void Abort() {
		String my_name = "Abort";
		TraceStepResponses(my_name);
		// steps may not have been built if step creation failed
		if (_steps == null)
			return;
		for (BaseStep step : _steps) {
			try {
				step.abort();
			} catch (Exception e) {
				_t.error(my_name, e);
			}
		}
	}

	/**
	 * An exception from one step's commit is logged and rethrown, so the later steps are not
	 * committed and the queue takes the abort path.
	 */
	private void Commit() throws Exception {
		String my_name = "Commit";
		try {
			TraceStepResponses(my_name);
			for (BaseStep step : _steps)
				step.commit();
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	private void UpdateLks() throws Exception {
		String my_name = "UpdateLks";
		_queueState.GetCurrentLks().SetLastFinishTimestamp();
		HashMap<String, Object> consolidatedLks = _queueState.GetConsolidatedLks();
		Set<String> lksKeyPaths = consolidatedLks.keySet();
		for (String lksKeyPath : lksKeyPaths) {
			String[] pathSegments = LksLookupJson.SplitLksKeyPath(lksKeyPath);
			// Each consolidated key path must split into at least three segments. Only the first
			// three are used.
			_queueState.GetCurrentLks().PutValue(pathSegments[0], pathSegments[1], pathSegments[2],
					consolidatedLks.get(lksKeyPath));
		}
		_queueState.GetLksGate().write(_queueState.GetCurrentLks());
		_t.info(my_name, "" + _queueState.GetCurrentLks().asString(), _instanceId);
	}

	private void TraceStepResponses(String methodName) {
		String specific_q_id = _queueState.GetQueueJson().getJobId();
		HashMap<String, StepOutput> stepOutputs = _queueState.GetStepOutputs();
		int numStepOutputs = stepOutputs.size();
		_t.info(methodName, "Tracing " + numStepOutputs + " step responses for specific-q-id=" + specific_q_id + "...",
				_instanceId);
		Set<String> stepIds = stepOutputs.keySet();
		for (String stepId : stepIds) {
			StepOutput so = stepOutputs.get(stepId);
			_t.info(methodName, "stepId=" + stepId + " -> HadNoErrors() returned " + so.HadNoErrors(), _instanceId);
			_t.info(methodName, "stepId=" + stepId + " -> NextStepCanProceed() returned " + so.NextStepCanProceed(),
					_instanceId);
			_t.info(methodName, "stepId=" + stepId + " -> WriteMyLksBeforeExit() returned " + so.WriteMyLksBeforeExit(),
					_instanceId);
		}
	}

	@Override
	protected void release() throws Exception {
		_queueState.Exit();
		_queueState.dispose();
	}

	/**
	 * Step list that may grow while it is being iterated. It accepts no removals.
	 */
	private class NSteps implements Iterable<BaseStep> {
		private List<BaseStep> _steps;

		public NSteps(List<StepJson> steps) throws Exception {
			Snippets.ThrowIfNullOrEmptyCollection(steps, "steps cannot be empty or null!");
			_steps = new ArrayList<BaseStep>();
			for (StepJson sj : steps) {
				BaseStep step = StepFactory.GetStep(sj, _queueState, _appName);
				_steps.add(step);
			}
		}

		public void addSteps(List<BaseStep> steps) {
			Snippets.ThrowIfNull(steps, "stpes cannot be null!");
			_steps.addAll(steps);
		}

		@Override
		public Iterator<BaseStep> iterator() {
			return new NStepsIterator();
		}

		private class NStepsIterator implements Iterator<BaseStep> {
			private int currentIndex = 0;

			@Override
			public boolean hasNext() {
				return currentIndex < _steps.size();
			}

			@Override
			public BaseStep next() {
				return _steps.get(currentIndex++);
			}
		}
	}

	@Override
	public void execute() throws Exception {
		this.Execute();
	}

	@Override
	public String getId() throws Exception {
		return this._queue.getJobId();
	}

	@Override
	public String getGroupId() throws Exception {
		return this._queue.getGroupId();
	}
}
