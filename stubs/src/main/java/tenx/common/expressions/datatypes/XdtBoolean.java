// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.datatypes;

public class XdtBoolean extends XdtBase
{
	private final Boolean _value;

	public XdtBoolean(Boolean value)
	{
		if (value == null)
			throw new IllegalArgumentException("Boolean value cannot be null!");
		_value = value;
	}

	@Override
	public Boolean getValue()
	{
		return _value;
	}

	@Override
	public int compareTo(XdtBase other)
	{
		if (!(other instanceof XdtBoolean))
			throw notComparable(other);
		return _value.compareTo(((XdtBoolean) other)._value);
	}
}
