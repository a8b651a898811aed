// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.string;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.datatypes.XdtString;
import tenx.common.expressions.operators.XopBase;

/** string =@ string: true when the left text contains the right text. */
public class XopContains extends XopBase
{
	public XopContains()
	{
		super("=@", 3, false);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		if (!(left instanceof XdtString && right instanceof XdtString))
			throw notSupported(left, right);
		return new XdtBoolean(((XdtString) left).getValue().contains(((XdtString) right).getValue()));
	}
}
