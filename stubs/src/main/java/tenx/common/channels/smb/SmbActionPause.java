// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels.smb;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseAction;

/**
 * The smb-pause action: its trigger file holds a queue or workflow JSON; the app's own subclass does the work.
 */
public abstract class SmbActionPause extends BaseAction
{
	public SmbActionPause(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	@Override
	public abstract SmbActionPause doAction() throws Exception;
}
