package tenx.nprep.core.cdt;

/**
 * Common operations supported by String-based CDTs 
 *
 * @param <T> CdtBase derived class.
 */
public interface ICdtStringOperators<T>
{
	/**
	 * CdtString supports this for its String type only, case-sensitively.
	 */
	boolean CONTAINS(T operand);	
}
