package tenx.nprep.core.cdt;

/**
 * Common relational operations supported by CDTs 
 *
 * @param <T> CdtBase derived class
 */
public interface ICdtRelationalOperators<T>
{
	/**
	 * CdtString builds NEQ, LEQ and GEQ from EQU, LES and GRT.
	 */
	boolean EQU(T operand);
	boolean NEQ(T operand);
	boolean LES(T operand);
	boolean LEQ(T operand);
	boolean GRT(T operand);
	boolean GEQ(T operand);
}
