// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.ring.common;

/**
 * Keys of the job data the schedule action passes on with every job it schedules.
 */
public class RingProperty
{
	public static final String COMMON_RING_MASTER_BACKLOG_WRITER = "common.ring.master.backlog.writer";
	public static final String COMMON_RING_ID = "common.ring.id";

	private RingProperty()
	{
	}
}
