// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.relational;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.datatypes.XdtDateTime;
import tenx.common.expressions.datatypes.XdtString;
import tenx.common.expressions.operators.XopBase;

/** Order of two numbers, two strings or two dates. */
public class XopGEQ extends XopBase
{
	public XopGEQ()
	{
		super(">=", 4, false);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		boolean ordered = bothNumbers(left, right) || (left instanceof XdtString && right instanceof XdtString)
				|| (left instanceof XdtDateTime && right instanceof XdtDateTime);
		if (!ordered)
			throw notSupported(left, right);
		return new XdtBoolean(left.compareTo(right) >= 0);
	}
}
