// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels.smb;

import java.util.HashMap;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseAction;
import tenx.common.json.JobJson;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.utils.file.FileUtilities;

/**
 * The smb-add-job action: its trigger file holds a queue JSON, which runs once, now, on the
 * scheduler node (beside any schedule it has).
 */
public class SmbActionAddJob extends BaseAction
{
	public SmbActionAddJob(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	@Override
	public SmbActionAddJob doAction() throws Exception
	{
		String my_name = "doAction";
		throwIfNotTaken();
		try
		{
			String json = FileUtilities.readFileAsString(_actionFilePath);
			JobJson job = new JobJson(json, _appName);
			QuartzScheduler.addJob(job, new HashMap<String, String>());
			QuartzScheduler.shutDownScheduler();
			ackSuccess("ADDED", "-");
		}
		catch (Exception e)
		{
			ackError(my_name, e);
			throw e;
		}
		_isActionSuccess = true;
		return this;
	}
}
