package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import tenx.common.utils.Snippets;

/**
 * Constant whose "value" must be a JSON boolean. Both constructors end with Initialize, so the
 * support flags are set before the object is returned.
 */
public class ConstBooleanJson extends BaseJson implements IConstJson<Boolean>
{
 	/***
	 * Constructs the ConstBooleanJson with a pre-constructed JsonNode.
	 * @param jsonObj - The JsonNode constructed elsewhere.
	 * @param appName - The name of the application.
	 */
	public ConstBooleanJson(JsonNode jsonObj, String appName) throws IllegalArgumentException, IOException
	{
		super(jsonObj, appName);
		Initialize();
	}
	
	/***
	 * Constructs a ConstBooleanJson with a JSON String.
	 * @param json - The JSON String.
	 * @param appName - The name of the application.
	 */
	public ConstBooleanJson(String json, String appName) throws IllegalArgumentException, JsonProcessingException, IOException
	{
		super(json, appName);
		Initialize();
	}

	@Override
	protected String[] GetAcceptedTypes() {
		final String[] types = { "const_boolean" };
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
		// Base initialization and the support flags are set under one lock, so no reader sees an
		// initialized node without its flags.
		synchronized (lock) {
			super.Initialize("ConstBooleanJson");			
			SetSupported();
		}
	}
	
	@Override
	public String GetType() {
		JsonNode type = null;
		
		synchronized (lock) {
			// path never returns null. A missing field gives a missing node, which the check below
			// rejects.
			type = _root.path("type");
			Snippets.ThrowIfNotTextualValueNode(type, "\"type\": was not found or it was not a textual node!");
		}		
		return type.asText();
	}

	@Override
	public Boolean GetValue() {
		JsonNode value = null;
		
		synchronized (lock) {
			value = _root.path("value");
			Snippets.ThrowIfNotBooleanValueNode(value, "\"value\": was not found or it was not a boolean value node!");
		}
		// Read outside the lock; the node reference was captured while the lock was held.
		return value.asBoolean();
	}

	@Override
	public String GetReadValueAs() {
		return "Boolean";
	}
}
