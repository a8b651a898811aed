package tenx.nprep.core.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import tenx.common.json.IJobDetails;
import tenx.common.json.JobJson;

/**
 * ConditionsJson is a class for processing expressions.
 */
public class ConditionsJson extends tenx.common.json.BaseJson implements IJobDetails {
	
	// for parsing an expression JSON
	private boolean _loperandExists = false;
	private boolean _roperandExists = false;
	private boolean _operatorExists = false;
	private boolean _typeExists = false;
	
	/**
	 * Children are built from deep copies of the operand objects, so each level owns its own
	 * subtree.
	 */
	private ConditionsJson _loperandObj;
	private ConditionsJson _roperandObj;
	private String _operator;
	private String _type;

	// for parsing any of those types
	private ConstBooleanJson   _constBooleanObj;
	private ConstDateJson      _constDateObj;
	private ConstNumberJson    _constNumberObj;
	private ConstPeriodJson    _constPeriodObj;
	private ConstStringJson    _constStringObj;
	private LksLookupJson      _lksLookupObj;
	
	/**
	 * Filled in parseJson and read by the job getters. The operand checks copy these values into
	 * each child node.
	 */
	private Map<String, Object> _keyVals = new HashMap<String, Object>();

	
	// ***** Constructors *****
	/**
	 * The constructor for the ConditionsJson wrapper class.
	 * 
	 * @param jsonObj - A JsonNode representation of the expression Json object
	 * @param appName - The name of the application we are running
	 * @throws Exception
	 */		
	public ConditionsJson(JsonNode jsonObj, String appName) throws Exception	{
		
		// The node is serialized to text so construction always goes through the String
		// constructor. A null node is passed on as a null string instead of being dereferenced
		// here.
		this((jsonObj == null) ? null : jsonObj.toString() , appName);
	}
	
	/**
	 * The constructor for the ConditionsJson wrapper class.
	 * 
	 * @param json - A String representation of the expression Json object
	 * @param appName - The name of the application we are running
	 * @throws Exception
	 */		
	public ConditionsJson(String json, String appName) throws Exception {
		super(json, appName);

		// Runs after super returns, so _root is set. An exception from any check aborts
		// construction.
		parseJson();
	}
	
	/**
	 * Parses the given condition and extracts the sub level expression
	 * information.
	 * @throws Exception - If an expression type was set that we don't have
	 * 					   an implementation for, we throw an exception.
	 */
	public void parseJson() throws Exception {
		
		// This must come first, because the operand checks read the job getters, which read
		// _keyVals.
		_keyVals.putAll(JobJson.getJobDetails(_root));

		// Operands, operator and type are checked independently, so a single node may carry all of
		// them.
		CheckForLOperand();
		CheckForROperand();
		CheckForOperator();
		CheckForTypedObject();
	}

	/**
	 * Extracts a left operand sub expression if it exists. If it does
	 * then a new condition Json is built and is assigned to the child
	 * class object for the class instance to traverse.
	 * @throws Exception - Thrown on an invalid instance of an expression type.
	 */
	private void CheckForLOperand() throws Exception {
		
		JsonNode lo = _root.path("loperand");
		
		// Any non-object loperand counts as absent rather than as an error, whether it is missing
		// or a scalar.
		if (lo.isObject() == false) {
			_loperandExists = false;
			_loperandObj = null;
		} else {
			_loperandExists = true;
			// Copied so the added job keys never alter _root. Each child repeats this for its own
			// operands, so job details reach every level of the tree. An invalid child throws, and
			// its parent throws with it.
			JsonNode loCopy = lo.deepCopy();
			addKeyValue(loCopy, "instance-id", getInstanceId());
			addKeyValue(loCopy, "group-id", getGroupId());
			addKeyValue(loCopy, "job-id", getJobId());
			addKeyValue(loCopy, "job-name", getJobName());
			addKeyValue(loCopy, "group-name", getGroupName());
			_loperandObj = new ConditionsJson(loCopy, _appName);
		}		
	}
	
