// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.json;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.XpnJsonRecordState;
import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.functions.XfnBase;

/** JsonRecordIndex(): the position of the current JSON record in its set, from 0. */
public class XfnJsonRecordIndex extends XfnBase
{
	public XfnJsonRecordIndex(XpnState xState, String appName)
	{
		super("JsonRecordIndex", xState);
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
		return new XdtNumber(rec.getIndex());
	}
}
