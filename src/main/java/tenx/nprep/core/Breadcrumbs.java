/*
 * Records structured breadcrumb events for queue jobs and pipeline steps through a Tracer. Each
 * public method picks an event type and a status code. A private builder then fills a BcData with
 * host, instance and job fields taken from the QueueJson or StepJson, and the method hands it to
 * the tracer at info, warn or error level. The component, application name, tracer and IPv4
 * address are set once in the constructor and shared by every later call. Any failure is logged
 * under the method's label and rethrown.
 */
package tenx.nprep.core;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.json.QueueJson;
import tenx.nprep.core.json.StepJson;

public class Breadcrumbs {
	/**
	 * Both names must be non-empty, or construction throws before the tracer exists. The tracer is
	 * tagged with the id of the thread that builds this object, not the ids of later callers.
	 * _className is already set here because field initializers run before the constructor body.
	 */
	public Breadcrumbs(String component, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(component, "component cannot be null or empty !");
		_component = component;
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		_t = new Tracer(_appName, _className, String.valueOf(Thread.currentThread().getId()));
		// Looked up once and reused as the host field of every event.
		_ip = TenxUtilities.getIPv4Address();

	}

	/**
	 * Overload for events that carry no exception.
	 */
	private BcData prepBcDataForQueue(String instanceId, QueueJson qJson, String bcType, int status) {
		return prepBcDataForQueue(instanceId, qJson, bcType, status, null);
	}

