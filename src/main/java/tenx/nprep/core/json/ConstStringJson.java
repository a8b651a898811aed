package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import tenx.common.utils.Snippets;

/**
 * String constant. "value" must be textual and is returned as is; GetReadValueAs always reports
 * "String".
 */
public class ConstStringJson extends BaseJson implements IConstJson<String> 
{
	/***
	 * Constructs the ConstStringJson with a pre-constructed JsonNode.
	 * @param jsonObj - The JsonNode constructed elsewhere.
	 * @param appName - The name of the application.
	 */
	public ConstStringJson(JsonNode jsonObj, String appName) throws IllegalArgumentException, IOException
	{
		super(jsonObj, appName);
		Initialize();
	}
	
	/***
	 * Constructs a ConstStringJson with a JSON String.
	 * @param json - The JSON String.
	 * @param appName - The name of the application.
	 */
	public ConstStringJson(String json, String appName) throws IllegalArgumentException, JsonProcessingException, IOException
	{
		super(json, appName);
		Initialize();
	}

	@Override
	protected String[] GetAcceptedTypes() {
		final String[] types = { "const_string" };
		return types;
	}

	@Override
	protected void SetSupported() {
		_supportsMessageId = true;
		_supportsWfId = true;
		_supportsQId = true;
	}
	
	private void Initialize() throws IllegalArgumentException, JsonProcessingException, IOException
	{
		// Base initialization and the support flags are set under one lock, so no reader sees an
		// initialized node without its flags.
		synchronized (lock) {
			super.Initialize("ConstStringJson");			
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
	public String GetValue() {
		JsonNode value = null;
		
		synchronized (lock) {
			value = _root.path("value");
			Snippets.ThrowIfNotTextualValueNode(value, "\"value\": was not found or it was not a textual node!");
		}
		// The text is returned unchanged, and an empty string passes.
		return value.asText();
	}

	@Override
	public String GetReadValueAs() {
		return "String";
	}
}
