/*
 * Wraps a string value tagged with one of three kinds (plain text, a date in one fixed pattern, or
 * an ISO period) and answers relational, substring and arithmetic operations by that kind. Each
 * operation switches on the stored kind. Relational operations first require both operands to
 * share the kind, then compare text ignoring case, dates as instants, or periods through their
 * standard durations. NEQ, LEQ and GEQ are composed from EQU, LES and GRT. Arithmetic only
 * combines a date with a period or two periods and returns a new CdtString, so no instance changes
 * after construction.
 */
package tenx.nprep.core.cdt;

import java.io.Serializable;
import java.text.ParseException;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

import tenx.common.utils.Snippets;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;

/**
 * A Common Data Type (CDT) implementation for Strings.
 * This supports 3 types of string-based mechanics namely:
 * 
 * 1.) String type:
 * For these types of Strings, proper invocation of operations such EQU, NEQ, etc. 
 * will be executed in the most common form of doing so against string-based elements.
 * 
 * 2.) DateAsString type:
 * This mechanic is used for Strings that contain dates in the format of  "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ".
 * For these types of strings, the proper invocation of the relational operators such EQU, NEQ, etc. will be executed according to the semantics of dates.
 * Note: CONTAINS operator is currently not supported by this mechanic.
 * 
 * 3.)PeriodAsString type:
 * This mechanic is used for Strings that contain periods in the ISO8601 periodic format.
 * For these types of strings, the proper invocation of the relational operators such EQU, NEQ, etc. will be executed according to the semantics of periods.
 * Note: CONTAINS operator is currently not supported by this mechanic.
 */
