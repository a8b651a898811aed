// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.general;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.datatypes.XdtString;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** Padded(value, width[, "c"]): the value's text left-padded with c (default "0") to width. */
public class XfnPadded extends XfnBase
{
	public XfnPadded(XpnState xState, String appName)
	{
		super("Padded", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(2, 3);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		String pad = p.size() == 3 ? XfnArgs.text(getName(), p, 2) : "0";
		if (pad.length() != 1)
			throw new IllegalArgumentException("Function " + getName() + ": the padding must be one character!");
		return new XdtString(org.apache.commons.lang3.StringUtils.leftPad(p.get(0).toString(), XfnArgs.integer(getName(), p, 1), pad.charAt(0)));
	}
}
