// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions;

import java.util.HashMap;

import tenx.common.BaseRuntimeState;

/**
 * The named runtime states an expression's functions may read (for instance "queueState").
 */
public class XpnState
{
	private final HashMap<String, BaseRuntimeState> _states;

	public XpnState(HashMap<String, BaseRuntimeState> states)
	{
		_states = states == null ? new HashMap<String, BaseRuntimeState>() : states;
	}

	public boolean hasState(String key)
	{
		return _states.get(key) != null;
	}

	/** The state under the key, or null when there is none. */
	public BaseRuntimeState getState(String key)
	{
		return _states.get(key);
	}
}
