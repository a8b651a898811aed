/*
 * Pauses scheduled jobs named by a trigger file. doAction reads the file and uses
 * WorkflowJson.isWorkflow to choose a branch. A workflow pauses its whole job group. A single
 * queue pauses one job, found from the queue's job id, within the queue's group. Each outcome
 * writes one record through _nAck. Only a run with no exception sets _isActionSuccess.
 */
package tenx.nprep.core.channels;

import tenx.common.channels.ActionState;
import tenx.common.channels.smb.SmbActionPause;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.utils.file.FileUtilities;
import tenx.nprep.core.json.QueueJson;
import tenx.nprep.core.json.WorkflowJson;

/// Works on a trigger file holding either a workflow JSON or a single queue JSON
public class PauseAction extends SmbActionPause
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
	public PauseAction(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	//===========================================================================================
	/// Methods
	//===========================================================================================
	/// Here's where you would do the entire work for this method
	/// But first you need to call preAction() and then if that succeeds call this doAction()
	@Override
	public SmbActionPause doAction () throws Exception
	{
		String my_name = "doAction";
		// The file is read outside the try block. A failed read therefore throws without writing
		// an ERROR record to _nAck.
		String json = FileUtilities.readFileAsString(_actionFilePath);
		try
		{
			if (WorkflowJson.isWorkflow(json))
			{
				WorkflowJson wf = new WorkflowJson(json, _appName);
				// Pauses by group id alone, so every job in the workflow's group is covered.
				QuartzScheduler.pauseJobs(wf.getGroupId());
			}
			else
			{
				QueueJson q = new QueueJson(json, _appName);
				// The array always has exactly one element: the job name that QuartzScheduler
				// derives from the queue's job id.
				String[] jobs = new String[]{ QuartzScheduler.getJobNameForQueueId(q.getJobId()) } ;
				QuartzScheduler.pauseJobsAndshutdown(jobs, q.getGroupId());
			}

			// A SUCCESS record keeps the whole trigger JSON and the trigger file's name, not its
			// path, for the acknowledgement.
			_nAck.newAction()
				.setKV("sub-action", "PAUSED")
				.setKV("workflow-json", json)
				.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_actionFilePath))
				.setKV("status", "SUCCESS")
				.setKV("status-message", "-")
			.markAsComplete();
		}
		catch (Exception e)
		{
			// On failure the record carries the method name as sub-action and the exception
			// message. The exception is then rethrown, so _isActionSuccess stays false.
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
