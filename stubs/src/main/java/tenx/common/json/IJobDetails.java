// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.json;

/**
 * The ids and names of a job.
 */
public interface IJobDetails {
	String getInstanceId();

	String getGroupId();

	String getJobId();

	String getJobName();

	String getGroupName();
}
