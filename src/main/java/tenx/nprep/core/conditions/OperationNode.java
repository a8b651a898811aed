/*
 * Combines two child condition nodes with one operator and stores the outcome in its own result.
 * Evaluate runs the left node and then the right, returning DISCARD as soon as either one reports
 * it. It then takes each child's result object, casts the left one to the interface for the chosen
 * operator, and passes the right one in. Relational, CONTAINS and logical operators yield a
 * Boolean, while arithmetic keeps the operand type, with a date and period pair allowed for PLUS
 * and MINUS. Nodes can nest, so evaluating the root walks the tree depth-first, left before right.
 */
package tenx.nprep.core.conditions;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.cdt.CdtBoolean;
import tenx.nprep.core.cdt.ICdtArithmeticOperators;
import tenx.nprep.core.cdt.ICdtLogicalOperators;
import tenx.nprep.core.cdt.ICdtRelationalOperators;
import tenx.nprep.core.cdt.ICdtStringOperators;

public class OperationNode extends BaseNode {

	/**
	 * Child nodes and the operator are fixed at construction, and both children must be non-null.
	 */
	private BaseNode _loperandNode = null;
	private BaseNode _roperandNode = null;
	private String _operator = "";
	/**
	 * The children's results as fetched in the latest Evaluate; the left one is fetched before the
	 * right child is evaluated.
	 */
	private Result _lresult, _rresult;

	public OperationNode(BaseNode loperandNode, BaseNode roperandNode, String operator, String appName)
			throws IllegalArgumentException {
		super(appName);
		_className = "OperationNode";
		_loperandNode = loperandNode;
		_roperandNode = roperandNode;
		_operator = operator;
		_t = new Tracer(_appName, _className);
		// Validation runs at construction, so a bad operator or a missing operand fails before any
		// evaluation.
		Validate();
	}

	@Override
	protected String[] GetAcceptedTypes() {
		return new String[] { "EQU", "NEQ", "LES", "LEQ", "GRT", "GEQ", "CONTAINS", "PLUS", "MINUS", "MULTIPLY_BY",
				"DIVIDE_BY", "AND", "OR", "NOP" };
	}

	@Override
	protected void Validate() throws IllegalArgumentException {
		Snippets.ThrowIfNullOrEmptyString(_operator,
				"'operator' is invalid or it is mismatched with this type of Node!");
		Snippets.ThrowIfNotAcceptedType(GetAcceptedTypes(), _operator);
		Snippets.ThrowIfNull(_loperandNode, "Operands cannot be null for an OperationNode!");
		Snippets.ThrowIfNull(_roperandNode, "Operands cannot be null for an OperationNode!");
	}

