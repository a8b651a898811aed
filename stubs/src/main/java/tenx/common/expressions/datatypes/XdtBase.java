// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.datatypes;

/**
 * A value produced by an expression. getValue() gives the plain Java value, toString() its text and
 * getOriginal() the source text it was computed from.
 */
public abstract class XdtBase
{
	protected String _original = null;

	public String getOriginal()
	{
		return _original;
	}

	public void setOriginal(String original)
	{
		_original = original;
	}

	public abstract Object getValue();

	/**
	 * Orders this value against another of the same type; a value of another type throws
	 * IllegalArgumentException.
	 */
	public abstract int compareTo(XdtBase other);

	/**
	 * Equality of two values of the same type; a value of another type throws IllegalArgumentException.
	 */
	public boolean equalsValue(XdtBase other)
	{
		return compareTo(other) == 0;
	}

	public String getTypeName()
	{
		return getClass().getSimpleName().substring(3);
	}

	protected IllegalArgumentException notComparable(XdtBase other)
	{
		return new IllegalArgumentException("Cannot compare " + getTypeName() + " '" + this + "' with "
				+ (other == null ? "null" : other.getTypeName() + " '" + other + "'") + "!");
	}

	@Override
	public String toString()
	{
		Object v = getValue();
		return v == null ? "" : v.toString();
	}
}
