// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions;

import java.util.ArrayList;
import java.util.List;

import tenx.common.StateNotFoundException;
import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;

/**
 * Base of the expression functions. The engine makes one instance per call through the constructor
 * (XpnState, String appName) of the subclass, then calls evaluate with the evaluated arguments.
 */
public abstract class XfnBase
{
	protected String _name;
	protected XpnState _xState;
	protected List<Integer> _supportedParameterCounts = new ArrayList<Integer>();

	protected XfnBase(String name, XpnState xState)
	{
		_name = name;
		_xState = xState;
	}

	public String getName()
	{
		return _name;
	}

	/** Sets up the function's own fields; nothing by default. */
	protected void initialize()
	{
	}

	/** Throws when a state the function reads was not given; nothing is required by default. */
	protected void checkForRequiredStates() throws Exception
	{
	}

	/**
	 * Checks the required states and the argument count; subclasses call it first and then compute
	 * their result.
	 */
	public XdtBase evaluate(List<XdtBase> params) throws Exception
	{
		checkForRequiredStates();
		if (params != null)
			throwIfNotSupportedParameterCount(params.size());
		return null;
	}

	protected void throwIfNotSupportedParameterCount(int count)
	{
		if (_supportedParameterCounts == null || !_supportedParameterCounts.contains(count))
			throw new IllegalArgumentException("Function " + getName() + " does not take " + count
					+ " parameter(s); it takes " + _supportedParameterCounts + "!");
	}

	protected void throwIfStateNotFound(String key) throws StateNotFoundException
	{
		if (_xState == null || !_xState.hasState(key))
			throw new StateNotFoundException("Function " + getName() + " needs the state '" + key + "', which was not given!");
	}
}
