package tenx.nprep.core.cdt;

/**
 * Common logical operations supported by CDTs
 *
 * @param <T> CdtBase derived class.
 */
public interface ICdtLogicalOperators<T>
{
	/**
	 * CdtString does not implement this interface.
	 */
	boolean AND(T operand);
	boolean OR(T operand);
}
