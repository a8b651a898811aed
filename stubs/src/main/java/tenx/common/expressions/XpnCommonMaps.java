// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions;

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

/**
 * The common expression functions and operators (name or symbol to class).
 */
public class XpnCommonMaps
{
	public final static HashMap<String, Class<? extends XfnBase>> COMMON_DEFAULT_XFN_MAP = new HashMap<String, Class<? extends XfnBase>>();
	public final static HashMap<String, Class<? extends XopBase>> COMMON_DEFAULT_XOP_MAP = new HashMap<String, Class<? extends XopBase>>();
	static
	{
		COMMON_DEFAULT_XFN_MAP.put("Now", XfnNow.class);
		COMMON_DEFAULT_XFN_MAP.put("TimezoneDiff", XfnTimeZoneDiff.class);
		COMMON_DEFAULT_XFN_MAP.put("Timezone", XfnTimeZone.class);
		COMMON_DEFAULT_XFN_MAP.put("DayOfWeek", XfnDayOfWeek.class);
		COMMON_DEFAULT_XFN_MAP.put("AsDate", XfnAsDate.class);
		COMMON_DEFAULT_XFN_MAP.put("AsTime", XfnAsTime.class);
		COMMON_DEFAULT_XFN_MAP.put("AsDateTime", XfnAsDateTime.class);
		COMMON_DEFAULT_XFN_MAP.put("DateToString", XfnDateToString.class);
		COMMON_DEFAULT_XFN_MAP.put("Padded", XfnPadded.class);
		COMMON_DEFAULT_XFN_MAP.put("AsList", XfnAsList.class);
		COMMON_DEFAULT_XFN_MAP.put("ListContains", XfnListContains.class);
		COMMON_DEFAULT_XFN_MAP.put("WaitFor", XfnWaitFor.class);
		COMMON_DEFAULT_XFN_MAP.put("If", XfnIf.class);
		COMMON_DEFAULT_XFN_MAP.put("PathPart", XfnPathPart.class);
		COMMON_DEFAULT_XFN_MAP.put("Value", XfnValue.class);
		COMMON_DEFAULT_XFN_MAP.put("Key", XfnKey.class);
		COMMON_DEFAULT_XFN_MAP.put("JsonRecordIndex", XfnJsonRecordIndex.class);

		COMMON_DEFAULT_XOP_MAP.put("+", XopPlus.class);
		COMMON_DEFAULT_XOP_MAP.put("-", XopMinus.class);
		COMMON_DEFAULT_XOP_MAP.put("*", XopMultiply.class);
		COMMON_DEFAULT_XOP_MAP.put("/", XopDivide.class);
		COMMON_DEFAULT_XOP_MAP.put("%", XopModulus.class);
		COMMON_DEFAULT_XOP_MAP.put("&&", XopAnd.class);
		COMMON_DEFAULT_XOP_MAP.put("||", XopOr.class);
		COMMON_DEFAULT_XOP_MAP.put("!", XopNot.class);
		COMMON_DEFAULT_XOP_MAP.put("==", XopEQU.class);
		COMMON_DEFAULT_XOP_MAP.put("!=", XopNEQ.class);
		COMMON_DEFAULT_XOP_MAP.put(">", XopGRT.class);
		COMMON_DEFAULT_XOP_MAP.put(">=", XopGEQ.class);
		COMMON_DEFAULT_XOP_MAP.put("<", XopLES.class);
		COMMON_DEFAULT_XOP_MAP.put("<=", XopLEQ.class);
		COMMON_DEFAULT_XOP_MAP.put("=@", XopContains.class);
	}
}
