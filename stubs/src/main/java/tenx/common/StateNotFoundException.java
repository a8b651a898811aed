// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common;

/**
 * A state that a caller needs was not found.
 */
public class StateNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public StateNotFoundException(String message) {
		super(message);
	}
}
