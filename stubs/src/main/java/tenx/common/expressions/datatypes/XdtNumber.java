// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.datatypes;

import java.math.BigDecimal;
import java.math.BigInteger;

public class XdtNumber extends XdtBase
{
	private final Number _value;

	public XdtNumber(Number value)
	{
		if (value == null)
			throw new IllegalArgumentException("Number value cannot be null!");
		_value = value;
	}

	@Override
	public Number getValue()
	{
		return _value;
	}

	/**
	 * True for the whole-number Java types (Integer, Long, Short, Byte, BigInteger).
	 */
	public boolean isIntegral()
	{
		return _value instanceof Integer || _value instanceof Long || _value instanceof Short
				|| _value instanceof Byte || _value instanceof BigInteger;
	}

	@Override
	public int compareTo(XdtBase other)
	{
		if (!(other instanceof XdtNumber))
			throw notComparable(other);
		XdtNumber o = (XdtNumber) other;
		if (isIntegral() && o.isIntegral())
			return Long.compare(_value.longValue(), o._value.longValue());
		return Double.compare(_value.doubleValue(), o._value.doubleValue());
	}

	@Override
	public String toString()
	{
		if (isIntegral())
			return _value.toString();
		double d = _value.doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
	}
}
