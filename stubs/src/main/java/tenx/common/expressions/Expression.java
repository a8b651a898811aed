// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tenx.common.BaseRuntimeState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.datatypes.XdtString;
import tenx.common.expressions.functions.XfnBase;
import tenx.common.expressions.operators.XopBase;
import tenx.common.utils.logs.Tracer;

/**
 * Evaluates an infix expression: number literals (5, 2.5), string literals in double or single
 * quotes (backslash escapes the next character), true/false, parentheses, function calls
 * Name(arg, …) looked up by exact name in the function map, and the operators of the operator map
 * (matched longest symbol first) with their precedence; unary operators and unary minus are prefixes.
 * Arguments and operands are evaluated eagerly, left to right.
 */
public class Expression
{
	private final XpnState _xState;
	private final HashMap<String, Class<? extends XfnBase>> _functionMap;
	private final HashMap<String, Class<? extends XopBase>> _operatorMap;
	private final String _appName;
	private final List<String> _symbols = new ArrayList<String>();
	private final HashMap<String, XopBase> _operators = new HashMap<String, XopBase>();
	private final Tracer _t;

	// parse state of one evaluate call
	private String _text;
	private List<Token> _tokens;
	private int _pos;

	public Expression(HashMap<String, BaseRuntimeState> states, HashMap<String, Class<? extends XfnBase>> functionMap,
			HashMap<String, Class<? extends XopBase>> operatorMap, String appName)
	{
		_xState = new XpnState(states);
		_functionMap = functionMap == null ? new HashMap<String, Class<? extends XfnBase>>() : functionMap;
		_operatorMap = operatorMap == null ? new HashMap<String, Class<? extends XopBase>>() : operatorMap;
		_appName = appName;
		_t = new Tracer(appName, "Expression");
		_symbols.addAll(_operatorMap.keySet());
		_symbols.sort((a, b) -> b.length() - a.length());
	}

	public synchronized XdtBase evaluate(String expression) throws Exception
	{
		if (expression == null || expression.trim().isEmpty())
			throw new IllegalArgumentException("Expression cannot be null or empty!");
		_text = expression;
		_tokens = tokenize(expression);
		_pos = 0;
		XdtBase result = parseBinary(0);
		if (_pos < _tokens.size())
			throw error("unexpected '" + _tokens.get(_pos).text + "'", _tokens.get(_pos).start);
		_t.debug("evaluate", "EXP:: " + expression + "===>" + result);
		return result;
	}

	// ====================================================================================================================
	// tokens

	private enum Kind { NUMBER, STRING, NAME, OPEN, CLOSE, COMMA, OPERATOR }

	private static class Token
	{
		final Kind kind;
		final String text; // operator symbol, name, number text or unquoted string
		final int start;
		final int end;

		Token(Kind kind, String text, int start, int end)
		{
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
		}
	}

	private IllegalArgumentException error(String what, int at)
	{
		return new IllegalArgumentException("Invalid expression '" + _text + "': " + what + " at position " + (at + 1) + "!");
	}

