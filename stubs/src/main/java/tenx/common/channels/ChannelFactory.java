// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels;

import java.util.HashMap;

import tenx.common.channels.smb.SmbChannel;
import tenx.common.json.JobJson;

/**
 * Makes the input channel of a channel executor: its watched folder (field "folder", a local or
 * mounted smb share).
 */
public class ChannelFactory
{
	private ChannelFactory()
	{
	}

	public static IChannel getInputChannel(JobJson job, HashMap<String, Class<? extends IAction>> actions, String appName) throws Exception
	{
		return new SmbChannel(job, actions, appName);
	}
}
