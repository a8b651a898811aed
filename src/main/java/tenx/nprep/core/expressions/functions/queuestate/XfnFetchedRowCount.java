/*
 * Expression function that returns the fetched-row count recorded for one step of the queue. It
 * reads the queue state from the shared expression state. It takes the step id either from the
 * queue's current step, when called with no arguments, or from a single UUID argument. It returns
 * that step's final numeric output for the fetched-rows entry, tagged with the call text so the
 * debug trace shows the expression beside its value.
 */
package tenx.nprep.core.expressions.functions.queuestate;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.functions.XfnBase;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.expressions.XpnNprepConstants;
import tenx.nprep.core.queues.BasicQueueState;
import tenx.nprep.core.steps.StepOutput;

/**
 * 
 * This function looks up the state of the queue to retriever fetched row count data
 * 
 */
public class XfnFetchedRowCount extends XfnBase
{
    
    // ====================================================================================================================
    // private fields 
    
    private Tracer _t;
    private static final String _className = "XfnFetchedRowCount";
    private String _appName = null;

    // ====================================================================================================================
    // constructors 

    public XfnFetchedRowCount(XpnState xState, String appName) throws Exception
    {
        // Registers under the same constant used as this function's key in the function map.
        super(XpnNprepConstants.XFN_QUEUESTATE_FETCHED_ROW_COUNT, xState);
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
        _appName = appName;
        _t = new Tracer(_appName, _className);
        // Must run before evaluation, since evaluate checks the argument count against the list
        // set here.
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
        super.evaluate(params);
        String my_name = "evaluate";
        Snippets.ThrowIfNull(params, "parms cannot be null!");

        // The queue state is read before the argument count is checked; checkForRequiredStates
        // requires this key to be present.
        BasicQueueState qState = (BasicQueueState) _xState.getState(XpnNprepConstants.XPN_STATE_KEY_Q_STATE);
        
        int numOfParams = params.size();
        super.throwIfNotSupportedParameterCount(numOfParams);
        String stepid = null;
        String expString = null;
        
        // With no arguments the step is the one the queue is currently on, so FetchedRowCount()
        // gives the count for the running step.
        if (numOfParams == 0)
        {
            stepid = qState.getCurrentStepId();
            expString = getName() + "()";
        } else if (numOfParams == 1)
        {
            XdtBase operand = params.get(0);
            stepid = operand.toString();
            // The single argument must be a step UUID; anything else is rejected before the
            // lookup.
            Snippets.ThrowIfNotUuid(stepid);
            expString = getName() + "(" + operand.getOriginal() + ")";
        }
        
        // The step id must be a key in the queue's step outputs, and the value comes from that
        // step's final state.
        XdtNumber result = qState.GetStepOutputs().get(stepid).getFinalStateNumber(StepOutput.FETCHED_ROWS_COUNT);
        result.setOriginal(expString);
        _t.debug(my_name, "EXP:: " + result.getOriginal() + "===>" + result.toString());
        return result;
    }

    // ====================================================================================================================
    // private/protected methods

    protected void setSupportedParameterCount()
    {
        // Zero or one argument; any other count is rejected by the check in evaluate.
        _supportedParameterCounts = Arrays.asList(0, 1);
    }

    @Override
    protected void checkForRequiredStates() throws Exception
    {
        throwIfStateNotFound(XpnNprepConstants.XPN_STATE_KEY_Q_STATE);
    }

}
