// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.datatypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XdtList extends XdtBase
{
	private final List<XdtBase> _value;

	public XdtList(List<XdtBase> value)
	{
		if (value == null)
			throw new IllegalArgumentException("List value cannot be null!");
		_value = Collections.unmodifiableList(new ArrayList<XdtBase>(value));
	}

	@Override
	public List<XdtBase> getValue()
	{
		return _value;
	}

	/**
	 * True when an element of the list equals the given value (elements of another type never match).
	 */
	public boolean contains(XdtBase item)
	{
		for (XdtBase e : _value)
		{
			if (e.getClass() == item.getClass() && e.equalsValue(item))
				return true;
		}
		return false;
	}

	/**
	 * Lists are equal when they hold equal elements in the same order; they have no order.
	 */
	@Override
	public int compareTo(XdtBase other)
	{
		if (!(other instanceof XdtList))
			throw notComparable(other);
		List<XdtBase> o = ((XdtList) other)._value;
		boolean equal = o.size() == _value.size();
		for (int i = 0; equal && i < o.size(); i++)
			equal = _value.get(i).getClass() == o.get(i).getClass() && _value.get(i).equalsValue(o.get(i));
		if (equal)
			return 0;
		throw new IllegalArgumentException("Lists can only be tested for equality!");
	}

	@Override
	public boolean equalsValue(XdtBase other)
	{
		try
		{
			return compareTo(other) == 0;
		} catch (IllegalArgumentException e)
		{
			if (other instanceof XdtList)
				return false;
			throw e;
		}
	}

	/** Elements' text joined with commas. */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (XdtBase e : _value)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(e.toString());
		}
		return sb.toString();
	}
}
