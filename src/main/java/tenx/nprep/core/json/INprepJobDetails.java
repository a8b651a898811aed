package tenx.nprep.core.json;

/**
 * Interface, linking the job details object with a client/project.
 */
public interface INprepJobDetails {
	/**
	 * Both values identify the owner of the job details.
	 */
	public String getClient();
	public String getProject();
}