public class CdtString extends CdtBase 
								implements ICdtRelationalOperators<CdtString>,
											   ICdtStringOperators<CdtString>,
											   ICdtArithmeticOperators<CdtString>,  
											   ICdtReadable<String>,
											   Serializable
{
	/**
	 * Builds a new array on every call, so no caller can alter the accepted kinds; the constructor
	 * check and every error message read this list.
	 */
	@Override protected String[] GetAcceptedTypes(){ String[] acceptedTypes = {"String", "DateAsString", "PeriodAsString"}; return acceptedTypes;}
	private static final long serialVersionUID = 1L;		
	/**
	 * Value and kind are set only in the constructor and have no setters, so an instance's kind
	 * never changes.
	 */
	private String _myvalue = null;
	private String _mytype = null;
	
	/**
	 * Only nulls and the kind name are checked here; the text is not parsed, so a malformed date
	 * or period surfaces only when an operation parses it.
	 */
	public CdtString(String value, String type) throws NullArgumentException, IllegalArgumentException
	{
		super();
		Snippets.ThrowIfNull(value, "'value' cannot be null!");
		Snippets.ThrowIfNull(type, "'type' cannot be null!");
		Snippets.ThrowIfNotAcceptedType(GetAcceptedTypes(), type);	
		
		// The tracer is created per instance and logs each operation before its result is
		// computed.
		_t			 = new Tracer("", "CdtString");
		_myvalue = value;
		_mytype  	 = type;
	}
	
	@Override
	public String GetValue() 
	{
		return _myvalue;
	}

	@Override
	public String GetType() 
	{
		return _mytype;
	}


	@Override
	public boolean EQU(CdtString operand) throws IllegalArgumentException, NullArgumentException 
	{
		// Null and kind are checked before any parsing, so comparing a DateAsString with a
		// PeriodAsString throws instead of silently comparing raw text.
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		Snippets.ThrowIfNotTheSameType(_mytype, operand.GetType());
	
		final String my_name = "EQU";
		switch (_mytype)
		{
			case "String":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + String.class.getSimpleName());
				// Case is ignored, so "abc" EQU "ABC" is true.
				if (_myvalue.equalsIgnoreCase(operand.GetValue()))
					return true;
				return false;
			case "DateAsString":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + "DateAsString");
				// Both sides must match the single pattern. Joda's isEqual compares instants, so
				// 10:00 at offset +01:00 equals 09:00 at offset +00:00 on the same day.
				DateTime thiz = DateTimeUtilities.GetDateFromString(_myvalue, new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
				DateTime that = DateTimeUtilities.GetDateFromString(operand.GetValue(), new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
				if (thiz.isEqual( that))
					return true;
				return false;
			case "PeriodAsString":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + "PeriodAsString");
				// Joda's toStandardDuration rejects periods holding years or months, so such
				// values raise an exception below rather than compare.
				Period thiz1 = DateTimeUtilities.GetPeriodFromString(_myvalue);
				Period  that1 = DateTimeUtilities.GetPeriodFromString(operand.GetValue());
				//periods are compared through their standard durations
				Duration thiz_d = thiz1.toStandardDuration();
				Duration that_d = that1.toStandardDuration();
				// PT1H and PT60M are equal here, since both give 3,600,000 ms.
				if (thiz_d.isEqual(that_d))
					return true;
				return false;
			// Reachable only if the stored kind somehow escaped the constructor check.
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " +
				StringUtils.join(GetAcceptedTypes(), ","));
		}
	}

	@Override
	public boolean NEQ(CdtString operand) throws IllegalArgumentException, NullArgumentException 
	{
		final String my_name = "NEQ";
		_t.info(my_name, "Invoking '!this.EQU(operand)'. So the next set of traces with method name 'EQU' should be read as NEQ...");
		// The null and kind checks happen inside EQU, so NEQ throws the same exceptions EQU does.
		return !this.EQU(operand);
	}

	@Override
	public boolean LES(CdtString operand) throws IllegalArgumentException, NullArgumentException 
	{
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		Snippets.ThrowIfNotTheSameType(_mytype, operand.GetType());
	
		final String my_name = "LES";
		switch (_mytype)
		{
			case "String":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + String.class.getSimpleName());
				// Ordering ignores case, so "apple" LES "Banana" is true because 'a' sorts before
				// 'b', even though uppercase 'B' precedes lowercase 'a' in a case-sensitive
				// compare.
				if (_myvalue.compareToIgnoreCase( operand.GetValue()) < 0)
					return true;
				return false;
			case "DateAsString":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + "DateAsString");
				DateTime thiz = DateTimeUtilities.GetDateFromString(_myvalue, new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
				DateTime that = DateTimeUtilities.GetDateFromString(operand.GetValue(), new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
				// Strictly before; equal instants give false, and LEQ adds that case through EQU.
				if (thiz.isBefore( that))
					return true;
				return false;
			case "PeriodAsString":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + "PeriodAsString");
				Period thiz1 = DateTimeUtilities.GetPeriodFromString(_myvalue);
				Period  that1 = DateTimeUtilities.GetPeriodFromString(operand.GetValue());
				//periods are compared through their standard durations
				Duration thiz_d = thiz1.toStandardDuration();
				Duration that_d = that1.toStandardDuration();
				// Strictly shorter; equal durations such as PT1H and PT60M give false here.
				if (thiz_d.isShorterThan(that_d))
					return true;
				return false;
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " +
					StringUtils.join(GetAcceptedTypes(), ","));
		}
	}

	@Override
	public boolean LEQ(CdtString operand) throws IllegalArgumentException, NullArgumentException 
	{
		final String my_name = "LEQ";
		_t.info(my_name, "Invoking 'this.LES(operand) || this.EQU(operand)'. So the next set of traces with method name 'LES' or 'EQU' should be read as LEQ...");
		// EQU runs only when LES is false, so both values get parsed a second time in that case.
		return this.LES(operand) || this.EQU(operand);
	}

	@Override
	public boolean GRT(CdtString operand) throws IllegalArgumentException, NullArgumentException 
	{
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		Snippets.ThrowIfNotTheSameType(_mytype, operand.GetType());
	
		final String my_name = "GRT";
		switch (_mytype)
		{
			case "String":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + String.class.getSimpleName());
				// Case is ignored here too, mirroring LES, so "Banana" GRT "apple" is true.
				if (_myvalue.compareToIgnoreCase( operand.GetValue()) > 0)
					return true;
				return false;
			case "DateAsString":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + "DateAsString");
				DateTime thiz = DateTimeUtilities.GetDateFromString(_myvalue, new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
				DateTime that = DateTimeUtilities.GetDateFromString(operand.GetValue(), new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
				// Strictly after; same-instant values with different offsets give false.
				if (thiz.isAfter(that ))
					return true;
				return false;
			case "PeriodAsString":
				_t.info(my_name, "Comparing '" + _myvalue + " & " + operand.GetValue() + " as " + "PeriodAsString");
				Period thiz1 = DateTimeUtilities.GetPeriodFromString(_myvalue);
				Period that1 = DateTimeUtilities.GetPeriodFromString(operand.GetValue());
				//periods are compared through their standard durations
				Duration thiz_d = thiz1.toStandardDuration();
				Duration that_d = that1.toStandardDuration();
				// PT2H is longer than PT90M (7,200,000 ms against 5,400,000 ms), so the result is
				// true.
				if (thiz_d.isLongerThan(that_d))
					return true;
				return false;
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " +
					StringUtils.join(GetAcceptedTypes(), ","));
		}
	}

	@Override
	public boolean GEQ(CdtString operand) throws IllegalArgumentException, NullArgumentException 
	{
		final String my_name = "GEQ";
		_t.info(my_name, "Invoking 'this.GRT(operand) || this.EQU(operand)'. So the next set of traces with method name 'GRT' or 'EQU' should be read as GEQ...");
		// Same short-circuit as LEQ: EQU is evaluated only when GRT is false.
		return this.GRT(operand) || this.EQU(operand);
	}
	
	@Override
	public boolean CONTAINS(CdtString operand) throws IllegalArgumentException, UnsupportedOperationException, NullArgumentException 
	{
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		final String my_name = "CONTAINS";
		
		switch (_mytype)
		{
			case "String":
				// The kind check sits only in this branch, so a date or period receiver throws
				// UnsupportedOperationException whatever the operand's kind.
				Snippets.ThrowIfNotTheSameType(_mytype, operand.GetType());
				_t.info(my_name, _myvalue + " & " + operand.GetValue() + " as " + String.class.getSimpleName());
				// Unlike EQU this test is case-sensitive: "Hello" CONTAINS "ell" is true, "ELL" is
				// false, and an empty operand always gives true.
				if (_myvalue.contains(operand.GetValue()))
					return true;
				return false;
			case "DateAsString":
				throw new UnsupportedOperationException("CONTAINS is unsupported for DateAsString type!");
			case "PeriodAsString":
				throw new UnsupportedOperationException("CONTAINS is unsupported for PeriodAsString type!");				
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " +
							StringUtils.join(GetAcceptedTypes(), ","));
		}		
	}

	/**
	 * Utility method to add a period to (or subtract it from) a date
	 * @param date date in the DateAsString format
	 * @param period period in the PeriodAsString format
	 * @param minus true to subtract the period, false to add it
	 * @return the adjusted date as a DateAsString CdtString
	 * @throws IllegalArgumentException
	 * @throws ParseException 
	 */
	private CdtString AdjustDateByPeriod(String date, String period, boolean minus) throws IllegalArgumentException, ParseException
	{
		// The date must match the same fixed pattern used by the comparisons, or parsing fails
		// before any arithmetic.
		DateTime d = DateTimeUtilities.GetDateFromString(date, new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
		Period p = DateTimeUtilities.GetPeriodFromString(period);
		String adjusted; 
		// Joda adds period fields to the calendar, so P1D moves to the same wall time on the next
		// day.
		if (!minus) 
			adjusted = DateTimeUtilities.GetStringFromDate( d.plus(p), "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ");
		else
			adjusted = DateTimeUtilities.GetStringFromDate( d.minus(p), "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ");
	    
		// Formatting back with the same pattern lets the result feed directly into further
		// comparisons or arithmetic.
		return new CdtString(adjusted, "DateAsString");
	}

	@Override
	public CdtString PLUS(CdtString operand) throws IllegalArgumentException, ParseException, UnsupportedOperationException, NullArgumentException 
	{
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
	
		final String my_name = "PLUS";
		// The branch is chosen by the receiver's kind and then by the operand's kind; no same-kind
		// check applies, since mixed kinds are the supported case.
		switch (_mytype)
		{
			case "String":
				throw new UnsupportedOperationException("PLUS is unsupported for " + String.class.getSimpleName() + " type!");
			case "DateAsString":
				if (operand.GetType().equalsIgnoreCase("PeriodAsString"))
				{
					_t.info(my_name, "DateAsString=" + _myvalue + " & " + "PeriodAsString" + "=" + operand.GetValue());
						// Date PLUS period yields a date.
						return AdjustDateByPeriod(_myvalue, operand.GetValue(), false);
				}		
				throw new UnsupportedOperationException("PLUS is ONLY supported between DateAsString and PeriodAsString types!");
			case "PeriodAsString":
				if (operand.GetType().equalsIgnoreCase("DateAsString"))
				{
					_t.info(my_name, "DateAsString=" + operand.GetValue() + " & " + "PeriodAsString" + "=" + _myvalue);
						// Arguments are swapped so period PLUS date equals date PLUS period and
						// still yields a DateAsString.
						return AdjustDateByPeriod(operand.GetValue(), _myvalue, false);
				}
				else if (operand.GetType().equalsIgnoreCase("PeriodAsString"))
				{
					_t.info(my_name, _myvalue + " & " + operand.GetValue() + " as " + "PeriodAsString");
					Period thiz = DateTimeUtilities.GetPeriodFromString(_myvalue);
					Period that = DateTimeUtilities.GetPeriodFromString(operand.GetValue());
					// PT90M PLUS PT30M gives PT120M, which normalizedStandard turns into PT2H
					// before formatting.
					String total = DateTimeUtilities.GetStringFromPeriod(thiz.plus(that).normalizedStandard());
					return new CdtString(total, "PeriodAsString");
				}
				throw new UnsupportedOperationException("PLUS is NOT supported between "+_mytype+" and "+operand.GetType()+" types!");
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " +
						   StringUtils.join(GetAcceptedTypes(), ","));
		}
	}

	@Override
	public CdtString MINUS(CdtString operand) throws IllegalArgumentException,ParseException, UnsupportedOperationException, NullArgumentException 
	{
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
	
		final String my_name = "MINUS";
		switch (_mytype)
		{
			case "String":
				throw new UnsupportedOperationException("MINUS is unsupported for " + String.class.getSimpleName() + " type!");
			case "DateAsString":
				if (operand.GetType().equalsIgnoreCase("PeriodAsString"))
				{
					_t.info(my_name, "DateAsString=" + _myvalue + " & " + "PeriodAsString" + "=" + operand.GetValue());
						// Date MINUS period subtracts the period, so MINUS P1D gives the same wall
						// time one day earlier.
						return AdjustDateByPeriod(_myvalue, operand.GetValue(), true);
				}
				throw new UnsupportedOperationException("MINUS is NOT supported between "+_mytype+" and "+operand.GetType()+" types!");
			case "PeriodAsString":
				if (operand.GetType().equalsIgnoreCase("DateAsString"))
				{
					_t.info(my_name, "DateAsString=" + operand.GetValue() + " & " + "PeriodAsString" + "=" + _myvalue);
						// With the arguments swapped, period MINUS date also subtracts the period
						// from the date, giving the same result as date MINUS period.
						return AdjustDateByPeriod(operand.GetValue(), _myvalue, true);
				}
				else if (operand.GetType().equalsIgnoreCase("PeriodAsString"))
				{
					_t.info(my_name, _myvalue + " & " + operand.GetValue() + " as " + "PeriodAsString");
					Period thiz = DateTimeUtilities.GetPeriodFromString(_myvalue);
					Period that = DateTimeUtilities.GetPeriodFromString(operand.GetValue());
					// PT1H MINUS PT90M gives a negative total that normalizes to PT-30M.
					String total = DateTimeUtilities.GetStringFromPeriod(thiz.minus(that).normalizedStandard());
					return new CdtString(total, "PeriodAsString");
				}
				throw new UnsupportedOperationException("MINUS is ONLY supported between DateAsString and PeriodAsString types!");
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " +
						   StringUtils.join(GetAcceptedTypes(), ","));
		}
	}

	@Override
	public CdtString MULTIPLY_BY(CdtString operand) throws UnsupportedOperationException
	{
		// Throws for every kind and operand, including null, before the operand is read.
		throw new UnsupportedOperationException("MULTIPLY_BY in not supported for types: " + StringUtils.join(GetAcceptedTypes()));
	}

	@Override
	public CdtString DIVIDE_BY(CdtString operand)
	{
		// Like MULTIPLY_BY, this throws unconditionally without inspecting the operand.
		throw new UnsupportedOperationException("DIVIDE_BY in not supported for types: " + StringUtils.join(GetAcceptedTypes()));
	}

}
