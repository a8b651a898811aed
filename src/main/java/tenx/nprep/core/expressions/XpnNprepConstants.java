/*
 * Shared string names for expression handling: a key under which the queue state is kept in the
 * expression state, and names of queue-state functions and values.
 */
package tenx.nprep.core.expressions;

public class XpnNprepConstants
{
    public static final String XPN_STATE_KEY_Q_STATE = "queueState";
    /**
     * These names are both the map keys under which the queue-state functions are registered and
     * the names those functions pass to their base class.
     */
    public static final String XFN_QUEUESTATE_FETCHED_ROW_COUNT = "FetchedRowCount";
    public static final String XFN_QUEUESTATE_STEP_SUCCESS = "StepSuccess";
    public static final String XFN_QUEUESTATE_LKS_LAST_RUN = "LksLastRun";
    public static final String XFN_QUEUESTATE_HAS_DATE_DIMENSION = "HasDateDimension";
    public static final String XFN_QUEUESTATE_FETCH_START_DATE = "FetchStartDate";
    public static final String XFN_QUEUESTATE_FETCH_END_DATE = "FetchEndDate";
    public static final String XFN_QUEUESTATE_HAS_ANOMALIES = "HasAnomalies";
    public static final String XFN_QUEUESTATE_ANOMALY_COUNT = "AnomalyCount";
    public static final String XFN_QUEUESTATE_IS_REUSING_CONNECTION = "IsResuingConnection";
}
