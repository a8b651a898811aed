// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.arithmetic;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.operators.XopBase;

public class XopMultiply extends XopBase
{
	public XopMultiply()
	{
		super("*", 6, false);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		if (bothIntegral(left, right))
			return new XdtNumber(Math.multiplyExact(((XdtNumber) left).getValue().longValue(), ((XdtNumber) right).getValue().longValue()));
		if (bothNumbers(left, right))
			return new XdtNumber(((XdtNumber) left).getValue().doubleValue() * ((XdtNumber) right).getValue().doubleValue());
		throw notSupported(left, right);
	}
}
