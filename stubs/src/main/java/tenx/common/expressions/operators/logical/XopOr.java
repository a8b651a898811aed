// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.logical;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.operators.XopBase;

public class XopOr extends XopBase
{
	public XopOr()
	{
		super("||", 1, false);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		return new XdtBoolean(asBoolean(left, right, left) || asBoolean(left, right, right));
	}
}
