// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.json;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.datatypes.XdtString;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/**
 * PathPart("a/b/c", index[, "separator"]): one part of a path (from 0; negative counts from the end;
 * default separator "/").
 */
public class XfnPathPart extends XfnBase
{
	public XfnPathPart(XpnState xState, String appName)
	{
		super("PathPart", xState);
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
		String sep = p.size() == 3 ? XfnArgs.text(getName(), p, 2) : "/";
		String[] parts = XfnArgs.text(getName(), p, 0).split(java.util.regex.Pattern.quote(sep), -1);
		int i = XfnArgs.integer(getName(), p, 1);
		int at = i < 0 ? parts.length + i : i;
		if (at < 0 || at >= parts.length)
			throw new IllegalArgumentException("Function " + getName() + ": the path has no part " + i + "!");
		return new XdtString(parts[at]);
	}
}
