// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.advanced.string;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tenx.common.BaseRuntimeState;
import tenx.common.expressions.Expression;
import tenx.common.expressions.XpnCommonMaps;
import tenx.common.expressions.functions.XfnBase;
import tenx.common.expressions.operators.XopBase;

/**
 * Fills in a string: first every additional-info key (###key###) is replaced by its value, then every
 * @@@expression@@@ is evaluated with the states and maps given and replaced by the result's text.
 * Other text is left as it is.
 */
public class StringRealizer
{
	public static final String INFO_AFFIX = "###";
	private static final Pattern EXPRESSION = Pattern.compile("@@@(.+?)@@@", Pattern.DOTALL);

	private final String _appName;
	private final HashMap<String, BaseRuntimeState> _states = new HashMap<String, BaseRuntimeState>();
	private final HashMap<String, String> _additionalInfo = new HashMap<String, String>();
	private HashMap<String, Class<? extends XfnBase>> _functionMap = null;
	private HashMap<String, Class<? extends XopBase>> _operatorMap = null;
	private String _unrealized = null;
	private String _realized = null;

	public StringRealizer(String appName)
	{
		_appName = appName;
	}

	/**
	 * A fresh realizer for a new string: no states, additional info or text; it keeps the function
	 * and operator maps of this one.
	 */
	public StringRealizer newString()
	{
		StringRealizer sr = new StringRealizer(_appName);
		sr._functionMap = _functionMap;
		sr._operatorMap = _operatorMap;
		return sr;
	}

	public StringRealizer putState(String key, BaseRuntimeState state)
	{
		_states.put(key, state);
		return this;
	}

	/** Adds every entry; keys get the ### affixes when they lack them. */
	public StringRealizer putAdditionalInfo(HashMap<String, String> info)
	{
		if (info != null)
		{
			for (Map.Entry<String, String> e : info.entrySet())
				putAdditionalInfo(e.getKey(), e.getValue());
		}
		return this;
	}

	public StringRealizer putAdditionalInfo(String key, String value)
	{
		_additionalInfo.put(normalizeAffixes(key, INFO_AFFIX), value);
		return this;
	}

	public StringRealizer clearAllAdditionalInfo()
	{
		_additionalInfo.clear();
		return this;
	}

	public StringRealizer setUnrealizedString(String s)
	{
		_unrealized = s;
		_realized = null;
		return this;
	}

	public StringRealizer setFunctionMap(HashMap<String, Class<? extends XfnBase>> functionMap)
	{
		_functionMap = functionMap;
		return this;
	}

	public StringRealizer setOperatorMap(HashMap<String, Class<? extends XopBase>> operatorMap)
	{
		_operatorMap = operatorMap;
		return this;
	}

	/** Without maps set, the common maps (XpnCommonMaps) are used. A null string stays null. */
	public StringRealizer realize() throws Exception
	{
		if (_unrealized == null)
		{
			_realized = null;
			return this;
		}
		String s = _unrealized;
		for (Map.Entry<String, String> e : _additionalInfo.entrySet())
			s = s.replace(e.getKey(), e.getValue() == null ? "" : e.getValue());
		Matcher m = EXPRESSION.matcher(s);
		if (m.find())
		{
			Expression x = new Expression(_states,
					_functionMap == null ? XpnCommonMaps.COMMON_DEFAULT_XFN_MAP : _functionMap,
					_operatorMap == null ? XpnCommonMaps.COMMON_DEFAULT_XOP_MAP : _operatorMap, _appName);
			StringBuilder sb = new StringBuilder();
			do
			{
				m.appendReplacement(sb, Matcher.quoteReplacement(x.evaluate(m.group(1)).toString()));
			} while (m.find());
			m.appendTail(sb);
			s = sb.toString();
		}
		_realized = s;
		return this;
	}

	public String getRealizedString()
	{
		return _realized;
	}

	/**
	 * The string with the affix at both ends: "key" and "###key###" both give "###key###".
	 */
	public static String normalizeAffixes(String s, String affix)
	{
		if (s == null)
			return null;
		String core = s;
		if (core.startsWith(affix))
			core = core.substring(affix.length());
		if (core.endsWith(affix) && core.length() >= affix.length())
			core = core.substring(0, core.length() - affix.length());
		return affix + core + affix;
	}
}
