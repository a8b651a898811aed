// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels;

/**
 * An input channel: finds its trigger files and runs the action each one names.
 */
public interface IChannel
{
	/** Runs the actions of the trigger files found now; returns how many files were taken. */
	int process() throws Exception;
}
