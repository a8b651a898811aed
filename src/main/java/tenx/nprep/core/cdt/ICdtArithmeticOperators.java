package tenx.nprep.core.cdt;

import java.text.ParseException;

/**
 * Common arithmetic (math) operations supported by CDTs
 *
 * @param <T> CdtBase derived class.
 */
public interface ICdtArithmeticOperators<T>
{
	T PLUS(T operand) 			throws IllegalArgumentException, ParseException;
	T MINUS(T operand) 			throws IllegalArgumentException, ParseException;
	/**
	 * Unlike PLUS and MINUS, these declare no checked ParseException.
	 */
	T MULTIPLY_BY(T operand);		
	T DIVIDE_BY(T operand); 		
}
