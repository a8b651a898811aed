/*
 * Exposes a CDT's stored value and the name of its kind.
 */
package tenx.nprep.core.cdt;

public interface ICdtReadable<T>
{
	T GetValue();
	String GetType();
}
