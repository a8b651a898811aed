/*
 * Represents a constant leaf in the condition tree that Conditions builds. All parsing happens in
 * the constructor: Validate reads the typed constant from the ConditionsJson, wraps it in a Cdt
 * value, and stores it in _result together with its read-as format. Boolean and number constants
 * become CdtBoolean and CdtNumber. Date, period and string constants all become CdtString. Because
 * the value is already fixed, Evaluate only sets the state to READY. BaseNode.GetResult throws
 * until that has happened.
 */
package tenx.nprep.core.conditions;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.cdt.CdtBoolean;
import tenx.nprep.core.cdt.CdtNumber;
import tenx.nprep.core.cdt.CdtString;
import tenx.nprep.core.json.ConditionsJson;
import tenx.nprep.core.json.ConstBooleanJson;
import tenx.nprep.core.json.ConstDateJson;
import tenx.nprep.core.json.ConstNumberJson;
import tenx.nprep.core.json.ConstPeriodJson;
import tenx.nprep.core.json.ConstStringJson;

/// LeafNode : this shall be a leaf node; and it shall always have a value and has to be a 'CdtObject'
public class LeafNode extends BaseNode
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


	//===========================================================================================
	/// Constructors
	//===========================================================================================
	public LeafNode(ConditionsJson conditions, String appName) throws IllegalArgumentException
	{
		// The super call rejects a null conditions or appName and creates _result. The following
		// lines therefore depend on it running first.
		super(conditions, appName);
		_className = "LeafNode";
		// The tracer is built after super, because _appName is only assigned there.
		_t = new Tracer(_appName, _className);
		// Validating inside the constructor makes a malformed constant fail while the tree is
		// being built, before any evaluation.
		Validate();
	}

	//===========================================================================================
	/// Methods
	//===========================================================================================
	@Override
	protected String[] GetAcceptedTypes ()
	{
		// Holds the five type names this node can hold. Validate passes them to
		// ThrowIfNotAcceptedType before switching on the type.
		return new String[] {
							 "const_boolean",
							 "const_date",
							 "const_number",
							 "const_period",
							 "const_string"

							};
	}

	@Override
	protected void Validate () throws IllegalArgumentException
	{
		String my_name = "Validate";
		String type = _conditions.tryGetType();
		// A missing or empty type fails here, before the accepted-type check and the switch.
		Snippets.ThrowIfNullOrEmptyString(type, "'conditions' Json does NOT contain a typed object! Either the Json is invalid or it is mismatched with this type of LeafNode!");
		Snippets.ThrowIfNotAcceptedType(GetAcceptedTypes(), type);
		// Find out what type is it
		switch (type)
		{
			case "const_boolean":
				ConstBooleanJson cbj = _conditions.tryGetConstBooleanJson();
				Snippets.ThrowIfNull(cbj, "Null object found for type: const_boolean");
				// Only const_boolean is stored without a read-as argument. The read-as value still
				// goes into _result on the next line.
				CdtBoolean b = new CdtBoolean(cbj.GetValue());
				_result.SetResult(b);
				_result.SetReadValueAs(cbj.GetReadValueAs());
				_result.MarkAsValid();
				_t.info(my_name, "Found const_boolean! value=" + b.GetValue().toString());
			break;
			case "const_date":
				ConstDateJson cdj = _conditions.tryGetConstDateJson();
				Snippets.ThrowIfNull(cdj, "Null object found for type: const_date");
				// A date is kept as a CdtString paired with its read-as format, not converted to a
				// date type.
				CdtString s = new CdtString(cdj.GetValue(), cdj.GetReadValueAs());
				_result.SetResult(s);
				_result.SetReadValueAs(cdj.GetReadValueAs());
				_result.MarkAsValid();
				_t.info(my_name, "Found const_date! value=" + s.GetValue());
			break;
			case "const_number":
				ConstNumberJson cnj = _conditions.tryGetConstNumberJson();
				Snippets.ThrowIfNull(cnj, "Null object found for type: const_number");
				// A number keeps its read-as format both inside the CdtNumber and on _result.
				CdtNumber n = new CdtNumber(cnj.GetValue(), cnj.GetReadValueAs());
				_result.SetResult(n);
				_result.SetReadValueAs(cnj.GetReadValueAs());
				_result.MarkAsValid();
				_t.info(my_name, "Found const_number! value=" + n.GetValue().toString());
			break;
			case "const_period":
				ConstPeriodJson cpj = _conditions.tryGetConstPeriodJson();
				Snippets.ThrowIfNull(cpj, "Null object found for type: const_period");
				// A period, like a date, is stored as a CdtString together with its read-as
				// format.
				CdtString s2 = new CdtString(cpj.GetValue(), cpj.GetReadValueAs());
				_result.SetResult(s2);
				_result.SetReadValueAs(cpj.GetReadValueAs());
				_result.MarkAsValid();
				_t.info(my_name, "Found const_period! value=" + s2.GetValue());
			break;
			case "const_string":
				ConstStringJson csj = _conditions.tryGetConstStringJson();
				Snippets.ThrowIfNull(csj, "Null object found for type: const_string");
				CdtString s3 = new CdtString(csj.GetValue(), csj.GetReadValueAs());
				_result.SetResult(s3);
				_result.SetReadValueAs(csj.GetReadValueAs());
				_result.MarkAsValid();
				_t.info(my_name, "Found const_string! value=" + s3.GetValue());
			break;
			// Only a type that passes the accepted-type check but matches none of the five cases
			// reaches this branch.
			default:
				throw new IllegalArgumentException("Unknown type '" + type + "' encountered!");
		}
	}

	@Override
	public ResultStates Evaluate ()
	{
		// Evaluate does no work beyond this. It always returns READY, and repeated calls give the
		// same result.
		_state = ResultStates.READY;
		return _state;
	}
}
