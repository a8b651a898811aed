/*
 * Evaluates one condition leaf by reading a value from lock-guarded data and storing it, typed, in
 * the node's result. The constructor checks that the conditions JSON is of type lkslookup and
 * holds a lookup object. Evaluate then picks a gate for the lookup's URI, reads the data under
 * that gate's lock, and converts the entry at section/subsection/key as readValueAs says. A
 * successful typed read leaves the result valid and the state READY, and a failed one sets
 * DISCARD. The queue name from the read data is kept for GetQueueName.
 */
package tenx.nprep.core.conditions;

import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.utils.Snippets;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.cdt.CdtBoolean;
import tenx.nprep.core.cdt.CdtNumber;
import tenx.nprep.core.cdt.CdtString;
import tenx.nprep.core.json.ConditionsJson;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.LksLookupJson;
import tenx.nprep.core.json.LksUriJson;
import tenx.nprep.core.zookeeper.LksGate;

public class LksLeafNode extends BaseNode {
	/**
	 * Gate handed in by the caller for the current queue. Evaluate reuses it when the lookup URI
	 * is equivalent and never closes it.
	 */
	private LksGate _existingLock;
	/**
	 * Queue name taken from the data read by Evaluate; null until a read has reached that step.
	 */
	private String _qName;

	public LksLeafNode(ConditionsJson conditions, LksGate existingLock, String appName) throws IllegalArgumentException {
		super(conditions, appName);
		// A null gate is rejected before anything is stored, so Evaluate can call isEquivalent on
		// it without a check.
		Snippets.ThrowIfNull(existingLock, "Please pass a valid non-null existing Lock for the current queue!");
		_existingLock = existingLock;
		_className = "LksLeafNode";
		_t = new Tracer(_appName, _className);
		// Validation runs last, after the base constructor has stored the conditions it inspects.
		Validate();
	}

	@Override
	protected String[] GetAcceptedTypes() {
		return new String[] { "lkslookup" };
	}

