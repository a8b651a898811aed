// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.json;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.XpnJsonRecordState;
import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtString;
import tenx.common.expressions.functions.XfnBase;

/** Key(): the field name of the current JSON record in its parent ("" inside an array). */
public class XfnKey extends XfnBase
{
	public XfnKey(XpnState xState, String appName)
	{
		super("Key", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(0);
	}

	@Override
	protected void checkForRequiredStates() throws Exception
	{
		throwIfStateNotFound(XpnJsonRecordState.STATE_KEY);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		XpnJsonRecordState rec = (XpnJsonRecordState) _xState.getState(XpnJsonRecordState.STATE_KEY);
		return new XdtString(rec.getKey() == null ? "" : rec.getKey());
	}
}
