// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common;

/**
 * The runtime state of a job, handed to expressions by name.
 */
public abstract class BaseRuntimeState {
}
