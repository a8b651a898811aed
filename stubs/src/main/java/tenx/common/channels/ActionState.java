// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels;

import java.util.HashMap;
import java.util.Map;

/**
 * What the channel hands an action: the trigger file, the action's name, the watched folder and
 * the executor's ring values (ringId = the executor's group-id, ring-backlog-writer = its job-id).
 */
public class ActionState
{
	public static final String ACTION_FILE_PATH = "action-file-path";
	public static final String ACTION_NAME = "action-name";
	public static final String CHANNEL_FOLDER = "channel-folder";
	public static final String RING_ID = "ringId";
	public static final String RING_BACKLOG_WRITER = "ring-backlog-writer";

	private final Map<String, Object> _state = new HashMap<String, Object>();

	public ActionState setState(String key, Object value)
	{
		_state.put(key, value);
		return this;
	}

	/** The value, or null when the state has none. */
	public Object getState(String key)
	{
		return _state.get(key);
	}
}
