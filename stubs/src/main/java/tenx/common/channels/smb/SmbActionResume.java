// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels.smb;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseAction;

/**
 * The smb-resume action: its trigger file holds a queue or workflow JSON; the app's own subclass does the work.
 */
public abstract class SmbActionResume extends BaseAction
{
	public SmbActionResume(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	@Override
	public abstract SmbActionResume doAction() throws Exception;
}
