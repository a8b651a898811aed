/*
 * Collects what a step reports when it finishes: status flags, typed final states under a fixed
 * set of keys, named outputs, and LKS key-path values. The object has two phases. While it is
 * unlocked, setters fill it, and each one first passes _isLocked to Snippets.ThrowIfLocked. lock()
 * then records StepSuccess from the error flag and sets _isLocked. Only after that do the
 * getFinalState* readers work, because they throw IllegalStateException on an unlocked object.
 * Setters return this, so calls can be chained and ended with lock().
 */
package tenx.nprep.core.steps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import tenx.common.StateNotFoundException;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.datatypes.XdtString;
import tenx.common.utils.Snippets;

public class StepOutput  {

	public static final String			FETCHED_ROWS_COUNT = "FetchedRowsCount";
	public static final String			ANOMALY_COUNT = "AnomalyCount";
	public static final String			HAS_ANOMALY = "HasAnomaly";
	public static final String			HAS_DATE_DIMESION = "HasDateDimension";
	public static final String			STEP_SUCCESS = "StepSuccess";
	public static final String			IS_REUSING_CONNECTION = "IsReusingConnection";
	
	/**
	 * Each setFinalState overload accepts only keys from its own list, so a number key cannot be
	 * stored as a boolean. ALLOWED_STRING_KEYS is empty, so the String overload rejects every key
	 * with IllegalArgumentException.
	 */
	public static final List<String>					ALLOWED_NUMBER_KEYS = Arrays.asList(FETCHED_ROWS_COUNT, ANOMALY_COUNT);
	public static final List<String>					ALLOWED_BOOLEAN_KEYS = Arrays.asList(HAS_ANOMALY, HAS_DATE_DIMESION, STEP_SUCCESS, IS_REUSING_CONNECTION);
	public static final List<String>					ALLOWED_STRING_KEYS = Arrays.asList();
	
	private boolean										_isLocked = false;
	/**
	 * Starts as false, so a step that never calls setIHadNoErrors is recorded by lock() as
	 * StepSuccess=false.
	 */
	private boolean										_iHadNoErrors = false;
	private boolean										_nextStepCanProceed = false;
	private boolean										_writeMyLksBeforeExit = false;
	
	/**
	 * Kept in insertion order so GetDefaultOutput can return the first output added. Putting an
	 * existing type again replaces its value but keeps its original position.
	 */
	private LinkedHashMap<String, Object>				_outputMap = new LinkedHashMap<String, Object>();
	private HashMap<String, Object>						_myLks = new HashMap<String, Object>();
	
	/**
	 * Values are stored wrapped as XdtNumber, XdtBoolean or XdtString, which is what the typed
	 * getters test for with instanceof.
	 */
	private HashMap<String, Object>						_finalStates  = new HashMap<String, Object>();    // Key-Value store.
	

	private void throwIfNotAllowedNumberKey(String key) {
		if(ALLOWED_NUMBER_KEYS.contains(key) == false) {
			throw new IllegalArgumentException(key + " is NOT an allowed key for Number datatype!");
		}
	}
	
	private void throwIfNotAllowedBooleanKey(String key) {
		if(ALLOWED_BOOLEAN_KEYS.contains(key) == false) {
			throw new IllegalArgumentException(key + " is NOT an allowed key for Boolean datatype!");
		}
	}
	
	private void throwIfNotAllowedStringKey(String key) {
		if(ALLOWED_STRING_KEYS.contains(key) == false) {
			throw new IllegalArgumentException(key + " is NOT an allowed key for String datatype!");
		}
	}
	
	public void setFinalState(String key, Number state) {
		Snippets.ThrowIfLocked(_isLocked);
		
		throwIfNotAllowedNumberKey(key);
		
		_finalStates.put(key, new XdtNumber(state));
	}
	
	public void setFinalState(String key, Boolean state) {
		Snippets.ThrowIfLocked(_isLocked);
		
		throwIfNotAllowedBooleanKey(key);
		
		_finalStates.put(key, new XdtBoolean(state));
	}
	
	public void setFinalState(String key, String state) {
		Snippets.ThrowIfLocked(_isLocked);
		
		throwIfNotAllowedStringKey(key);
		
		_finalStates.put(key, new XdtString(state));
	}
	
	private void throwIfnotLocked() {
		if(_isLocked == false) {
			throw new IllegalStateException("Stepoutput object is not ready to use..");
		}
	}
	
	/**
	 * Reading needs a locked object. An absent key raises StateNotFoundException, and so does a
	 * key holding another Xdt type; in that case the message names the stored class, so asking for
	 * StepSuccess here reports XdtBoolean's class name.
	 */
	public XdtNumber getFinalStateNumber(String key) throws StateNotFoundException {
		throwIfnotLocked();
		
		if(_finalStates.containsKey(key) == false) {
			throw new StateNotFoundException(key + " is not present in the final state!!");
		}
		
		Object value = _finalStates.get(key);
		if(value instanceof XdtNumber) {
			return (XdtNumber) value;
		}
		else {
			throw new StateNotFoundException("Value is of type :" + value.getClass().getName());
		}
	}
	
