/*
 * Builds two static lookup tables for the expression functions and operators. One maps function
 * names to function classes and the other maps operator symbols to operator classes. Both are
 * filled once, in the static initializer, when the class is first loaded. They store classes
 * rather than instances, so a lookup yields a type, not a ready object. The date, list,
 * conditional, JSON and general entries come from the common library. The three queue-state
 * entries are the functions in this package that read the queue state.
 */
package tenx.nprep.core.expressions;

import java.util.HashMap;

import tenx.common.expressions.functions.XfnBase;
import tenx.common.expressions.functions.conditional.XfnIf;
import tenx.common.expressions.functions.conditional.XfnWaitFor;
import tenx.common.expressions.functions.datetime.XfnAsDate;
import tenx.common.expressions.functions.datetime.XfnAsDateTime;
import tenx.common.expressions.functions.datetime.XfnAsTime;
import tenx.common.expressions.functions.datetime.XfnDateToString;
import tenx.common.expressions.functions.datetime.XfnDayOfWeek;
import tenx.common.expressions.functions.datetime.XfnNow;
import tenx.common.expressions.functions.datetime.XfnTimeZone;
import tenx.common.expressions.functions.datetime.XfnTimeZoneDiff;
import tenx.common.expressions.functions.general.XfnPadded;
import tenx.common.expressions.functions.json.XfnJsonRecordIndex;
import tenx.common.expressions.functions.json.XfnKey;
import tenx.common.expressions.functions.json.XfnPathPart;
import tenx.common.expressions.functions.json.XfnValue;
import tenx.common.expressions.functions.list.XfnAsList;
import tenx.common.expressions.functions.list.XfnListContains;
import tenx.common.expressions.operators.XopBase;
import tenx.common.expressions.operators.arithmetic.XopDivide;
import tenx.common.expressions.operators.arithmetic.XopMinus;
import tenx.common.expressions.operators.arithmetic.XopModulus;
import tenx.common.expressions.operators.arithmetic.XopMultiply;
import tenx.common.expressions.operators.arithmetic.XopPlus;
import tenx.common.expressions.operators.logical.XopAnd;
import tenx.common.expressions.operators.logical.XopNot;
import tenx.common.expressions.operators.logical.XopOr;
import tenx.common.expressions.operators.relational.XopEQU;
import tenx.common.expressions.operators.relational.XopGEQ;
import tenx.common.expressions.operators.relational.XopGRT;
import tenx.common.expressions.operators.relational.XopLEQ;
import tenx.common.expressions.operators.relational.XopLES;
import tenx.common.expressions.operators.relational.XopNEQ;
import tenx.common.expressions.operators.string.XopContains;
import tenx.nprep.core.expressions.functions.queuestate.XfnFetchedRowCount;
import tenx.nprep.core.expressions.functions.queuestate.XfnLksLastRun;
import tenx.nprep.core.expressions.functions.queuestate.XfnStepSuccess;

public class XpnNprepMaps
{
    /**
     * Keys are matched exactly, so "Now" and "now" would be different entries. Putting a duplicate
     * key replaces the earlier class. The map is public and mutable, and final only fixes the
     * reference, so callers can add or replace entries after the static block runs.
     */
    public final static HashMap<String,Class<? extends XfnBase>> NPREP_DEFAULT_XFN_MAP = new HashMap<String,Class<? extends XfnBase>>(); 
    /**
     * Operator keys are the literal symbol strings, so each symbol can map to only one class; "!"
     * sits here alongside the two-operand symbols.
     */
    public final static HashMap<String,Class<? extends XopBase>> NPREP_DEFAULT_XOP_MAP = new HashMap<String,Class<? extends XopBase>>();
    static {
        // Datetime
        NPREP_DEFAULT_XFN_MAP.put("Now",XfnNow.class);
        NPREP_DEFAULT_XFN_MAP.put("TimezoneDiff",XfnTimeZoneDiff.class);
        // "TimezoneDiff" and "Timezone" are separate exact keys; one being a prefix of the other
        // has no effect on HashMap lookup.
        NPREP_DEFAULT_XFN_MAP.put("Timezone",XfnTimeZone.class);
        NPREP_DEFAULT_XFN_MAP.put("DayOfWeek",XfnDayOfWeek.class);
        NPREP_DEFAULT_XFN_MAP.put("AsDate",XfnAsDate.class);
        NPREP_DEFAULT_XFN_MAP.put("AsTime",XfnAsTime.class);
        NPREP_DEFAULT_XFN_MAP.put("AsDateTime",XfnAsDateTime.class);
        NPREP_DEFAULT_XFN_MAP.put("DateToString",XfnDateToString.class);
        // General
        NPREP_DEFAULT_XFN_MAP.put("Padded",XfnPadded.class);
        // List        
        NPREP_DEFAULT_XFN_MAP.put("AsList",XfnAsList.class);
        NPREP_DEFAULT_XFN_MAP.put("ListContains",XfnListContains.class);
        // Conditional
        NPREP_DEFAULT_XFN_MAP.put("WaitFor",XfnWaitFor.class);
        NPREP_DEFAULT_XFN_MAP.put("If",XfnIf.class);
        // JSON
        NPREP_DEFAULT_XFN_MAP.put("PathPart", XfnPathPart.class);
        NPREP_DEFAULT_XFN_MAP.put("Value", XfnValue.class);
        NPREP_DEFAULT_XFN_MAP.put("Key", XfnKey.class);
        NPREP_DEFAULT_XFN_MAP.put("JsonRecordIndex", XfnJsonRecordIndex.class);
        // QueueState
        NPREP_DEFAULT_XFN_MAP.put(XpnNprepConstants.XFN_QUEUESTATE_LKS_LAST_RUN, XfnLksLastRun.class);
        NPREP_DEFAULT_XFN_MAP.put(XpnNprepConstants.XFN_QUEUESTATE_FETCHED_ROW_COUNT, XfnFetchedRowCount.class);
        NPREP_DEFAULT_XFN_MAP.put(XpnNprepConstants.XFN_QUEUESTATE_STEP_SUCCESS, XfnStepSuccess.class);        
        
        
        // Maths
        NPREP_DEFAULT_XOP_MAP.put("+",XopPlus.class);
        NPREP_DEFAULT_XOP_MAP.put("-",XopMinus.class);
        NPREP_DEFAULT_XOP_MAP.put("*",XopMultiply.class);
        NPREP_DEFAULT_XOP_MAP.put("/",XopDivide.class);
        NPREP_DEFAULT_XOP_MAP.put("%",XopModulus.class);
        // Logical
        NPREP_DEFAULT_XOP_MAP.put("&&",XopAnd.class);
        NPREP_DEFAULT_XOP_MAP.put("||",XopOr.class);
        NPREP_DEFAULT_XOP_MAP.put("!",XopNot.class);
        // Relational
        NPREP_DEFAULT_XOP_MAP.put("==",XopEQU.class);
        NPREP_DEFAULT_XOP_MAP.put("!=",XopNEQ.class);
        NPREP_DEFAULT_XOP_MAP.put(">",XopGRT.class);
        // ">=" is its own key and is not built from ">" and "=", so each relational form needs its
        // own entry.
        NPREP_DEFAULT_XOP_MAP.put(">=",XopGEQ.class);
        NPREP_DEFAULT_XOP_MAP.put("<",XopLES.class);
        NPREP_DEFAULT_XOP_MAP.put("<=",XopLEQ.class);
        // String
        NPREP_DEFAULT_XOP_MAP.put("=@",XopContains.class);
    }
    
}
