// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.arithmetic;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.operators.XopBase;

public class XopModulus extends XopBase
{
	public XopModulus()
	{
		super("%", 6, false);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		if (!bothNumbers(left, right))
			throw notSupported(left, right);
		if (((XdtNumber) right).getValue().doubleValue() == 0)
			throw new ArithmeticException("Division by zero: " + left + " % " + right + "!");
		if (bothIntegral(left, right))
			return new XdtNumber(((XdtNumber) left).getValue().longValue() % ((XdtNumber) right).getValue().longValue());
		return new XdtNumber(((XdtNumber) left).getValue().doubleValue() % ((XdtNumber) right).getValue().doubleValue());
	}
}