	@Override
	protected void Validate() throws IllegalArgumentException {
		String type = _conditions.tryGetType();
		Snippets.ThrowIfNullOrEmptyString(type,
				"'conditions' Json does NOT contain a typed object! Either the Json is invalid or it is mismatched with this type of LeafNode!");
		Snippets.ThrowIfNotAcceptedType(GetAcceptedTypes(), type);

		// Only lkslookup passes the accepted-type check above, so the default branch is reached
		// only if GetAcceptedTypes and this switch disagree.
		switch (type) {
		case "lkslookup": {
			// The lookup object is required here because Evaluate dereferences it with no null
			// check.
			Snippets.ThrowIfNull(_conditions.tryGetConstLksLookupJson(), "Null object found for type: lkslookup");
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown type '" + type + "' encountered!");
		}
	}

	@Override
	public ResultStates Evaluate() throws Exception {
		String my_name = "Evaluate";
		LksLookupJson llj = _conditions.tryGetConstLksLookupJson();
		String readAs = llj.GetReadValueAs();
		LksUriJson uri = new LksUriJson(llj.asObject(), _appName);
		LksGate curLock = null;
		// An equivalent URI means the caller's gate already guards this data, so it is reused.
		// Otherwise a new gate is built from the URI and the existing gate, and this method owns
		// it and must close it.
		if (_existingLock.isEquivalent(uri)) {
			curLock = _existingLock;
		} else {
			curLock = new LksGate(uri, _existingLock, _appName);
		}
		_t.info(my_name, "About to acquire lock for " + uri.asString());
		curLock.lock();
		_t.info(my_name, "Obtained lock for  " + uri.asString());
		// The data is read under the lock, and the lock is released before any parsing, so the
		// typed lookups below work on this snapshot only. A failed read still releases the lock
		// and closes a gate made here.
		LksDataJson lks = null;
		try {
			lks = curLock.read();
		} finally {
			curLock.unlock();
			// A new gate is closed here only when the read failed, since the normal path closes it
			// at the end of the method. The caller's gate is left open.
			if (lks == null && curLock != _existingLock)
				curLock.close();
		}
		String section = "", subsection = "", key = "";
		// A missing lookup field sets the state to DISCARD and is logged.
		try {
			_qName = lks.GetQueueName();
			section = llj.GetLksSection();
			subsection = llj.GetLksSubsection();
			key = llj.GetLksKey();
		} catch (IllegalArgumentException e) {
			_t.warn(my_name, "Failed to read the value from LKS..");
			_t.warn(my_name, e);
			_t.warn(my_name, "Marking the result as DISCARD");
			_state = ResultStates.DISCARD;
		}

		// Each case calls the matching typed getter and wraps the value in a Cdt type tagged with
		// the same name. It sets the result and readValueAs before MarkAsValid, because Result
		// rejects both setters once it is valid. For example, readAs Long stores a CdtNumber
		// tagged Long with readValueAs Long. An IllegalArgumentException from a getter sets
		// DISCARD and leaves the result as it was.
		switch (readAs) {
		case "Boolean": {
			try {
				Boolean b = lks.GetBooleanValue(section, subsection, key);
				CdtBoolean value = new CdtBoolean(b);
				_result.SetResult(value);
				_result.SetReadValueAs("Boolean");
				_result.MarkAsValid();
				_state = ResultStates.READY;
				_t.info(my_name,
						"Found Boolean=" + value.GetValue() + " @ lks:" + section + "/" + subsection + "/" + key);
			} catch (IllegalArgumentException e) {
				_t.warn(my_name, "Failed to read the value:" + section + "/" + subsection + "/" + key + " from LKS..");
				_t.warn(my_name, e);
				_t.warn(my_name, "Marking the result as DISCARD");
				_state = ResultStates.DISCARD;
			}
			break;
		}
		case "Double": {
			try {
				Number n = lks.GetDoubleValue(section, subsection, key);
				CdtNumber value = new CdtNumber(n, "Double");
				_result.SetResult(value);
				_result.SetReadValueAs("Double");
				_result.MarkAsValid();
				_state = ResultStates.READY;
				_t.info(my_name, "Found Double=" + value.GetValue().toString() + " @ lks:" + section + "/" + subsection
						+ "/" + key);
			} catch (IllegalArgumentException e) {
				_t.warn(my_name, "Failed to read the value:" + section + "/" + subsection + "/" + key + " from LKS..");
				_t.warn(my_name, e);
				_t.warn(my_name, "Marking the result as DISCARD");
				_state = ResultStates.DISCARD;
			}
			break;
		}
		case "Float": {
			try {
				Number n = lks.GetFloatValue(section, subsection, key);
				CdtNumber value = new CdtNumber(n, "Float");
				_result.SetResult(value);
				_result.SetReadValueAs("Float");
				_result.MarkAsValid();
				_state = ResultStates.READY;
				_t.info(my_name, "Found Float=" + value.GetValue().toString() + " @ lks:" + section + "/" + subsection
						+ "/" + key);
			} catch (IllegalArgumentException e) {
				_t.warn(my_name, "Failed to read the value:" + section + "/" + subsection + "/" + key + " from LKS..");
				_t.warn(my_name, e);
				_t.warn(my_name, "Marking the result as DISCARD");
				_state = ResultStates.DISCARD;
			}
			break;
		}
		case "Int": {
			try {
				Number n = lks.GetIntegerValue(section, subsection, key);
				CdtNumber value = new CdtNumber(n, "Int");
				_result.SetResult(value);
				_result.SetReadValueAs("Int");
				_result.MarkAsValid();
				_state = ResultStates.READY;
				_t.info(my_name, "Found Int=" + value.GetValue().toString() + " @ lks:" + section + "/" + subsection
						+ "/" + key);
			} catch (IllegalArgumentException e) {
				_t.warn(my_name, "Failed to read the value:" + section + "/" + subsection + "/" + key + " from LKS..");
				_t.warn(my_name, e);
				_t.warn(my_name, "Marking the result as DISCARD");
				_state = ResultStates.DISCARD;
			}
			break;
		}
		case "Long": {
			try {
				Number n = lks.GetLongValue(section, subsection, key);
				CdtNumber value = new CdtNumber(n, "Long");
				_result.SetResult(value);
				_result.SetReadValueAs("Long");
				_result.MarkAsValid();
				_state = ResultStates.READY;
				_t.info(my_name, "Found Long=" + value.GetValue().toString() + " @ lks:" + section + "/" + subsection
						+ "/" + key);
			} catch (IllegalArgumentException e) {
				_t.warn(my_name, "Failed to read the value:" + section + "/" + subsection + "/" + key + " from LKS..");
				_t.warn(my_name, e);
				_t.warn(my_name, "Marking the result as DISCARD");
				_state = ResultStates.DISCARD;
			}
			break;
		}
		case "PeriodAsString": {
			try {
				// A period is stored as its string form tagged PeriodAsString, which
				// OperationNode's PLUS and MINUS accept alongside DateAsString.
				Period p = lks.GetPeriodValue(section, subsection, key);
				String sp = DateTimeUtilities.GetStringFromPeriod(p);
				CdtString value = new CdtString(sp, "PeriodAsString");
				_result.SetResult(value);
				_result.SetReadValueAs("PeriodAsString");
				_result.MarkAsValid();
				_state = ResultStates.READY;
				_t.info(my_name, "Found PeriodAsString=" + value.GetValue() + " @ lks:" + section + "/" + subsection
						+ "/" + key);
			} catch (IllegalArgumentException e) {
				_t.warn(my_name, "Failed to read the value:" + section + "/" + subsection + "/" + key + " from LKS..");
				_t.warn(my_name, e);
				_t.warn(my_name, "Marking the result as DISCARD");
				_state = ResultStates.DISCARD;
			}
			break;
		}
		case "String": {
			try {
				String s = lks.GetStringValue(section, subsection, key);
				CdtString value = new CdtString(s, "String");
				_result.SetResult(value);
				_result.SetReadValueAs("String");
				_result.MarkAsValid();
				_state = ResultStates.READY;
				_t.info(my_name, "Found String=" + value.GetValue() + " @ lks:" + section + "/" + subsection + "/" + key);
			} catch (IllegalArgumentException e) {
				_t.warn(my_name, "Failed to read the value:" + section + "/" + subsection + "/" + key + " from LKS..");
				_t.warn(my_name, e);
				_t.warn(my_name, "Marking the result as DISCARD");
				_state = ResultStates.DISCARD;
			}
			break;
		}
		case "DateAsString": {
			try {
				DateTime dt = lks.GetDateValue(section, subsection, key);
				// The date is formatted with milliseconds and a zone, so the stored string keeps
				// both.
				String sdt = DateTimeUtilities.GetStringFromDate(dt, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ");
				CdtString value = new CdtString(sdt, "DateAsString");
				_result.SetResult(value);
				_result.SetReadValueAs("DateAsString");
				_result.MarkAsValid();
				_state = ResultStates.READY;
				_t.info(my_name, "Found DateAsString=" + value.GetValue() + " @ lks:" + section + "/" + subsection + "/"
						+ key);
			} catch (IllegalArgumentException e) {
				_t.warn(my_name, "Failed to read the value:" + section + "/" + subsection + "/" + key + " from LKS..");
				_t.warn(my_name, e);
				_t.warn(my_name, "Marking the result as DISCARD");
				_state = ResultStates.DISCARD;
			}
			break;
		}
		default:
			// A readValueAs not listed above is rejected with an exception rather than a DISCARD
			// state.
			throw new IllegalArgumentException("Unknown type encountered for 'readValueAs': " + readAs);
		}

		// Only a gate created in this call is closed; the caller's gate outlives the evaluation.
		if (curLock != null && curLock != _existingLock)
			curLock.close();
		return _state;
	}

	/**
	 * Returns the queue name from the latest Evaluate, or null if none has read data.
	 */
	public String GetQueueName() {
		return _qName;
	}
}
