package tenx.nprep.core.conditions;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.json.ConditionsJson;

/**
 * Base of every node in a conditions tree. A node's Result can be read only after Evaluate has set
 * its state to READY.
 */
public abstract class BaseNode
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
	protected Tracer _t;
	protected String _appName;
	protected String _className;
	protected ConditionsJson _conditions;
	/**
	 * Created by both constructors, so it is never null. Subclasses fill it in.
	 */
	protected Result _result;
	/**
	 * Stays null until a subclass's Evaluate sets it, so GetResult throws before that.
	 */
	protected ResultStates _state;



	//===========================================================================================
	/// Constructors
	//===========================================================================================
	/// This constructor is for nodes built without a 'conditions' Json
	/// i.e. nodes that set their operands and finalize their result on their own
	public BaseNode (String appName)
	{
		// With this constructor _conditions stays null. Subclasses built this way must supply
		// their operands and result themselves.
		Snippets.ThrowIfNull(appName, "'appName' cannot be null!");
		_appName = appName;
		_result = new Result(_appName);
	}

	/// The 'conditions'  	: is an object of type tenx.nprep.core.json.ConditionsJson describing this node
	public BaseNode (ConditionsJson conditions, String appName)
	{
		// The conditions are checked before appName, so a call with both null reports the missing
		// conditions.
		Snippets.ThrowIfNull(conditions, "'conditions' cannot be null!");
		_conditions = conditions;
		Snippets.ThrowIfNull(appName, "'appName' cannot be null!");
		_appName = appName;
		_result = new Result(_appName);
	}

	//===========================================================================================
	/// Methods
	//===========================================================================================
	/// Returns an array of strings as the list of accepted type by this node
	protected abstract String[] GetAcceptedTypes();

	public ResultStates getResultState()
	{
		return _state;
	}

	/// Validates and throws an exception if the validation does not hold
	protected abstract void Validate ();

	/// Evaluates the node, then updates and returns its state
	public abstract ResultStates Evaluate () throws Exception;

	public Result GetResult () throws IllegalStateException
	{
		// Only READY releases the result. A null state, DISCARD or any other state throws.
		if (_state == ResultStates.READY)
		{
			return _result;
		}
		throw new IllegalStateException("The result is NOT ready yet! Please call Evaluate before asking for the result!!");
	}
}
