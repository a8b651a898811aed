// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.operators;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.datatypes.XdtNumber;

/**
 * Base of the expression operators. The engine makes them through their public no-argument
 * constructor. Precedence, high to low: unary 7, * / % 6, + - 5, < <= > >= 4, == != =@ 3, && 2, || 1.
 */
public abstract class XopBase
{
	private final String _symbol;
	private final int _precedence;
	private final boolean _unary;

	protected XopBase(String symbol, int precedence, boolean unary)
	{
		_symbol = symbol;
		_precedence = precedence;
		_unary = unary;
	}

	public int getPrecedence()
	{
		return _precedence;
	}

	/** A unary (prefix) operator gets left == null in evaluate. */
	public boolean isUnary()
	{
		return _unary;
	}

	public abstract XdtBase evaluate(XdtBase left, XdtBase right) throws Exception;

	protected IllegalArgumentException notSupported(XdtBase left, XdtBase right)
	{
		return new IllegalArgumentException("Operator " + _symbol + " cannot be applied to "
				+ (left == null ? "" : left.getTypeName() + " '" + left + "' and ")
				+ right.getTypeName() + " '" + right + "'!");
	}

	protected boolean asBoolean(XdtBase left, XdtBase right, XdtBase v)
	{
		if (!(v instanceof XdtBoolean))
			throw notSupported(left, right);
		return ((XdtBoolean) v).getValue();
	}

	protected static boolean bothNumbers(XdtBase left, XdtBase right)
	{
		return left instanceof XdtNumber && right instanceof XdtNumber;
	}

	protected static boolean bothIntegral(XdtBase left, XdtBase right)
	{
		return bothNumbers(left, right) && ((XdtNumber) left).isIntegral() && ((XdtNumber) right).isIntegral();
	}
}
