// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels;

import tenx.common.job.IJob;
import tenx.common.json.JobJson;
import tenx.common.utils.logs.Tracer;

/**
 * Runs a channel: takes the trigger files of its watched folder and runs the action each names.
 * Its JSON: {"type":"channel-executor","group-id","group-name","job-id","job-name","folder"} and
 * optionally "schedule" (a Quartz cron expression, read by the scheduler).
 */
public abstract class ChennelExecutor implements IJob
{
	public static final String TYPE = "channel-executor";

	protected final JobJson _job;
	protected final String _appName;
	protected final Tracer _t;

	public ChennelExecutor(String json, String appName) throws Exception
	{
		_job = parseJson(json, appName);
		_appName = appName;
		_t = new Tracer(appName, getClass().getSimpleName());
	}

	/** Parses and checks a channel executor JSON. */
	public static JobJson parseJson(String json, String appName) throws Exception
	{
		JobJson job = new JobJson(json, appName);
		if (!TYPE.equals(job.asObject().path("type").asText()))
			throw new IllegalArgumentException("A channel executor JSON needs \"type\":\"" + TYPE + "\"!");
		if (!job.asObject().path("folder").isTextual())
			throw new IllegalArgumentException("REQUIRED element folder was not found or was set to a non-textual value!");
		job.getGroupId();
		job.getJobId();
		return job;
	}

	/** The input channel of this executor, with the actions it knows. */
	public abstract IChannel getChannel() throws Exception;

	@Override
	public void execute() throws Exception
	{
		int taken = getChannel().process();
		_t.info("execute", _job.getJobId() + ": " + taken + " trigger file(s) taken");
	}

	@Override
	public String getId() throws Exception
	{
		return _job.getJobId();
	}

	@Override
	public String getGroupId() throws Exception
	{
		return _job.getGroupId();
	}
}
