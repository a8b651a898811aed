// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.quartz;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.job.IJob;
import tenx.common.json.JobJson;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.logs.Tracer;

/**
 * Schedules jobs (queues, channel executors) on Quartz with its JDBC job store, so that every call
 * goes through the store and the scheduler node (started by the worker) runs the jobs as they fire.
 * Quartz's settings are the settings common.quartz.X, given to Quartz as org.quartz.X.
 *
 * A job's schedule is the optional field "schedule" of its JSON, a Quartz cron expression; without
 * it the job runs once, now. The job's JSON is kept in the job data under JOB_JSON.
 */
public class QuartzScheduler
{
	public static final String SCHEDULE = "schedule";
	public static final String JOB_JSON = "job-json";
	private static final String APP = "quartz";
	private static final Tracer _t = new Tracer(APP, "QuartzScheduler");

	/** Makes the job that runs a fired job JSON; the scheduler node's owner supplies it. */
	public interface IJobMaker
	{
		IJob make(String jobJson) throws Exception;
	}

	private static Scheduler _node;
	private static IJobMaker _maker;

	private QuartzScheduler()
	{
	}

	//===========================================================================================
	/// The scheduler
	//===========================================================================================
	/** Quartz's settings: common.quartz.X as org.quartz.X; common.quartz.dataSource.Y goes to the job store's data source. */
	static Properties getQuartzProperties() throws Exception
	{
		ConfigManager config = new ConfigManager(APP, new String[] {});
		Properties p = new Properties();
		String dataSource = config.getString("common.quartz.jobStore.dataSource");
		Iterator<String> keys = config.getKeys("common.quartz");
		while (keys.hasNext())
		{
			String key = keys.next();
			String name = key.substring("common.quartz.".length());
			if (name.startsWith("hosts"))
				continue;
			if (name.startsWith("dataSource."))
			{
				String dsKey = name.substring("dataSource.".length());
				name = "dataSource." + dataSource + "." + (dsKey.equals("url") ? "URL" : dsKey);
			}
			p.setProperty("org.quartz." + name, config.getString(key));
		}
		return p;
	}

	/** The scheduler node of this process when one runs, else a fresh client of the store (not started). */
	static synchronized Scheduler getScheduler() throws Exception
	{
		if (_node != null && !_node.isShutdown())
			return _node;
		return new StdSchedulerFactory(getQuartzProperties()).getScheduler();
	}

	/** Starts this process's scheduler node: it runs the jobs of the store as they fire, through maker. */
	public static synchronized Scheduler startNode(IJobMaker maker) throws Exception
	{
		_maker = maker;
		Scheduler s = getScheduler();
		s.start();
		_node = s;
		_t.info("startNode", "Scheduler node " + s.getSchedulerInstanceId() + " started");
		return s;
	}

	/** Stops this process's scheduler node, waiting for running jobs. */
	public static synchronized void stopNode() throws Exception
	{
		if (_node != null)
		{
			_node.shutdown(true);
			_node = null;
		}
	}

	/** Shuts the client scheduler down; the node of this process keeps running. */
	public static synchronized void shutDownScheduler() throws Exception
	{
		Scheduler s = getScheduler();
		if (s != _node)
			s.shutdown();
	}

	//===========================================================================================
	/// Jobs
	//===========================================================================================
	public static String getJobNameForQueueId(String queueId)
	{
		return "job." + queueId;
	}

	/**
	 * Schedules the job (replacing an earlier one of the same job-id and group-id) with the job data
	 * given: on its cron "schedule" if it has one, else once, now.
	 */
	public static void ScheduleJob(JobJson job, HashMap<String, String> jobData) throws Exception
	{
		String name = getJobNameForQueueId(job.getJobId());
		JsonNode schedule = job.asObject().path(SCHEDULE);
		TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger().withIdentity(name, job.getGroupId());
		if (schedule.isTextual())
			tb.withSchedule(CronScheduleBuilder.cronSchedule(schedule.asText()));
		else
			tb.startNow();
		schedule(name, job, jobData, tb.build());
	}

	/** Runs the job once, now, beside any schedule it has. */
	public static void addJob(JobJson job, HashMap<String, String> jobData) throws Exception
	{
		String name = getJobNameForQueueId(job.getJobId()) + ".once." + UUID.randomUUID();
		schedule(name, job, jobData, TriggerBuilder.newTrigger().withIdentity(name, job.getGroupId()).startNow().build());
	}

	private static void schedule(String name, JobJson job, HashMap<String, String> jobData, Trigger trigger) throws Exception
	{
		JobDataMap data = new JobDataMap();
		if (jobData != null)
			data.putAll(jobData);
		data.put(JOB_JSON, job.asText());
		JobDetail detail = JobBuilder.newJob(RunJob.class).withIdentity(name, job.getGroupId()).usingJobData(data).build();
		getScheduler().scheduleJob(detail, java.util.Collections.singleton(trigger), true);
		_t.info("schedule", "Scheduled " + name + " in group " + job.getGroupId());
	}

	public static void pauseJobs(String group) throws Exception
	{
		getScheduler().pauseJobs(GroupMatcher.jobGroupEquals(group));
	}

	public static void resumeJobs(String group) throws Exception
	{
		getScheduler().resumeJobs(GroupMatcher.jobGroupEquals(group));
	}

	public static void pauseJobsAndshutdown(String[] jobNames, String group) throws Exception
	{
		Scheduler s = getScheduler();
		for (String name : jobNames)
			s.pauseJob(JobKey.jobKey(name, group));
		shutDownScheduler();
	}

	public static void resumeJobsAndShutdown(String[] jobNames, String group) throws Exception
	{
		Scheduler s = getScheduler();
		for (String name : jobNames)
			s.resumeJob(JobKey.jobKey(name, group));
		shutDownScheduler();
	}

	//===========================================================================================
	/// The Quartz job
	//===========================================================================================
	/** Runs a fired job's JSON through the job the node's maker makes of it. */
	@DisallowConcurrentExecution
	public static class RunJob implements Job
	{
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException
		{
			String json = context.getMergedJobDataMap().getString(JOB_JSON);
			String key = context.getJobDetail().getKey().toString();
			try
			{
				IJobMaker maker;
				synchronized (QuartzScheduler.class)
				{
					maker = _maker;
				}
				if (maker == null)
					throw new IllegalStateException("No job maker was given to the scheduler node!");
				_t.info("execute", "Running " + key);
				maker.make(json).execute();
				_t.info("execute", "Finished " + key);
			}
			catch (Exception e)
			{
				_t.error("execute", "Job " + key + " failed: " + e.getMessage());
				_t.error("execute", e);
				throw new JobExecutionException(e, false);
			}
		}
	}
}
