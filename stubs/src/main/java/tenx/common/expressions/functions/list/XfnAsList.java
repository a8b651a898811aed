// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.list;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.datatypes.XdtList;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnBase;

/** AsList(a, b, …): a list of the arguments (any number). */
public class XfnAsList extends XfnBase
{
	public XfnAsList(XpnState xState, String appName)
	{
		super("AsList", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(0);
	}

	/** Any number of arguments. */
	@Override
	protected void throwIfNotSupportedParameterCount(int count)
	{
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		return new XdtList(p);
	}
}
