package tenx.nprep.core.cdt;

import java.io.Serializable;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * This data type wraps all numbers: integers, longs, floats or doubles. 
 */
public class CdtNumber extends CdtBase implements ICdtArithmeticOperators<CdtNumber>, ICdtRelationalOperators<CdtNumber>, ICdtReadable<Number>, Serializable {
	/**
	 * The serialized form holds the value, type and precision fields, so change this when those
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A fresh array is built on each call, so a caller changing it cannot alter the list used for
	 * validation and error messages.
	 */
	@Override protected String[] GetAcceptedTypes() {
		String[] acceptedTypes = new String[] { "Int", "Long", "Float", "Double" };
		return acceptedTypes;
	}

	private Number _myvalue;
	private String _mytype;
	/**
	 * One absolute tolerance is shared by all Float and Double comparisons. Changing it shifts
	 * EQU, LES, GRT and the combined operators together.
	 */
	private float _precision = 0.00001f;
	
	/**
	 * Both arguments are checked before any field is set. The type must match an entry of
	 * GetAcceptedTypes exactly, including case, because every switch compares these strings.
	 */
	public CdtNumber(Number value, String type)
	throws NullArgumentException, IllegalArgumentException {
		Snippets.ThrowIfNull(value, "'value' cannot be null!");
		Snippets.ThrowIfNull(type, "'type' cannot be null!");
		Snippets.ThrowIfNotAcceptedType(GetAcceptedTypes(), type);
		_t = new Tracer("", "CdtNumber");
		_myvalue = value;
		_mytype = type;
	}
	
	@Override public String GetType() {
		return _mytype;
	}

