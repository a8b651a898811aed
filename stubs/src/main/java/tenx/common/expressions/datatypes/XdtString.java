// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.datatypes;

public class XdtString extends XdtBase
{
	private final String _value;

	public XdtString(String value)
	{
		if (value == null)
			throw new IllegalArgumentException("String value cannot be null!");
		_value = value;
	}

	@Override
	public String getValue()
	{
		return _value;
	}

	@Override
	public int compareTo(XdtBase other)
	{
		if (!(other instanceof XdtString))
			throw notComparable(other);
		return _value.compareTo(((XdtString) other)._value);
	}
}
