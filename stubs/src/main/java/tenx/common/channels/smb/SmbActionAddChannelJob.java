// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels.smb;

import java.util.HashMap;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseAction;
import tenx.common.channels.ChennelExecutor;
import tenx.common.json.JobJson;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.utils.file.FileUtilities;

/**
 * The smb-add-channel-job action: its trigger file holds a channel executor JSON, which is
 * scheduled (on its "schedule", else once, now).
 */
public class SmbActionAddChannelJob extends BaseAction
{
	public SmbActionAddChannelJob(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	@Override
	public SmbActionAddChannelJob doAction() throws Exception
	{
		String my_name = "doAction";
		throwIfNotTaken();
		try
		{
			String json = FileUtilities.readFileAsString(_actionFilePath);
			JobJson job = ChennelExecutor.parseJson(json, _appName);
			QuartzScheduler.ScheduleJob(job, new HashMap<String, String>());
			QuartzScheduler.shutDownScheduler();
			ackSuccess("SCHEDULED", "-");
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
