/*
 * Holds one evaluated value and its readValueAs tag behind a void flag. The result starts void,
 * both setters work only while it is void, and both getters need it valid. Values must therefore
 * be filled before MarkAsValid, and MarkAsVoid must come first before they can be changed. Every
 * method is synchronized on the instance.
 */
package tenx.nprep.core.conditions;

import tenx.common.CloneObject;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class Result {

	Tracer _t;
	private Object _result;
	private String _readValueAs;
	private boolean _isVoid;

	public Result(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_t = new Tracer(appName, "Result");
		_result = null;
		_readValueAs = null;
		_isVoid = true;// this will only get set to false when the user explicitly calls MarkAsValid
	}

	public synchronized boolean isVoid() {
		return _isVoid;
	}

	public synchronized void MarkAsVoid() {
		_isVoid = true;
	}

	public synchronized void MarkAsValid() {
		_isVoid = false;
	}

	/**
	 * A void result logs an error and yields null here, whereas GetReadValueAs throws.
	 */
	public synchronized Object tryGetResult() {
		String my_name = "tryGetResult";
		if (!_isVoid) {
			return _result;
		}
		_t.error(my_name,
				"This is a voided result! Maybe you missed calling MarkAsValid or this is an intentionally voided result.");
		return null;
	}

	public synchronized void SetResult(Object result) {
		if (_isVoid) {
			_result = result;
		} else {
			throw new IllegalStateException(
					"You are trying to set something on an object for which MarkAsValid was already called!");
		}
	}

	public synchronized String GetReadValueAs() {
		if (!_isVoid) {
			return _readValueAs;
		}
		throw new IllegalStateException(
				"This is a voided result! Maybe you missed calling MarkAsValid or this is an intentionally voided result.");
	}

	public synchronized void SetReadValueAs(String readValueAs) {
		if (_isVoid) {
			_readValueAs = readValueAs;
		} else {
			throw new IllegalStateException(
					"You are trying to set something on an object for which MarkAsValid was already called!");
		}
	}

	public synchronized Result deepCopy() throws Exception {
		return (Result) CloneObject.deepCopy(this);
	}
}