	private List<Token> tokenize(String s)
	{
		List<Token> tokens = new ArrayList<Token>();
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c))
			{
				i++;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))))
			{
				while (i < s.length() && Character.isDigit(s.charAt(i)))
					i++;
				if (i < s.length() && s.charAt(i) == '.')
				{
					i++;
					while (i < s.length() && Character.isDigit(s.charAt(i)))
						i++;
				}
				tokens.add(new Token(Kind.NUMBER, s.substring(start, i), start, i));
			} else if (c == '"' || c == '\'')
			{
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < s.length() && s.charAt(i) != c)
				{
					if (s.charAt(i) == '\\' && i + 1 < s.length())
						i++;
					sb.append(s.charAt(i));
					i++;
				}
				if (i >= s.length())
					throw error("unterminated string", start);
				i++;
				tokens.add(new Token(Kind.STRING, sb.toString(), start, i));
			} else if (Character.isLetter(c) || c == '_')
			{
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
					i++;
				tokens.add(new Token(Kind.NAME, s.substring(start, i), start, i));
			} else if (c == '(')
			{
				tokens.add(new Token(Kind.OPEN, "(", start, ++i));
			} else if (c == ')')
			{
				tokens.add(new Token(Kind.CLOSE, ")", start, ++i));
			} else if (c == ',')
			{
				tokens.add(new Token(Kind.COMMA, ",", start, ++i));
			} else
			{
				String symbol = null;
				for (String op : _symbols)
				{
					if (s.startsWith(op, i))
					{
						symbol = op;
						break;
					}
				}
				// unary minus works even when "-" is not in the operator map
				if (symbol == null && c == '-')
					symbol = "-";
				if (symbol == null)
					throw error("unknown operator '" + c + "'", start);
				i += symbol.length();
				tokens.add(new Token(Kind.OPERATOR, symbol, start, i));
			}
		}
		return tokens;
	}

	// ====================================================================================================================
	// parsing and evaluation

	private Token peek()
	{
		return _pos < _tokens.size() ? _tokens.get(_pos) : null;
	}

	private Token next(String expected)
	{
		if (_pos >= _tokens.size())
			throw error("missing " + expected, _text.length());
		return _tokens.get(_pos++);
	}

	private XopBase operator(String symbol) throws Exception
	{
		XopBase op = _operators.get(symbol);
		if (op == null)
		{
			Class<? extends XopBase> cls = _operatorMap.get(symbol);
			if (cls == null)
				return null;
			op = cls.getConstructor().newInstance();
			_operators.put(symbol, op);
		}
		return op;
	}

	private XdtBase withOriginal(XdtBase v, int start, int end)
	{
		v.setOriginal(_text.substring(start, end).trim());
		return v;
	}

	/** Binary operators whose precedence is at least minPrecedence, left-associative. */
	private XdtBase parseBinary(int minPrecedence) throws Exception
	{
		int start = peek() == null ? _text.length() : peek().start;
		XdtBase left = parseUnary();
		while (true)
		{
			Token t = peek();
			if (t == null || t.kind != Kind.OPERATOR)
				return left;
			XopBase op = operator(t.text);
			if (op == null || op.isUnary())
				throw error("operator '" + t.text + "' cannot stand between two operands", t.start);
			if (op.getPrecedence() < minPrecedence)
				return left;
			_pos++;
			XdtBase right = parseBinary(op.getPrecedence() + 1);
			left = withOriginal(op.evaluate(left, right), start, _tokens.get(_pos - 1).end);
		}
	}

	private XdtBase parseUnary() throws Exception
	{
		Token t = next("operand");
		if (t.kind == Kind.OPERATOR)
		{
			XopBase op = operator(t.text);
			XdtBase operand = parseUnary();
			int end = _tokens.get(_pos - 1).end;
			if (op != null && op.isUnary())
				return withOriginal(op.evaluate(null, operand), t.start, end);
			if (t.text.equals("-"))
				return withOriginal(negate(operand), t.start, end);
			throw error("operator '" + t.text + "' needs a left operand", t.start);
		}
		return parsePrimary(t);
	}

	private XdtBase negate(XdtBase v)
	{
		if (!(v instanceof XdtNumber))
			throw new IllegalArgumentException("Unary minus cannot be applied to " + v.getTypeName() + " '" + v + "'!");
		XdtNumber n = (XdtNumber) v;
		return n.isIntegral() ? new XdtNumber(Math.negateExact(n.getValue().longValue())) : new XdtNumber(-n.getValue().doubleValue());
	}

	private XdtBase parsePrimary(Token t) throws Exception
	{
		switch (t.kind)
		{
		case NUMBER:
			return withOriginal(t.text.contains(".") ? new XdtNumber(Double.parseDouble(t.text)) : new XdtNumber(Long.parseLong(t.text)),
					t.start, t.end);
		case STRING:
			return withOriginal(new XdtString(t.text), t.start, t.end);
		case OPEN:
		{
			XdtBase v = parseBinary(0);
			Token close = next("')'");
			if (close.kind != Kind.CLOSE)
				throw error("expected ')' but found '" + close.text + "'", close.start);
			return v;
		}
		case NAME:
		{
			Token open = peek();
			if (open != null && open.kind == Kind.OPEN)
				return call(t);
			if (t.text.equalsIgnoreCase("true") || t.text.equalsIgnoreCase("false"))
				return withOriginal(new XdtBoolean(Boolean.parseBoolean(t.text)), t.start, t.end);
			throw error("unknown name '" + t.text + "'", t.start);
		}
		default:
			throw error("unexpected '" + t.text + "'", t.start);
		}
	}

	private XdtBase call(Token name) throws Exception
	{
		Class<? extends XfnBase> cls = _functionMap.get(name.text);
		if (cls == null)
			throw new IllegalArgumentException("Unknown function '" + name.text + "' in expression '" + _text + "'!");
		_pos++; // '('
		List<XdtBase> args = new ArrayList<XdtBase>();
		Token t = peek();
		if (t != null && t.kind == Kind.CLOSE)
		{
			_pos++;
		} else
		{
			while (true)
			{
				args.add(parseBinary(0));
				Token sep = next("')'");
				if (sep.kind == Kind.CLOSE)
					break;
				if (sep.kind != Kind.COMMA)
					throw error("expected ',' or ')' but found '" + sep.text + "'", sep.start);
			}
		}
		int end = _tokens.get(_pos - 1).end;
		XdtBase result;
		try
		{
			XfnBase fn = cls.getConstructor(XpnState.class, String.class).newInstance(_xState, _appName);
			result = fn.evaluate(args);
		} catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw e;
		}
		if (result == null)
			throw new IllegalStateException("Function '" + name.text + "' gave no value!");
		return withOriginal(result, name.start, end);
	}
}
