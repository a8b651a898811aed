// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.job;

/**
 * A job the scheduler or the start runs.
 */
public interface IJob {
	void execute() throws Exception;

	String getId() throws Exception;

	String getGroupId() throws Exception;
}
