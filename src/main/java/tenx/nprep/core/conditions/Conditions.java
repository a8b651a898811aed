package tenx.nprep.core.conditions;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.cdt.CdtBoolean;
import tenx.nprep.core.json.ConditionsJson;
import tenx.nprep.core.zookeeper.LksGate;

/// This is the public interface to the Conditions+Node mechanism
public class Conditions
{

	//===========================================================================================
	/// Constants
	//===========================================================================================


	//===========================================================================================
	/// Statics
	//===========================================================================================

	//===========================================================================================
	/// Members
	//===========================================================================================
	private Tracer _t;
	/**
	 * Built once in the constructor. A malformed conditions JSON therefore fails construction
	 * rather than Evaluate.
	 */
	private BaseNode _rootNode;
	private boolean _satisfied; // By default it is false
	private String _appName;
	// If there is a parent lock, it is passed on to every LksLeafNode of the tree
	private LksGate _existingLock; // Could be null!
	private boolean _evaluated;

	//===========================================================================================
	/// Constructors
	//===========================================================================================
	public Conditions (ConditionsJson conditions, LksGate existingLock, String appName)
	{
		_satisfied = false;
		_evaluated = false;
		_existingLock = existingLock;
		Snippets.ThrowIfNull(appName, "'appName' cannot be null!");
		_appName = appName;
		_t = new Tracer(_appName, "Conditions");
		Snippets.ThrowIfNull(conditions, "'conditions' cannot be null!");
		_rootNode = GetRootNode(conditions);
	}

	//===========================================================================================
	/// Methods
	//===========================================================================================
	public synchronized void Evaluate () throws Exception
	{
		String my_name = "Evaluate";
		// Only DISCARD and READY change the flags. Any other state leaves them as they were, so
		// Satisfied() keeps throwing until a later call reaches one of those two.
		ResultStates state = _rootNode.Evaluate();
		if (state == ResultStates.DISCARD)
		{
			// A discarded tree counts as evaluated but not satisfied
			_satisfied = false;
			_evaluated = true;
		}
		else if (state == ResultStates.READY)
		{
			// The root must yield a CdtBoolean. A root that is a const_number leaf, for example,
			// throws ClassCastException here.
			CdtBoolean cb = (CdtBoolean) _rootNode.GetResult().tryGetResult();
			Snippets.ThrowIfNull(cb, "Final result is null!");
			_satisfied = cb.GetValue();
			_t.info(my_name, "The conditions evaluated to be: " + cb.GetValue().toString());
			_evaluated = true;
		}
	}

	/**
	 * Throws until Evaluate has reached DISCARD or READY at least once.
	 */
	public synchronized boolean Satisfied() throws IllegalStateException
	{
		if (_evaluated)
		{
			return _satisfied;
		}
		else
		{
			throw new IllegalStateException("Please call Evaluate before calling this method!");
		}
	}


	/// Recursively builds the tree through recursion
	private BaseNode GetRootNode (ConditionsJson conditions) throws IllegalArgumentException
	{
		String type = conditions.tryGetType();

		// An operator makes this an internal node, and any type field alongside it is ignored.
		if (conditions.OperatorExists())
		{
			// This is an internal node and must have both an operand and and operator and not a type.
			if (conditions.LOperandExists() && conditions.ROperandExists())
			{
				// Operands are built depth-first, left before right, so an invalid left subtree
				// throws before the right one is examined.
				BaseNode loperandNode = GetRootNode(conditions.tryGetLOperand());
				BaseNode roperandNode = GetRootNode(conditions.tryGetROperand());
				String operator = conditions.tryGetOperator();
				Snippets.ThrowIfNullOrEmptyString(operator, "\"operator\" cannot be null or empty!");
				return new OperationNode(loperandNode, roperandNode, operator, _appName);
			}
			throw new IllegalArgumentException("If \"operator\" is specified, then both \"loperand\" and \"roperand\" have to be specified!");
		}
		else
		{
			// This is a leaf node and must have a type and not an operand/operator
			if ( type != null && type.equalsIgnoreCase("lkslookup"))
			{
				return new LksLeafNode(conditions, _existingLock, _appName);
			}
			else if (type != null &&
					 (type.equalsIgnoreCase("const_boolean")
				   || type.equalsIgnoreCase("const_date")
				   || type.equalsIgnoreCase("const_number")
				   || type.equalsIgnoreCase("const_period")
				   || type.equalsIgnoreCase("const_string")))
			{
				return new LeafNode(conditions, _appName);
			}

		}
		// Also reached by a leaf whose type is missing or not one of the names above.
		throw new IllegalArgumentException("Invalid conditions Json encountered! Could not find one of: loperand+roperand+operator OR type");
	}
}
