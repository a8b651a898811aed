// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.list;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.datatypes.XdtBoolean;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** ListContains(list, value): true when the list holds an element equal to value. */
public class XfnListContains extends XfnBase
{
	public XfnListContains(XpnState xState, String appName)
	{
		super("ListContains", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(2);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		return new XdtBoolean(XfnArgs.list(getName(), p, 0).contains(p.get(1)));
	}
}