	@Override
	public ResultStates Evaluate() throws Exception {
		String my_name = "Evaluate";

		// A DISCARD on the left returns at once, so in that case the right child is never
		// evaluated.
		ResultStates lNodeState = _loperandNode.Evaluate();// handle discard signals
		if (lNodeState == ResultStates.DISCARD) {
			_state = ResultStates.DISCARD;
			return _state;
		}
		_lresult = _loperandNode.GetResult();
		ResultStates rNodeState = _roperandNode.Evaluate();// handle discard signals
		if (rNodeState == ResultStates.DISCARD) {
			_state = ResultStates.DISCARD;
			return _state;
		}
		_rresult = _roperandNode.GetResult();

		// tryGetResult returns null for a void result, so these checks turn a voided operand into
		// an exception instead of a cast on null.
		Object left = _lresult.tryGetResult();
		Snippets.ThrowIfNull(left, "loperand result contains a null object!");
		Object right = _rresult.tryGetResult();
		Snippets.ThrowIfNull(right, "loperand result contains a null object!");

		// These readValueAs tags decide the type of an arithmetic result. They are read only after
		// both results proved valid, since GetReadValueAs throws on a void result.
		String leftDatatype = _lresult.GetReadValueAs();
		String rightDatetype = _rresult.GetReadValueAs();

		switch (_operator) {
		case "EQU": {
			// The left value decides the comparison through its own operator interface; a left
			// value that does not implement it raises ClassCastException.
			Boolean eval = ((ICdtRelationalOperators) left).EQU(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "Compared lefttype=" + left.getClass().toString() + " EQU righttype="
					+ right.getClass().toString() + ". Result=" + cdtEval.GetValue());
			break;
		}
		case "NEQ": {
			Boolean eval = ((ICdtRelationalOperators) left).NEQ(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "Compared lefttype=" + left.getClass().toString() + " NEQ righttype="
					+ right.getClass().toString() + ". Result=" + cdtEval.GetValue());
			break;
		}
		case "LES": {
			Boolean eval = ((ICdtRelationalOperators) left).LES(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "Compared lefttype=" + left.getClass().toString() + " LES righttype="
					+ right.getClass().toString() + ". Result=" + cdtEval.GetValue());
			break;
		}
		case "LEQ": {
			Boolean eval = ((ICdtRelationalOperators) left).LEQ(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "Compared lefttype=" + left.getClass().toString() + " LEQ righttype="
					+ right.getClass().toString() + ". Result=" + cdtEval.GetValue());
			break;
		}
		case "GRT": {
			Boolean eval = ((ICdtRelationalOperators) left).GRT(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "Compared lefttype=" + left.getClass().toString() + " GRT righttype="
					+ right.getClass().toString() + ". Result=" + cdtEval.GetValue());
			break;
		}
		case "GEQ": {
			Boolean eval = ((ICdtRelationalOperators) left).GEQ(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "Compared lefttype=" + left.getClass().toString() + " GEQ righttype="
					+ right.getClass().toString() + ". Result=" + cdtEval.GetValue());
			break;
		}
		case "CONTAINS": {
			// CONTAINS needs the left value to implement the string operator interface rather than
			// the relational one.
			Boolean eval = ((ICdtStringOperators) left).CONTAINS(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "Checked if lefttype=" + left.getClass().toString() + " CONTAINS righttype="
					+ right.getClass().toString() + ". Result=" + cdtEval.GetValue());
			break;
		}
		case "PLUS": {
			// The arithmetic value is stored before its type is settled, which Result allows only
			// while it is void. Tags equal ignoring case keep the left tag, e.g. Int PLUS int
			// gives Int. DateAsString with PeriodAsString in either order gives DateAsString. Any
			// other pair, such as Int PLUS Long, voids the result and skips the log.
			_result.SetResult(((ICdtArithmeticOperators) left).PLUS(right));
			if (leftDatatype.equalsIgnoreCase(rightDatetype)) {
				_result.SetReadValueAs(leftDatatype);
			} else if (("DateAsString".equals(leftDatatype) && "PeriodAsString".equals(rightDatetype))
					|| ("PeriodAsString".equals(leftDatatype) && "DateAsString".equals(rightDatetype))) {
				_result.SetReadValueAs("DateAsString");
			} else {
				_result.MarkAsVoid();
				break;
			}
			_result.MarkAsValid();
			_t.info(my_name,
					"lefttype=" + left.getClass().toString() + " PLUS righttype=" + right.getClass().toString()
							+ ". Result type=" + _result.tryGetResult().getClass().toString() + " and readValueAs="
							+ _result.GetReadValueAs());
			break;
		}
		case "MINUS": {
			// Same type rules as PLUS, including the DateAsString and PeriodAsString pairing.
			_result.SetResult(((ICdtArithmeticOperators) left).MINUS(right));
			if (leftDatatype.equalsIgnoreCase(rightDatetype)) {
				_result.SetReadValueAs(leftDatatype);
			} else if (("DateAsString".equals(leftDatatype) && "PeriodAsString".equals(rightDatetype))
					|| ("PeriodAsString".equals(leftDatatype) && "DateAsString".equals(rightDatetype))) {
				_result.SetReadValueAs("DateAsString");
			} else {
				_result.MarkAsVoid();
				break;
			}
			_result.MarkAsValid();
			_t.info(my_name,
					"lefttype=" + left.getClass().toString() + " MINUS righttype=" + right.getClass().toString()
							+ ". Result type=" + _result.tryGetResult().getClass().toString() + " and readValueAs="
							+ _result.GetReadValueAs());
			break;
		}
		case "MULTIPLY_BY": {
			// Multiplication and division have no date or period pairing: only tags that match
			// ignoring case give a valid result, and any mismatch voids it.
			_result.SetResult(((ICdtArithmeticOperators) left).MULTIPLY_BY(right));
			if (leftDatatype.equalsIgnoreCase(rightDatetype)) {
				_result.SetReadValueAs(leftDatatype);
				_result.MarkAsValid();
				_t.info(my_name,
						"lefttype=" + left.getClass().toString() + " MULTIPLY_BY righttype=" + right.getClass().toString()
								+ ". Result type=" + _result.tryGetResult().getClass().toString() + " and readValueAs="
								+ _result.GetReadValueAs());
			} else {
				_result.MarkAsVoid();
			}
			break;
		}
		case "DIVIDE_BY": {
			_result.SetResult(((ICdtArithmeticOperators) left).DIVIDE_BY(right));
			if (leftDatatype.equalsIgnoreCase(rightDatetype)) {
				_result.SetReadValueAs(leftDatatype);
				_result.MarkAsValid();
				_t.info(my_name,
						"lefttype=" + left.getClass().toString() + " DIVIDE_BY righttype=" + right.getClass().toString()
								+ ". Result type=" + _result.tryGetResult().getClass().toString() + " and readValueAs="
								+ _result.GetReadValueAs());
			} else {
				_result.MarkAsVoid();
			}
			break;
		}
		case "AND": {
			// The left value must implement the logical interface. Both children have already been
			// evaluated by now, so nothing is skipped based on the left value.
			Boolean eval = ((ICdtLogicalOperators) left).AND(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "lefttype=" + left.getClass().toString() + " AND righttype=" + right.getClass().toString()
					+ ". Result=" + cdtEval.GetValue());
			break;
		}
		case "OR": {
			Boolean eval = ((ICdtLogicalOperators) left).OR(right);
			CdtBoolean cdtEval = new CdtBoolean(eval);
			_result.SetResult(cdtEval);
			_result.SetReadValueAs("Boolean");
			_result.MarkAsValid();
			_t.info(my_name, "lefttype=" + left.getClass().toString() + " OR righttype=" + right.getClass().toString()
					+ ". Result=" + cdtEval.GetValue());
			break;
		}
		// Reached by any accepted operator that has no case above; the result is voided before the
		// exception.
		default:
			_result.MarkAsVoid();
			throw new IllegalArgumentException("Unknown operator '" + _operator + "' encountered!");
		}

		// READY is returned even when an arithmetic branch voided the result, so callers must
		// check the result's void flag as well as this state.
		_state = ResultStates.READY;
		return _state;
	}
}