	@Override public Number GetValue() {
		return _myvalue;
	}

	
	/**
	 * EQU: Returns true when the two numbers are equal, false otherwise.
	 * For 'Float' and 'Double', a 'precision' factor is used to decide equality based on how many decimals make up the difference.
	 */
	@Override public boolean EQU(CdtNumber operand) throws IllegalArgumentException {
		String my_name = "EQU";
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		// The operand is always read in this object's type, whatever its own type is. A Float 3.7
		// compared from an Int 3 becomes 3 and is equal, so a.EQU(b) and b.EQU(a) can differ.
		switch (_mytype) {
			case "Int":
				_t.info(my_name, "Comparing " + _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Int");
				if (_myvalue.intValue() == operand.GetValue().intValue()) return true;
				else return false;
			case "Long":
				_t.info(my_name, "Comparing " + _myvalue.longValue() + " & " + operand.GetValue().longValue() + " as " + "Long");
				if (_myvalue.longValue() == operand.GetValue().longValue()) return true;
				else return false;
			case "Float":
				_t.info(my_name, "Comparing " + _myvalue.floatValue() + " & " + operand.GetValue().floatValue() + " as " + "Float");
				// Equality uses an absolute tolerance, not a relative one, so 0.000001 and
				// 0.000009 compare equal. NaN never passes the test, so NaN is never equal to
				// anything, itself included.
				if (Math.abs(_myvalue.floatValue() - operand.GetValue().floatValue()) <= _precision) return true;
				else return false;
			case "Double":
				_t.info(my_name, "Comparing " + _myvalue.doubleValue() + " & " + operand.GetValue().doubleValue() + " as " + "Double");
				if (Math.abs(_myvalue.doubleValue() - operand.GetValue().doubleValue()) <= _precision) return true;
				else return false;
			// The constructor validates the type, so this branch only guards against the accepted
			// list and the switch cases falling out of step.
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " + StringUtils.join(GetAcceptedTypes(), ","));
		}
	}

	/** 
	 * NEQ: Returns 'NOT(EQU)'.
	 */
	@Override public boolean NEQ(CdtNumber operand) throws IllegalArgumentException {
		String my_name = "NEQ";
		_t.info(my_name, "Invoking '!this.EQU(operand)'. So the next set of traces with method name 'EQU' should be read as NEQ...");
		// The null check happens inside EQU, so a null operand is rejected with the same message
		// as there.
		return !this.EQU(operand);
	}

	/**
	 * LES: Returns true if the current object _myvalue is less than 'operand'.
	 * For 'Float' and 'Double', a 'precision' factor is used to decide equality based on how many decimals make up the difference.
	 */
	@Override public boolean LES(CdtNumber operand) throws IllegalArgumentException {
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		String my_name = "LES";
		switch (_mytype) {
			case "Int":
				_t.info(my_name, "Comparing " + _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Int");
				if (_myvalue.intValue() < operand.GetValue().intValue()) return true;
				else return false;
			case "Long":
				_t.info(my_name, "Comparing " + _myvalue.longValue() + " & " + operand.GetValue().longValue() + " as " + "Long");
				if (_myvalue.longValue() < operand.GetValue().longValue()) return true;
				else return false;
			case "Float":
				_t.info(my_name, "Comparing " + _myvalue.floatValue() + " & " + operand.GetValue().floatValue() + " as " + "Float");
				// Adding _precision makes this a strict "less by more than the tolerance" test.
				// For 1.0 vs 1.000005, 1.0 - 1.000005 + 0.00001 = 0.000005, which is not below 0,
				// so LES is false while EQU is true. Apart from rounding, LES and EQU never both
				// hold.
				if (_myvalue.floatValue() - operand.GetValue().floatValue() + _precision < 0f) return true;
				else return false;
			case "Double":
				_t.info(my_name, "Comparing " + _myvalue.doubleValue() + " & " + operand.GetValue().doubleValue() + " as " + "Double");
				// Same strict test as the Float branch, with the float tolerance widened to
				// double.
				if (_myvalue.doubleValue() - operand.GetValue().doubleValue() + _precision < 0) return true;
				else return false;
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " + StringUtils.join(GetAcceptedTypes(), ","));
		}
	}

	/** 
	 * LEQ: Returns '(LES OR EQU)'
	 * For 'Float' and 'Double', a 'precision' factor is used to decide equality based on how many decimals make up the difference.
	 */
	@Override public boolean LEQ(CdtNumber operand) throws IllegalArgumentException {
		String my_name = "LEQ";
		_t.info(my_name, "Invoking 'this.LES(operand) || this.EQU(operand)'. So the next set of traces with method name 'LES' or 'EQU' should be read as LEQ...");
		// LES excludes values within the tolerance, so EQU is needed to cover them. LES runs first
		// and EQU is skipped when LES holds, so the traces show one or both calls.
		return this.LES(operand) || this.EQU(operand);
	}

	/**
	 * GRT: Returns true if the current object _myvalue is greater than 'operand'.
	 * For 'Float' and 'Double', a 'precision' factor is used to decide equality based on how many decimals make up the difference.
	 */
	@Override public boolean GRT(CdtNumber operand) throws IllegalArgumentException {
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		String my_name = "GRT";
		switch (_mytype) {
			case "Int":
				_t.info(my_name, "Comparing " + _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Int");
				if (_myvalue.intValue() > operand.GetValue().intValue()) return true;
				else return false;
			case "Long":
				_t.info(my_name, "Comparing " + _myvalue.longValue() + " & " + operand.GetValue().longValue() + " as " + "Long");
				if (_myvalue.longValue() > operand.GetValue().longValue()) return true;
				else return false;
			case "Float":
				_t.info(my_name, "Comparing " + _myvalue.floatValue() + " & " + operand.GetValue().floatValue() + " as " + "Float");
				if (_myvalue.floatValue() - operand.GetValue().floatValue() - _precision > 0f) return true;
				else return false;
			case "Double":
				_t.info(my_name, "Comparing " + _myvalue.doubleValue() + " & " + operand.GetValue().doubleValue() + " as " + "Double");
				if (_myvalue.doubleValue() - operand.GetValue().doubleValue() - _precision > 0) return true;
				else return false;
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " + StringUtils.join(GetAcceptedTypes(), ","));
		}
	}

	/** 
	 * GEQ: Returns '(GRT OR EQU)'
	 * For 'Float' and 'Double', a 'precision' factor is used to decide equality based on how many decimals make up the difference.
	 */
	@Override public boolean GEQ(CdtNumber operand) throws IllegalArgumentException {
		String my_name = "GEQ";
		_t.info(my_name, "Invoking 'this.GRT(operand) || this.EQU(operand)'. So the next set of traces with method name 'GRT' or 'EQU' should be read as GEQ...");
		// GRT is tried first and EQU only runs when it returns false, so the traces show one or
		// both calls.
		return this.GRT(operand) || this.EQU(operand);
	}
	
	/**
	 * PLUS: Arithmetically add two objects. 
	 * If I am an 'Int', get the operand to cast itself as 'Int' and then the two will be added. Result is an 'Int'.
	 * If I am a 'Long', get the operand to cast itself as 'Long' and then the two will be added. Result is of type 'Long'.
	 * If I am a 'Float', get the operand to cast itself as 'Float' and then the two will be added. Result is of type 'Float'.
	 */
	@Override public CdtNumber PLUS(CdtNumber operand) throws IllegalArgumentException {
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		String my_name = "PLUS";
		Number result;
		switch (_mytype) {
			case "Int":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Int");
				// Int and Long results wrap on overflow without error: Integer.MAX_VALUE + 1 gives
				// Integer.MIN_VALUE.
				result = (_myvalue.intValue() + operand.GetValue().intValue());
				break;
			case "Long":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Long");
				result = (_myvalue.longValue() + operand.GetValue().longValue());
				break;
			case "Float":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Float");
				result = (_myvalue.floatValue() + operand.GetValue().floatValue());
				break;
			case "Double":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Double");
				result = (_myvalue.doubleValue() + operand.GetValue().doubleValue());
				break;
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " + StringUtils.join(GetAcceptedTypes(), ","));
		}
		// The result always carries this object's type, so the left operand decides the type of
		// the whole expression.
		return new CdtNumber(result, _mytype);
	}
	
	/**
	 * MINUS: Arithmetically subtract 'operand' from 'this'. 
	 * If I am an 'Int', get the operand to cast itself as 'Int' and then the subtraction will occur. Result is an 'Int'.
	 * If I am a 'Long', get the operand to cast itself as 'Long' and then the subtraction will occur. Result is of type 'Long'.
	 * If I am a 'Float', get the operand to cast itself as 'Float' and then the subtraction will occur. Result is of type 'Float'.
	 */
	@Override public CdtNumber MINUS(CdtNumber operand) throws IllegalArgumentException {
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		String my_name = "MINUS";
		Number result;
		switch (_mytype) {
			case "Int":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Int");
				result = (_myvalue.intValue() - operand.GetValue().intValue());
				break;
			case "Long":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Long");
				result = (_myvalue.longValue() - operand.GetValue().longValue());
				break;
			case "Float":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Float");
				result = (_myvalue.floatValue() - operand.GetValue().floatValue());
				break;
			case "Double":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Double");
				result = (_myvalue.doubleValue() - operand.GetValue().doubleValue());
				break;
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " + StringUtils.join(GetAcceptedTypes(), ","));
		}
		return new CdtNumber(result, _mytype);
	}

	/**
	 * MULTIPLY_BY: Arithmetically multiply two objects. 
	 * If I am an 'Int', get the operand to cast itself as 'Int' and then the multiplication will occur. Result is an 'Int'.
	 * If I am a 'Long', get the operand to cast itself as 'Long' and then the multiplication will occur. Result is of type 'Long'.
	 * If I am a 'Float', get the operand to cast itself as 'Float' and then the multiplication will occur. Result is of type 'Float'.
	 */
	@Override public CdtNumber MULTIPLY_BY(CdtNumber operand) throws IllegalArgumentException {
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		String my_name = "MULTIPLY_BY";
		Number result;
		switch (_mytype) {
			case "Int":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Int");
				result = (_myvalue.intValue() * operand.GetValue().intValue());
				break;
			case "Long":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Long");
				result = (_myvalue.longValue() * operand.GetValue().longValue());
				break;
			case "Float":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Float");
				result = (_myvalue.floatValue() * operand.GetValue().floatValue());
				break;
			case "Double":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Double");
				result = (_myvalue.doubleValue() * operand.GetValue().doubleValue());
				break;
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " + StringUtils.join(GetAcceptedTypes(), ","));
		}
		return new CdtNumber(result, _mytype);
	}

	/**
	 * DIVIDE_BY: Arithmetically divide 'this' by 'operand'. 
	 * If I am an 'Int', get the operand to cast itself as 'Int' and then the division will occur. Result is an 'Int'.
	 * If I am a 'Long', get the operand to cast itself as 'Long' and then the division will occur. Result is of type 'Long'.
	 * If I am a 'Float', get the operand to cast itself as 'Float' and then the division will occur. Result is of type 'Float'.
	 */
	@Override public CdtNumber DIVIDE_BY(CdtNumber operand) throws IllegalArgumentException {
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		String my_name = "DIVIDE_BY";
		Number result;
		switch (_mytype) {
			case "Int":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Int");
				// Integer division truncates toward zero (7 / 2 = 3, -7 / 2 = -3), and a zero
				// divisor throws ArithmeticException. The Float and Double branches yield Infinity
				// or NaN instead.
				result = (_myvalue.intValue() / operand.GetValue().intValue());
				break;
			case "Long":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Long");
				result = (_myvalue.longValue() / operand.GetValue().longValue());
				break;
			case "Float":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Float");
				result = (_myvalue.floatValue() / operand.GetValue().floatValue());
				break;
			case "Double":
				_t.info(my_name, _myvalue.intValue() + " & " + operand.GetValue().intValue() + " as " + "Double");
				result = (_myvalue.doubleValue() / operand.GetValue().doubleValue());
				break;
			default: throw new IllegalArgumentException("'" + _mytype + "' is not an accepted type! Accepted types: " + StringUtils.join(GetAcceptedTypes(), ","));
		}
		return new CdtNumber(result, _mytype);
	}

}
