/*
 * Resumes scheduled jobs named by a trigger file. It mirrors the pause action but calls
 * QuartzScheduler's resume methods. doAction first requires a successful preAction, then reads the
 * file and checks whether it is a workflow. A workflow resumes its whole group. A single queue
 * resumes one job, named from its job id, in its group. Each outcome writes one SUCCESS or ERROR
 * record through _nAck before returning or rethrowing.
 */
package tenx.nprep.core.channels;

import tenx.common.channels.ActionState;
import tenx.common.channels.smb.SmbActionResume;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.utils.file.FileUtilities;
import tenx.nprep.core.json.QueueJson;
import tenx.nprep.core.json.WorkflowJson;

/// Works on a trigger file holding either a workflow JSON or a single queue JSON
public class ResumeAction extends SmbActionResume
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
	public ResumeAction(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	//===========================================================================================
	/// Methods
	//===========================================================================================
	@Override
	public SmbActionResume doAction () throws Exception
	{
		String my_name = "doAction";
		// This guard runs before the trigger file is read. Calling doAction without a successful
		// preAction throws IllegalStateException and writes no _nAck record.
		if (!super._isPreActionSuccess)
		{
			throw new IllegalStateException("Please call preAction() successfully before calling postAction()");
		}
		String json = FileUtilities.readFileAsString(_actionFilePath);
		try
		{
			if (WorkflowJson.isWorkflow(json))
			{
				WorkflowJson wf = new WorkflowJson(json, _appName);
				// Resumes by group id alone, so every job in the workflow's group is included.
				QuartzScheduler.resumeJobs(wf.getGroupId());
			}
			else
			{
				QueueJson q = new QueueJson(json, _appName);
				// One queue yields a one-element job array. It is resumed within the queue's own
				// group id.
				String[] jobs = new String[]{ QuartzScheduler.getJobNameForQueueId(q.getJobId()) } ;
				QuartzScheduler.resumeJobsAndShutdown(jobs, q.getGroupId());
			}
			// The success record stores the full JSON and only the file name taken from
			// _actionFilePath.
			_nAck.newAction()
				.setKV("sub-action", "RESUMED")
				.setKV("workflow-json", json)
				.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_actionFilePath))
				.setKV("status", "SUCCESS")
				.setKV("status-message", "-")
			.markAsComplete();
		}
		catch (Exception e)
		{
			// Any exception from parsing or scheduling is recorded with status ERROR and its
			// message, then rethrown unchanged.
			_nAck.newAction()
				.setKV("sub-action", my_name)
				.setKV("status", "ERROR")
				.setKV("status-message", e.getMessage())
			.markAsComplete();
			throw e;
		}
		// This is reached only when no exception escaped the try block.
		super._isActionSuccess = true;
		_t.info(my_name, "ACTION ==>  Success!");
		return this;
	}
}
