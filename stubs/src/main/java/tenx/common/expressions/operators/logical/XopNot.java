// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.logical;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.operators.XopBase;

/** Unary: !boolean. */
public class XopNot extends XopBase
{
	public XopNot()
	{
		super("!", 7, true);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		return new XdtBoolean(!asBoolean(null, right, right));
	}
}