	/**
	 * Validates the three inputs, then copies the queue job's identifiers and full text into a new
	 * BcData. The exception key is added only when ex is non-null, and it holds the full stack
	 * trace. A validation failure is logged here and again by the public caller, since both catch
	 * and rethrow.
	 */
	private BcData prepBcDataForQueue(String instanceId, QueueJson qJson, String bcType, int status, Throwable ex) {
		String my_name = "prepBcData";
		try {
			Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or mepty !");
			Snippets.ThrowIfNull(qJson, "qJson cannot be null !");
			Snippets.ThrowIfNullOrEmptyString(bcType, "bcType cannot be null or mepty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putInteger("status", status);
			d.putString("jobData", qJson.asText()); // need to protect against large json blob
			d.putString("instanceId", instanceId);
			d.putString("jobId", qJson.getJobId());
			d.putString("groupId", qJson.getGroupId());
			d.putString("project", qJson.getProject());
			d.putString("client", qJson.getClient());
			if (ex != null) {
				d.putString("exception", ExceptionUtils.getStackTrace(ex));
			}
			return d;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	/**
	 * Info-level queue-enter event with status 10, the same code stepEnter uses.
	 */
	public void queueEnter(String instanceId, QueueJson qJson) {
		String my_name = "queueEnter";
		try {
			String bcType="queue-enter";
			int status = 10;
			BcData d = prepBcDataForQueue(instanceId, qJson, bcType, status);
			_t.bcInfo(instanceId, _component, bcType, d);

		} catch (Exception e) {
			// The error is logged and then rethrown unchanged, so callers still receive it.
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Info-level queue-exit event with status 99, the same code stepExit uses.
	 */
	public void queueExit(String instanceId, QueueJson qJson) {
		String my_name = "queueExit";
		try {
			String bcType = "queue-exit";
			int status=99;
			BcData d = prepBcDataForQueue(instanceId, qJson, bcType, status);
			_t.bcInfo(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	/**
	 * Warn-level event with status 33; no step method uses this code.
	 */
	public void queueIdempotentExit(String instanceId, QueueJson qJson) {
		String my_name = "queueExit";
		try {
			String bcType="queue-idempotent";
			int status=33;
			BcData d = prepBcDataForQueue(instanceId, qJson, bcType, status);
			_t.bcWarn(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	/**
	 * Warn-level event with status 98, the same code as stepPrematureExitWithNoError.
	 */
	public void queuePrematureExitNoErrors(String instanceId, QueueJson qJson) {
		String my_name = "queuePrematureExitNoErrors";
		try {
			String bcType = "queue-premature-exit-with-no-error";
			int status=98;
			BcData d = prepBcDataForQueue(instanceId, qJson, bcType, status);
			_t.bcWarn(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	/**
	 * Records the error event without a stack trace.
	 */
	public void queuePrematureExitErrors(String instanceId, QueueJson qJson) {
		queuePrematureExitErrors(instanceId, qJson, null);
	}

	/**
	 * Error-level event with status 66; when ex is given, its stack trace is stored under the
	 * exception key.
	 */
	public void queuePrematureExitErrors(String instanceId, QueueJson qJson, Throwable ex) {
		String my_name = "queuePrematureExitErrors";
		try {
			String bcType = "queue-premature-exit-with-error";
			int status = 66;
			BcData d = prepBcDataForQueue(instanceId, qJson, bcType, status, ex);
			_t.bcError(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}


	/**
	 * Step counterpart of the queue builder, with no exception attached.
	 */
	private BcData prepBcDataForStep(String instanceId, StepJson json, String bcType, int status) {
		return prepBcDataForStep(instanceId, json, bcType, status, null);
	}

	/**
	 * Works like the queue builder, but adds the step's id and specific name and leaves out
	 * project and client. It accepts Exception rather than Throwable, so an Error cannot be
	 * attached.
	 */
	private BcData prepBcDataForStep(String instanceId, StepJson json, String bcType, int status, Exception ex) {
		String my_name = "addStepInfo";
		try {
			Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or mepty !");
			Snippets.ThrowIfNull(json, "json cannot be null !");
			Snippets.ThrowIfNullOrEmptyString(bcType, "bcType cannot be null or mepty !");
			BcData d = new BcData(_appName);
			d.putString("stepId", json.getSpecificStepId());
			d.putString("step-specific-name", json.getSpecificStepName());
			d.putInteger("status", status);
			d.putString("host", _ip);
			d.putString("jobData", json.asText()); // need to protect against large json blob
			d.putString("instanceId", instanceId);
			d.putString("jobId", json.getJobId());
			d.putString("groupId", json.getGroupId());
			if (ex != null) {
				d.putString("exception", ExceptionUtils.getStackTrace(ex));
			}
			return d;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}

	}

	/**
	 * Info-level step-enter event with status 10.
	 */
	public void stepEnter(String instanceId, StepJson json) {

		String my_name = "stepEnter";
		try {
			String bcType = "step-enter";
			int status = 10;
			BcData d = prepBcDataForStep(instanceId, json, bcType, status);
			_t.bcInfo(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public void stepExit(String instanceId, StepJson json) {
		String my_name = "stepExit";
		try {
			String bcType = "step-exit";
			int status = 99;
			BcData d = prepBcDataForStep(instanceId, json, bcType, status);
			_t.bcInfo(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public void stepPrematureExitWithError(String instanceId, StepJson json) {
		stepPrematureExitWithError(instanceId, json, null);
	}

	/**
	 * Error-level step event with status 66; a null ex leaves the exception key out.
	 */
	public void stepPrematureExitWithError(String instanceId, StepJson json, Exception ex) {
		String my_name = "stepPrematureExitWithError";
		try {
			String bcType = "step-premature-exit-with-error";
			int status = 66;
			BcData d = prepBcDataForStep(instanceId, json, bcType, status, ex);
			_t.bcError(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Warn-level step event with status 98.
	 */
	public void stepPrematureExitWithNoError(String instanceId, StepJson json) {
		String my_name = "stepPrematureExitWithNoError";
		try {
			String bcType = "step-premature-exit-with-no-error";
			int status = 98;
			BcData d = prepBcDataForStep(instanceId, json, bcType, status);
			_t.bcWarn(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Holds the empty default until the constructor replaces it with the validated appName.
	 */
	private String _appName = "";
	private String _className = "Breadcrumbs";
	private Tracer _t;
	private String _ip;
	private String _component;

}
