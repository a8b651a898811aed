// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.conditional;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** If(condition, a, b): a when the condition is true, else b (all arguments are evaluated). */
public class XfnIf extends XfnBase
{
	public XfnIf(XpnState xState, String appName)
	{
		super("If", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(3);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		return XfnArgs.bool(getName(), p, 0) ? p.get(1) : p.get(2);
	}
}