	/**
	 * Extracts a right operand sub expression if it exists. If it does
	 * then a new condition Json is built and is assigned to the child
	 * class object for the class instance to traverse.
	 * @throws Exception - Thrown on an invalid instance of an expression type.
	 */
	private void CheckForROperand() throws Exception {
		
		JsonNode ro = _root.path("roperand");
		
		if (ro.isObject() == false) {
			_roperandExists = false;
			_roperandObj = null;
		} else {
			_roperandExists = true;
			// Handled the same way as the left operand.
			JsonNode roCopy = ro.deepCopy();
			addKeyValue(roCopy, "instance-id", getInstanceId());
			addKeyValue(roCopy, "group-id", getGroupId());
			addKeyValue(roCopy, "job-id", getJobId());
			addKeyValue(roCopy, "job-name", getJobName());
			addKeyValue(roCopy, "group-name", getGroupName());
			_roperandObj = new ConditionsJson(roCopy, _appName);
		}
	}
	
	/**
	 * Extracts comparison operator sub expression if it exists.
	 */
	private void CheckForOperator() {
		
		JsonNode op = _root.path("operator");
		
		// A missing or non-text operator, for example a number, is treated as absent, not as an
		// error.
		if( (op.isValueNode() == false) || (op.isTextual() == false) )	{
			_operatorExists = false;
			_operator = null;
		} else {
			_operatorExists = true;
			_operator = op.asText();
		}
	}
	
	/**
	 * Extracts a comparison operand sub expression
	 * @throws Exception - Thrown when an unexpected expression is being handled.
	 */
	private void CheckForTypedObject() throws Exception {

		JsonNode t = _root.path("type");
		
		// A missing or non-text type clears every typed object, so all the typed getters return
		// null.
		if ( (t.isValueNode() == false) || (t.isTextual() == false)) {
			
			_typeExists = false;
			_type = null;
			
			_constBooleanObj = null;
			_constDateObj = null;
			_lksLookupObj = null;
			_constNumberObj = null;
			_constPeriodObj = null;
			_constStringObj = null;
			
		} else {
			
			_typeExists = true;
			_type = t.asText();
			
			// Matching is case-sensitive. Each case builds one typed object from the whole root
			// and clears the others, so at most one typed getter returns non-null.
			switch (_type) {
			case "const_boolean":
				_constBooleanObj = new ConstBooleanJson (_root, _appName);
				_constDateObj = null;
				_lksLookupObj = null;
				_constNumberObj = null;
				_constPeriodObj = null;
				_constStringObj = null;
				break;
				
			case "const_date":
				_constDateObj = new ConstDateJson (_root, _appName);
				_constBooleanObj = null;
				_lksLookupObj = null;
				_constNumberObj = null;
				_constPeriodObj = null;
				_constStringObj = null;
				break;
								
			case "const_number":
				_constNumberObj = new ConstNumberJson (_root, _appName);
				_constBooleanObj = null;
				_constDateObj = null;
				_lksLookupObj = null;
				_constPeriodObj = null;
				_constStringObj = null;
				break;
				
			case "const_period":
				_constPeriodObj = new ConstPeriodJson (_root, _appName);
				_constBooleanObj = null;
				_constDateObj = null;
				_lksLookupObj = null;
				_constNumberObj = null;
				_constStringObj = null;
				break;
				
			case "const_string":
				_constStringObj = new ConstStringJson (_root, _appName);
				_constBooleanObj = null;
				_constDateObj = null;
				_lksLookupObj = null;
				_constNumberObj = null;
				_constPeriodObj = null;
				break;
				
			case "lkslookup":
				_lksLookupObj = new LksLookupJson (_root, _appName);
				_constBooleanObj = null;
				_constDateObj = null;
				_constNumberObj = null;
				_constPeriodObj = null;
				_constStringObj = null;
				break;
				
			default:
				// Unrecognized type text aborts construction. This also aborts any parent that was
				// building this node as an operand.
				throw new IllegalArgumentException("Unknown type: " + _type + " found in 'conditions' Json!!");
			}							
		}		
	}
	
	/**
	 * Returns whether the left operand of a given expression exists as
	 * an "loperand" object.
	 * @return Returns true if the left operand of a given expression
	 * 		   exists, otherwise false.
	 */
	public boolean LOperandExists() {
		return(_loperandExists);
	}
		
