/*
 * Wraps a JSON constant whose "value" is numeric, listed under the accepted type tag const_number.
 * Either constructor hands its input to the base class and then runs Initialize under the shared
 * lock, which marks message, workflow and queue ids as supported. Each getter reads _root again on
 * every call and checks the node through Snippets while holding the lock. The node is converted
 * only after the lock is released.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import tenx.common.utils.Snippets;

public class ConstNumberJson extends BaseJson implements IConstJson<Number> 
{
	/***
	 * Constructs the ConstNumberJson with a pre-constructed JsonNode.
	 * @param jsonObj - The JsonNode constructed elsewhere.
	 * @param appName - The name of the application.
	 */
	public ConstNumberJson(JsonNode jsonObj, String appName) throws IllegalArgumentException, IOException
	{
		super(jsonObj, appName);
		Initialize();
	}
	
	/***
	 * Constructs a ConstNumberJson with a JSON String.
	 * @param json - The JSON String.
	 * @param appName - The name of the application.
	 */
	public ConstNumberJson(String json, String appName) throws IllegalArgumentException, JsonProcessingException, IOException
	{
		super(json, appName);
		Initialize();
	}

	@Override
	protected String[] GetAcceptedTypes() {
		final String[] types = { "const_number" };
		return types;
	}

	@Override
	protected void SetSupported() {
		_supportsMessageId = true;
		_supportsWfId = true;
		_supportsQId = true;
	}
	
	private void Initialize() throws IOException, IllegalArgumentException, JsonProcessingException
	{
		synchronized (lock) {
			super.Initialize("ConstNumberJson");			
			SetSupported();
		}
	}
	
	@Override
	public String GetType() throws IllegalArgumentException {
		JsonNode type = null;
		
		synchronized (lock) {
			type = _root.path("type");
			Snippets.ThrowIfNotTextualValueNode(type, "\"type\": was not found or it was not a textual node!");
		}		
		return type.asText();
	}

	/**
	 * numberValue keeps the JSON number's own kind, so 3 comes back as an Integer and 3.5 as a
	 * Double rather than being widened to a single type.
	 */
	@Override
	public Number GetValue() throws IllegalArgumentException {
		JsonNode value = null;
		
		synchronized (lock) {
			value = _root.path("value");
			Snippets.ThrowIfNotNumericValueNode(value, "\"value\": was not found or it was not a textual node!");
		}
		return value.numberValue();
	}

	@Override
	public String GetReadValueAs() throws IllegalArgumentException {
		String t = null;
		
		synchronized (lock) {
			// Unlike the other constants, the read-as label comes from the document's readValueAs
			// field and must be one of these four strings, so a label such as "Short" is rejected
			// by the Snippets check.
			final String[] acceptedValues = { "Double", "Float", "Int", "Long" };
			JsonNode rva = _root.path("readValueAs");
			Snippets.ThrowIfNotTextualValueNode(rva, "\"readValueAs\": was not found or it was not a textual node!");
			t = rva.asText();	
			Snippets.ThrowIfNotAcceptedType(acceptedValues, t);			
		}
		return t;
	}
}