	public XdtBoolean getFinalStateBoolean(String key) throws StateNotFoundException  {
		throwIfnotLocked();
		
		if(_finalStates.containsKey(key) == false) {
			throw new StateNotFoundException(key + " is not present in the final state!!");
		}
		
		Object value = _finalStates.get(key);
		if(value instanceof XdtBoolean) {
			return (XdtBoolean) value;
		}
		else {
			throw new StateNotFoundException("Value is of type :" + value.getClass().getName());
		}
	}
	
	public XdtString getFinalStateString(String key) throws StateNotFoundException  {
		throwIfnotLocked();
		
		if(_finalStates.containsKey(key) == false) {
			throw new StateNotFoundException(key + " is not present in the final state!!");
		}
		
		Object value = _finalStates.get(key);
		if(value instanceof XdtString) {
			return (XdtString) value;
		}
		else {
			throw new StateNotFoundException("Value is of type :" + value.getClass().getName());
		}
	}
	
	
	public synchronized StepOutput setIHadErrors() {
		Snippets.ThrowIfLocked(_isLocked);
		
		_iHadNoErrors = false;
		return this;
	}
	
	public synchronized StepOutput setIHadNoErrors() {
		Snippets.ThrowIfLocked(_isLocked);
		
		_iHadNoErrors = true;
		return this;
	}
	
	public synchronized boolean HadNoErrors() {
		return _iHadNoErrors;
	}
	
	public synchronized StepOutput setNextStepCanProceed() {
		Snippets.ThrowIfLocked(_isLocked);
		
		_nextStepCanProceed = true;
		return this;
	}
	
	public synchronized StepOutput setNextStepCannotProceed() {
		Snippets.ThrowIfLocked(_isLocked);
		
		_nextStepCanProceed = false;
		return this;
	}
	
	public synchronized boolean NextStepCanProceed() {
		return _nextStepCanProceed;
	}
	
	public synchronized StepOutput setWriteMyLksBeforeExit() {
		Snippets.ThrowIfLocked(_isLocked);
		
		_writeMyLksBeforeExit = true;
		return this;
	}
	
	public synchronized StepOutput setDoNotWriteMyLksBeforeExit() {
		Snippets.ThrowIfLocked(_isLocked);
		
		_writeMyLksBeforeExit = false;
		return this;
	}
	
	public synchronized boolean WriteMyLksBeforeExit() {
		return _writeMyLksBeforeExit;
	}
	
	public synchronized StepOutput lock() {
		
		// Must run before _isLocked is set, because setFinalState goes through the lock check.
		// StepSuccess captures _iHadNoErrors as it stands at the moment lock() is called.
		setFinalState(STEP_SUCCESS, _iHadNoErrors);
		
		_isLocked = true;
		return this;
	}
	
	public synchronized boolean IsLocked() {
		return _isLocked;
	}
	
	public synchronized StepOutput setOutput(String outputType, Object output) {
		Snippets.ThrowIfLocked(_isLocked);
		
		// The type name matches case-insensitively, so "inmemtable" is checked too, but the map
		// key keeps the caller's spelling. Class names must be equal, so only an exact
		// InMemTableOutput passes, not a subclass. A null output under this type fails with
		// NullPointerException, while other types accept any object, null included.
		if(outputType.equalsIgnoreCase("InMemTable")) {
			if(output.getClass().toString().equalsIgnoreCase(InMemTableOutput.class.toString())) {
				// Good to go
			} else {
				throw new IllegalArgumentException("output object was of type=" + output.getClass().toString() +
						". Should be " + InMemTableOutput.class.toString());
			}
		}
		_outputMap.put(outputType, output);
		
		return this;
	}
	
	public synchronized String[] GetOutputTypes() {
		return _outputMap.keySet().toArray(new String[0]);
	}
	
	/**
	 * Returns null both for an unknown type and for a type stored with a null value.
	 */
	public synchronized Object GetOutput(String outputType) {
		if(_outputMap.containsKey(outputType)) {
			return _outputMap.get(outputType);
		}
		else {
			return null;
		}
	}
	
	public synchronized Object GetDefaultOutput() {
		ArrayList<Object> values = new ArrayList<Object>(_outputMap.values());
		
		// Throws IndexOutOfBoundsException when no output is set. Otherwise it returns the
		// earliest inserted entry: after setOutput("A", a) and then setOutput("B", b), it returns
		// a.
		return values.get(0);
	}
	
	public synchronized StepOutput setLksStringValue(String lksKeyPath, String value) {
		Snippets.ThrowIfLocked(_isLocked);
		
		// LKS values are stored as given, without Xdt wrapping, and a repeated key path overwrites
		// the earlier value.
		_myLks.put(lksKeyPath, value);
		
		return this;
	}
	
	public synchronized StepOutput setLksNumberValue(String lksKeyPath, Number value) {
		Snippets.ThrowIfLocked(_isLocked);
		
		_myLks.put(lksKeyPath, value);
		
		return this;
	}
	
	public synchronized StepOutput setLksBooleanValue(String lksKeyPath, Boolean value) {
		Snippets.ThrowIfLocked(_isLocked);
		
		_myLks.put(lksKeyPath, value);
		
		return this;
	}
	
	public synchronized String[] GetLksKeyPaths() {
		return _myLks.keySet().toArray(new String[0]);
	}
	
	public synchronized Object GetLksValue(String lksKeyPath) {
		return _myLks.get(lksKeyPath);
	}
}
