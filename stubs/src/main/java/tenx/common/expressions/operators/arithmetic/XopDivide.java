// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.arithmetic;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.operators.XopBase;

/**
 * Number / number; whole numbers that divide evenly stay whole, otherwise the result is a decimal.
 */
public class XopDivide extends XopBase
{
	public XopDivide()
	{
		super("/", 6, false);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		if (!bothNumbers(left, right))
			throw notSupported(left, right);
		double r = ((XdtNumber) right).getValue().doubleValue();
		if (r == 0)
			throw new ArithmeticException("Division by zero: " + left + " / " + right + "!");
		if (bothIntegral(left, right))
		{
			long l = ((XdtNumber) left).getValue().longValue();
			long rl = ((XdtNumber) right).getValue().longValue();
			if (l % rl == 0)
				return new XdtNumber(l / rl);
		}
		return new XdtNumber(((XdtNumber) left).getValue().doubleValue() / r);
	}
}
