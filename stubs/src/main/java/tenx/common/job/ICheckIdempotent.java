// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.job;

import tenx.common.json.JobJson;

/**
 * Tells whether a job instance may run, and records that it ran.
 */
public interface ICheckIdempotent {
	boolean canExecute(JobJson job) throws Exception;

	void markAsProcessed(JobJson job) throws Exception;
}
