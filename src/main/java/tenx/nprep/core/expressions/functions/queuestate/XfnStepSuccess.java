/*
 * Expression function that reports whether a given step of the queue succeeded. It takes exactly
 * one argument, a step UUID, and reads the queue state from the shared expression state. It
 * returns that step's final boolean success output, tagged with the call text for the debug trace.
 */
package tenx.nprep.core.expressions.functions.queuestate;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.functions.XfnBase;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.expressions.XpnNprepConstants;
import tenx.nprep.core.queues.BasicQueueState;
import tenx.nprep.core.steps.StepOutput;

/**
 * 
 * This function looks up the state of the queue to retrieve whether a step succeeded
 * 
 */
public class XfnStepSuccess extends XfnBase
{
    // ====================================================================================================================
    // private fields 

    private Tracer _t;
    private static final String _className = "XfnStepSuccess";
    private String _appName = null;

    // ====================================================================================================================
    // constructors 

    public XfnStepSuccess(XpnState xState, String appName) throws Exception
    {
        super(XpnNprepConstants.XFN_QUEUESTATE_STEP_SUCCESS, xState);
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
        _appName = appName;
        _t = new Tracer(_appName, _className);
        setSupportedParameterCount();
        initialize();
    }

    // ====================================================================================================================
    // protected methods

    protected void setSupportedParameterCount()
    {
        // Exactly one argument; unlike FetchedRowCount there is no zero-argument form for the
        // current step.
        _supportedParameterCounts = Arrays.asList(1);
    }

    @Override
    protected void initialize()
    {

    }

    // ====================================================================================================================
    // public methods

    @Override
    public XdtBase evaluate(List<XdtBase> params) throws IllegalArgumentException, ParseException, InterruptedException, IOException, Exception
    {
        super.evaluate(params);
        String my_name = "evaluate";
        
        Snippets.ThrowIfNull(params, "params cannot be null!");

        // Read before the count check; checkForRequiredStates requires this key.
        BasicQueueState qState = (BasicQueueState) _xState.getState(XpnNprepConstants.XPN_STATE_KEY_Q_STATE);
        
        int numOfParams = params.size();
        super.throwIfNotSupportedParameterCount(numOfParams);

        String stepid = null;
        String expString = null;

        // Always true once the count check has passed, since one is the only supported count.
        if (numOfParams == 1)
        {
            XdtBase operand = params.get(0);
            stepid = operand.toString();
            // The argument must be a step UUID, otherwise evaluation stops here.
            Snippets.ThrowIfNotUuid(stepid);
            expString = getName() + "(" + operand.getOriginal() + ")";
        }

        // The step id must be a key in the step outputs, so StepSuccess(id) returns that step's
        // final success flag.
        XdtBoolean result = qState.GetStepOutputs().get(stepid).getFinalStateBoolean(StepOutput.STEP_SUCCESS);
        result.setOriginal(expString);
        _t.debug(my_name, "EXP:: " + result.getOriginal() + "===>" + result.toString());
        return result;
    }

    // ====================================================================================================================
    // private/protected methods

    @Override
    protected void checkForRequiredStates() throws Exception
    {
        // Evaluation casts this state to the queue state, so its presence is required up front.
        throwIfStateNotFound(XpnNprepConstants.XPN_STATE_KEY_Q_STATE);
    }

}
