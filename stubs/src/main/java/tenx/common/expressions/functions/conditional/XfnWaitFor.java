// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.conditional;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.datatypes.XdtBoolean;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** WaitFor(seconds): sleeps that long, then gives true. */
public class XfnWaitFor extends XfnBase
{
	public XfnWaitFor(XpnState xState, String appName)
	{
		super("WaitFor", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(1);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		double s = XfnArgs.number(getName(), p, 0);
		if (s < 0)
			throw new IllegalArgumentException("Function " + getName() + ": seconds cannot be negative!");
		Thread.sleep((long) (s * 1000));
		return new XdtBoolean(true);
	}
}
