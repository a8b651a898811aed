/*
 * Read-only view of a typed constant: type tag, value, and read-as label.
 */
package tenx.nprep.core.json;

public interface IConstJson<T> {
	String GetType();
	T GetValue();
	String GetReadValueAs();
}