	/**
	 * Returns whether the right operand of a given expression exists as
	 * an "roperand" object.
	 * @return Returns true if the right operand of a given expression
	 * 		   exists, otherwise false.
	 */
	public boolean ROperandExists() {
		return(_roperandExists);
	}
	
	/**
	 * Returns whether there is a comparison operator being used
	 * for a sub expression.
	 * @return Returns true if there is an operator, otherwise false.
	 */
	public boolean OperatorExists() {
		return(_operatorExists);
	}
	
	/**
	 * Returns whether there is a sub expression that represents an actual
	 * value or threshold that should be used with the comparison 
	 * operator specified. This will help the handler decide which object
	 * type to choose for the value(s) specified.
	 * @return Returns true if there is a valid definition, otherwise false.
	 */
	public boolean TypeExists() {
		return(_typeExists);
	}
	
	/**
	 * Returns the ConditionsJson object for the sub expression
	 * that represents the left operand node in our expression tree.
	 * @return - Returns null if the loperand doesn't exist, otherwise returns
	 * 			 the ConditionsJson object representing that sub expression.
	 */
	public ConditionsJson tryGetLOperand() {
		return(_loperandObj);
	}
	
	/**
	 * Returns the ConditionsJson object for the sub expression
	 * that represents the right operand node in our expression tree.
	 * @return - Returns null if the roperand doesn't exist, otherwise returns
	 * 			 the ConditionsJson object representing that sub expression.
	 */
	public ConditionsJson tryGetROperand() {
		return(_roperandObj);
	}
	
	/**
	 * Returns the comparison operator for a given sub expression
	 * @return - May return a null if there is no operator defined or the 
	 * 			 string that was indicated by the expression. 
	 */
	public String tryGetOperator() {
		
		return(_operator);
	}
	
	/**
	 * In a given expression, we need to find out what comparison
	 * type we want for the result of the left operand, and the
	 * right operand of the expression.
	 * @return - Returns the type of this expression, or null if none was set.
	 */
	public String tryGetType() {
		return(_type);
	}
	
	/**
	 * Returns the boolean condition object that is being wrapped
	 * @return Returns the boolean Json condition object if it was in the
	 * 			expression, otherwise null.
	 */
	public ConstBooleanJson tryGetConstBooleanJson() {

		return(_constBooleanObj);
	}
	
	/**
	 * Returns the date condition object that is being wrapped
	 * @return Returns the date Json condition object if it was in the
	 * 			expression, otherwise null.
	 */
	public ConstDateJson tryGetConstDateJson() {

		return(_constDateObj);
	}
	
	/**
	 * Returns the number condition object that is being wrapped
	 * @return Returns the number Json condition object if it was in the
	 * 			expression, otherwise null.
	 */
	public ConstNumberJson tryGetConstNumberJson() {

		return(_constNumberObj);
	}
	
	/**
	 * Returns the time period condition object that is being wrapped
	 * @return Returns the time period Json condition object if it was in the
	 * 			expression, otherwise null.
	 */
	public ConstPeriodJson tryGetConstPeriodJson() {

		return(_constPeriodObj);
	}
	
	/**
	 * Returns the string condition object that is being wrapped
	 * @return Returns the string Json condition object if it was in the
	 * 			expression, otherwise null.
	 */	
	public ConstStringJson tryGetConstStringJson() {

		return(_constStringObj);
	}
	
	/**
	 * @return Returns the lookup json condition object if it was in the
	 * 			expression, otherwise null.
	 */
	public LksLookupJson tryGetConstLksLookupJson() {

		return(_lksLookupObj);
	}
	
	public String getInstanceId() {
		// These getters need the key present in _keyVals. An absent key makes get return null and
		// toString throw NullPointerException. Values of any type come back as their toString
		// form.
		return _keyVals.get("instance-id").toString();
	}
	
	public String getGroupId() {
		return _keyVals.get("group-id").toString();
	}
	
	public String getJobId() {
		return _keyVals.get("job-id").toString();
	}

	public String getJobName() {
		return _keyVals.get("job-name").toString();
	}

	public String getGroupName() {
		return _keyVals.get("group-name").toString();
	}
}
