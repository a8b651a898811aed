// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.arithmetic;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtDateTime;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.operators.XopBase;

/**
 * Number - number; date - whole number subtracts days.
 */
public class XopMinus extends XopBase
{
	public XopMinus()
	{
		super("-", 5, false);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		if (bothIntegral(left, right))
			return new XdtNumber(Math.subtractExact(((XdtNumber) left).getValue().longValue(), ((XdtNumber) right).getValue().longValue()));
		if (bothNumbers(left, right))
			return new XdtNumber(((XdtNumber) left).getValue().doubleValue() - ((XdtNumber) right).getValue().doubleValue());
		if (left instanceof XdtDateTime && right instanceof XdtNumber && ((XdtNumber) right).isIntegral())
			return new XdtDateTime(((XdtDateTime) left).getValue().minusDays(((XdtNumber) right).getValue().intValue()));
		throw notSupported(left, right);
	}
}
