/*
 * Wraps a non-null Boolean so it can be compared and combined with another CdtBoolean through the
 * relational and logical operator interfaces. The constructor rejects null and creates the tracer
 * that each supported operation uses to log its operands before evaluating them. Only equality,
 * inequality, AND and OR are supported; the ordering comparisons always throw
 * UnsupportedOperationException.
 */
package tenx.nprep.core.cdt;

import java.io.Serializable;

import org.apache.commons.lang.NullArgumentException;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class CdtBoolean extends CdtBase implements ICdtLogicalOperators<CdtBoolean>,
													ICdtRelationalOperators<CdtBoolean>,ICdtReadable<Boolean>,Serializable
{


	private static final long serialVersionUID = 1L;
	private Boolean _myvalue;

	@Override
	protected String[] GetAcceptedTypes()
	{
		String[] acceptedTypes = {"Boolean"};
		return acceptedTypes;
	}	
		
	
	public CdtBoolean(Boolean value) throws NullArgumentException
	{
		
		    Snippets.ThrowIfNull(value, "'value' cannot be null!");
		    _myvalue = value;
		    // The tracer is built here because the base class leaves _t unset; it is created with
		    // an empty application name.
		    _t = new Tracer ("", "CdtBoolean");
	}
	
	@Override
	public Boolean GetValue()
	{
		 return _myvalue;
	}
	
	@Override
	public String GetType() 
	{
		 return "Boolean";
	}
	
	@Override
	public boolean EQU(CdtBoolean operand) 
	{
		
		final String my_name = "EQU";
		 Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		 
		 // The null check covers only the operand reference; its value was already checked
		 // non-null when that instance was constructed.
		 _t.info(my_name,"Checking if " + _myvalue.booleanValue() + " EQU " + operand.GetValue().booleanValue());
		 
		 
		 return _myvalue.booleanValue() == operand.GetValue().booleanValue();

	}

	@Override
	public boolean NEQ(CdtBoolean operand) 
	{
		
		final String my_name = "NEQ";
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
	    _t.info(my_name,"Checking if " + _myvalue.booleanValue() + " NEQ " + operand.GetValue().booleanValue());
	
	    return _myvalue.booleanValue() != operand.GetValue().booleanValue();
		
	}

	/**
	 * Booleans have no ordering here, so LES, LEQ, GRT and GEQ each throw instead of returning
	 * false.
	 */
	@Override
	public boolean LES(CdtBoolean operand) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException("LES is not a supported operation for boolean type!");		

	}

	@Override
	public boolean LEQ(CdtBoolean operand) throws UnsupportedOperationException 
	{
		
		throw new UnsupportedOperationException("LEQ is not a supported operation for boolean type!");
		

	}

	@Override
	public boolean GRT(CdtBoolean operand) throws UnsupportedOperationException 
	{
		throw new UnsupportedOperationException("GRT is not a supported operation for boolean type!");
		
	}

	@Override
	public boolean GEQ(CdtBoolean operand) throws UnsupportedOperationException 
	{
		throw new UnsupportedOperationException("GEQ is not a supported operation for boolean type!");

	}

	@Override
	public boolean AND(CdtBoolean operand) 
	{
		
		final String my_name = "AND";
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		
		_t.info(my_name,"Evaluating " + _myvalue.booleanValue() + " AND " + operand.GetValue().booleanValue());
		
		// Unboxing both values with && short-circuits: if this value is false, the operand's value
		// is not consulted, e.g. false AND true gives false.
		return _myvalue && operand.GetValue(); 

	}

	@Override
	public boolean OR(CdtBoolean operand) 
	{
		final String my_name = "OR";
		Snippets.ThrowIfNull(operand, "'operand' cannot be null!");
		
		_t.info(my_name,"Evaluating " + _myvalue.booleanValue() + " OR " + operand.GetValue().booleanValue());
		
		return _myvalue || operand.GetValue();

	}

}
