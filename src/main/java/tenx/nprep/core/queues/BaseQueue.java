/*
 * Base for queue jobs. The constructor checks the app name and JSON, parses the queue, and builds
 * an idempotency checker, breadcrumbs and a tracer tagged with the current thread id. Subclasses
 * implement Execute and release, and call isIdempotent before doing work. isIdempotent returns
 * false, after logging and recording a breadcrumb, when the checker refuses this instance.
 */
package tenx.nprep.core.queues;

import tenx.common.job.ICheckIdempotent;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.QueueJson;

public abstract class BaseQueue {
	String _appName;
	protected Tracer _baseT;
	protected Breadcrumbs _bc;
	protected QueueJson _queue;
	protected String _instanceId;
	protected ICheckIdempotent _idpCheck;

	public BaseQueue(String json, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty!!!");
		_queue = new QueueJson(json, _appName);
		_instanceId = _queue.getInstanceId();
		_idpCheck = new QueueIdepotentCheck(_appName);
		_bc = new Breadcrumbs("BaseQueue", _appName);
		_baseT = new Tracer(_appName, "BaseQueue", String.valueOf(Thread.currentThread().getId()));
		initialize();
	}

	private void initialize() throws Exception {

	}

	public abstract void Execute() throws Exception;

	protected abstract void release() throws Exception;
	
	/**
	 * A failure inside the checker is logged and rethrown, so the caller never gets true when the
	 * check itself could not run.
	 */
	protected final boolean isIdempotent() throws Exception {
		String my_name = "idempotencyCheck";
		try {
			if (_idpCheck.canExecute(_queue))
				return true;
			_baseT.info(my_name, "Exiting queue due to IDEMPOTENCY check!", _instanceId);
			_bc.queueIdempotentExit(_instanceId, _queue);
			return false;
		} catch (Exception e) {
			_baseT.error(my_name, e);
			throw e;
		}
	}
}
