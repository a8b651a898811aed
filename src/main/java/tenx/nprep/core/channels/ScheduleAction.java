package tenx.nprep.core.channels;

import java.util.HashMap;
import java.util.List;

import tenx.common.channels.ActionState;
import tenx.common.channels.smb.SmbActionSchedule;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.file.FileUtilities;
import tenx.nprep.core.json.QueueJson;
import tenx.nprep.core.json.WorkflowJson;

/// Works on a trigger file holding either a workflow JSON or a single queue JSON
public class ScheduleAction extends SmbActionSchedule
{

	//===========================================================================================
	/// Constants
	//===========================================================================================



	//===========================================================================================
	/// Statics
	//===========================================================================================


	//===========================================================================================
	/// Members
	//===========================================================================================


	//===========================================================================================
	/// Constructors
	//===========================================================================================
	public ScheduleAction(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	//===========================================================================================
	/// Methods
	//===========================================================================================
	/// Here's where you would do the entire work for this method
	/// But first you need to call preAction() and then if that succeeds call this doAction()
	@Override
	public SmbActionSchedule doAction () throws Exception
	{
		String my_name = "doAction";
		// Refuses to schedule anything unless preAction() succeeded first.
		if (!super._isPreActionSuccess)
		{
			throw new IllegalStateException("Please call preAction() successfully before calling this doAction()!");
		}
		// Read before the try, so a read error skips the ERROR acknowledgement.
		String json = FileUtilities.readFileAsString(_actionFilePath);
		try
		{
			// Compose all the properties that need to be in the job data of this scheduled job
			HashMap<String, String> additionalJobData = new HashMap<String, String>();
			// Both values come from the action state and are copied into the job data of every job
			// scheduled below. A null entry here throws before anything is scheduled.
			additionalJobData.put(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER, _state.getState("ring-backlog-writer").toString());
			additionalJobData.put(RingProperty.COMMON_RING_ID, _state.getState("ringId").toString());
			// A workflow schedules one job per queue, all sharing the same job data map. A plain
			// queue JSON schedules only its own job.
			if (WorkflowJson.isWorkflow(json))
			{
				WorkflowJson wf = new WorkflowJson(json, _appName);
				List<QueueJson> queues = wf.getQueues();
				for (QueueJson q : queues)
				{
					QuartzScheduler.ScheduleJob(q, additionalJobData);
					QuartzScheduler.shutDownScheduler();
				}
			}
			else
			{
				// single queue JSON found
				QueueJson q = new QueueJson(json, _appName);
				QuartzScheduler.ScheduleJob(q, additionalJobData);
				QuartzScheduler.shutDownScheduler();
			}
			// Written only after every queue was scheduled. An exception partway through a
			// workflow records ERROR even though earlier queues were already passed to the
			// scheduler.
			_nAck.newAction()
				.setKV("sub-action", "SCHEDULED")
				.setKV("workflow-json", json)
				.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_actionFilePath))
				.setKV("status", "SUCCESS")
				.setKV("status-message", "-")
			.markAsComplete();
		}
		catch (Exception e)
		{
			// Records the failure and rethrows, leaving _isActionSuccess false.
			_nAck.newAction()
				.setKV("sub-action", my_name)
				.setKV("status", "ERROR")
				.setKV("status-message", e.getMessage())
			.markAsComplete();
			throw e;
		}
		super._isActionSuccess = true;
		_t.info(my_name, "ACTION ==> Success!");
		return this;
	}
}
