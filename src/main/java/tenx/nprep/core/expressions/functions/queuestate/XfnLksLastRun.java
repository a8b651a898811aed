/*
 * Expression function that returns the last finish time of a queue, as stored in the LKS. With no
 * arguments it reads through the running queue's existing gate. With two UUID arguments it opens a
 * fresh gate to the lookup node of the named workflow and queue. Each read happens while the gate
 * is locked. The timestamp is then taken from the global value named lastFinishTimestamp and
 * wrapped as a date-time result.
 */
package tenx.nprep.core.expressions.functions.queuestate;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtDateTime;
import tenx.common.expressions.functions.XfnBase;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.expressions.XpnNprepConstants;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.LksLookupJson;
import tenx.nprep.core.json.LksUriJson;
import tenx.nprep.core.queues.BasicQueueState;
import tenx.nprep.core.zookeeper.LksGate;

/**
 * 
 * This function looks up the LKS to retrieve the last run date time 
 * The address of the lookup is provided as two parameters, in order, the workflow node and queue node 
 * The current workflow and queue ids will be used if no parameters were provided
 * 
 */
public class XfnLksLastRun extends XfnBase
{
    // ====================================================================================================================
    // private fields 

    // These are constants used to lookup the last run from the queue LKS gate    
    private static final String QUEUE_LAST_RUN_LKS_KEY = "lastFinishTimestamp";
    /**
     * Path under the lookup node, giving "Global/lastFinishTimestamp"; the bare key is used again
     * to pull the value out of the data read.
     */
    private static final String QUEUE_LAST_RUN_LKS_KEYPATH = "Global/" + QUEUE_LAST_RUN_LKS_KEY;
    
    private Tracer _t;
    private static final String _className = "XfnLksLastRun";
    private String _appName = null;

    // ====================================================================================================================
    // constructors 

    public XfnLksLastRun(XpnState xState, String appName) throws Exception
    {
        super(XpnNprepConstants.XFN_QUEUESTATE_LKS_LAST_RUN, xState);
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
        _appName = appName;
        _t = new Tracer(_appName, _className);
        setSupportedParameterCount();
        initialize();
    }

    // ====================================================================================================================
    // protected methods

    @Override
    protected void initialize()
    {
        // Do nothing
    }

    // ====================================================================================================================
    // public methods

    @Override
    public XdtBase evaluate(List<XdtBase> params) throws Exception
    {
        String my_name = "evaluate";
        super.evaluate(params);
        Snippets.ThrowIfNull(params, "parms cannot be null!");
        
        int numOfParams = params.size();
        super.throwIfNotSupportedParameterCount(numOfParams);
        String queueId = null;
        String workflowId = null;
        String expString = null;
        LksGate lksGate = null;
        LksDataJson data = null;
                
        // Read the last run data from the LKS
        if (numOfParams == 0)
        {
            // The queue state is checked only in this branch, since the two-argument form does not
            // need it.
            throwIfStateNotFound(XpnNprepConstants.XPN_STATE_KEY_Q_STATE);            
            BasicQueueState qState = (BasicQueueState) _xState.getState(XpnNprepConstants.XPN_STATE_KEY_Q_STATE);
            queueId = qState.GetQueueJson().getJobId();
            workflowId = qState.GetQueueJson().getGroupId();
            expString = getName() + "()";
            // The queue's gate is only locked and unlocked here, not closed, so it stays open for
            // the queue state after this call.
            lksGate = qState.GetLksGate();
            lksGate.lock();
            try
            {
                // The read happens while the lock is held, and the finally block releases the lock
                // even if the read throws.
                data = lksGate.read();
            }
            finally
            {
                lksGate.unlock();
            }
        } else if (numOfParams == 2)
        {
            XdtBase operand1 = params.get(0);
            XdtBase operand2 = params.get(1);
            // Argument order matters: the first is the workflow id and the second the queue id.
            workflowId = operand1.toString();
            queueId = operand2.toString();
            Snippets.ThrowIfNotUuid(workflowId);
            Snippets.ThrowIfNotUuid(queueId);
            expString = getName() + "(" + operand1.getOriginal() + "," + operand2.getOriginal() + ")";
            // Builds the URI of the lookup node for that workflow and queue at the last-run key
            // path.
            LksUriJson lksUri = new LksUriJson(LksLookupJson.getLksLookupNode(workflowId, queueId, QUEUE_LAST_RUN_LKS_KEYPATH),_appName);
            // This gate is created for this call only, so it is both unlocked and closed in
            // finally.
            lksGate = new LksGate (lksUri,null,_appName);
            try
            {
                lksGate.lock();
                data = lksGate.read();
            }
            finally
            {
                lksGate.unlock();
                lksGate.close();
            }
        }
        // Reads the global date stored under lastFinishTimestamp from whichever gate produced the
        // data.
        DateTime d =data.GetGlobalDateValue(QUEUE_LAST_RUN_LKS_KEY);
        XdtDateTime result = new XdtDateTime(d);
        result.setOriginal(expString);    
        _t.debug(my_name, "EXP:: " + result.getOriginal() + "===>" + result.toString());
        return result;
    }

    // ====================================================================================================================
    // private/protected methods

    protected void setSupportedParameterCount()
    {
        // Zero or two arguments; a single argument is rejected by the count check in evaluate.
        _supportedParameterCounts = Arrays.asList(0, 2);
    }

    /**
     * Left empty because only the zero-argument form needs the queue state, and evaluate checks
     * for it in that branch.
     */
    @Override
    protected void checkForRequiredStates() throws Exception
    {
        
    }
    

}
