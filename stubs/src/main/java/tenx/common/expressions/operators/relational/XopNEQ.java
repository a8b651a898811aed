// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators.relational;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.operators.XopBase;

/** Equality of two values of the same type (numbers by value, dates by instant). */
public class XopNEQ extends XopBase
{
	public XopNEQ()
	{
		super("!=", 3, false);
	}

	@Override
	public XdtBase evaluate(XdtBase left, XdtBase right) throws Exception
	{
		if (left.getClass() != right.getClass() && !bothNumbers(left, right))
			throw notSupported(left, right);
		return new XdtBoolean(!left.equalsValue(right));
	}
}
