package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A utility class which will assist in creating some of the condition elements
 * usable for NPREP.
 */
public class ConditionsJsonGenerator {
	
	/**
	 * Creates a conditions json node representing a lookup of the last finish
	 * timestamp of a queue of a workflow.
	 * @param qid - The ID of the queue.
	 * @param wfId - The ID of the workflow which manages the queue.
	 * @return Returns the JsonNode representing the lookup store call.
	 * @throws IOException - Thrown on the usual JsonGenerator failure.
	 */
	public static JsonNode getLksLookupNode(String qid, String wfId) throws IOException {
		// Writes to a byte stream, then parses the bytes back so the caller receives a JsonNode
		// tree rather than text.
		JsonFactory factory = new JsonFactory();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		JsonGenerator generator = factory.createGenerator(outputStream);
		generator.writeStartObject();
		generator.writeStringField("type", "lkslookup");
		// A wfId of "w1" and a qid of "q7" give "wfid:w1,qid:q7". A null argument is concatenated
		// as the text "null".
		generator.writeStringField("lksRoot", "wfid:" + wfId + ",qid:" + qid);
		generator.writeStringField("lksKeyPath", "Global/lastFinishTimestamp");
		generator.writeStringField("readValueAs", "DateAsString");
		generator.writeEndObject();
		generator.close();
		outputStream.close();
		String json = outputStream.toString("UTF-8");
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(json);
		return node;
	}
	
	/**
	 * Creates a node pointing to the current time being compared.
	 * @param timeZone - The time zone written after "now" in the value.
	 * @return Returns a JsonNode representing the current time of the
	 * 		   time zone specified.
	 * @throws IOException
	 */
	public static JsonNode getNowNode(String timeZone) throws IOException {
		JsonFactory factory = new JsonFactory();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		JsonGenerator generator = factory.createGenerator(outputStream);
		generator.writeStartObject();
		generator.writeStringField("type", "const_date");
		// A timeZone of "UTC" gives the value "now UTC".
		generator.writeStringField("value", "now " + timeZone);
		generator.close();
		outputStream.close();
		String json = outputStream.toString();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(json);
		return node;
	}
	
	/**
	 * Returns the node pointing to a static defined period such as + PT1H
	 * @param period - Specifies a period string such as + PT1H
	 * @return - Returns the node representation of the expression
	 * @throws IOException
	 */
	public static JsonNode getPeriodNode(String period) throws IOException {
		JsonFactory factory = new JsonFactory();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		JsonGenerator generator = factory.createGenerator(outputStream);
		generator.writeStartObject();
		generator.writeStringField("type", "const_period");
		// The period text is stored as given, without checks.
		generator.writeStringField("value", period);
		generator.close();
		outputStream.close();
		String json = outputStream.toString();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(json);
		return node;
	}

	/**
	 * Creates a condition's json node representing a composite
	 * of 2 nodes compared with the operator passed in.
	 * @param loperand - Left operand json (can itself be an expression)
	 * @param operator - The operator of the expression
	 * @param roperand - Right operand to compare with (can be an expression or
	 * 					 atomic value such as a data structure value.
	 * @return Returns the node that contains the expression which can be used
	 * 		   in another expression.
	 * @throws Exception
	 */
	public static JsonNode getExpreesionNode(JsonNode loperand, String operator, JsonNode roperand ) throws Exception {
		JsonFactory factory = new JsonFactory();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		JsonGenerator generator = factory.createGenerator(outputStream);
		generator.writeStartObject();
		// Both operands must be non-null, because writeJson dereferences them. Fields are written
		// in the order loperand, operator, roperand.
		writeJson(generator, loperand, "loperand");
		generator.writeStringField("operator", operator);
		writeJson(generator, roperand, "roperand");
		generator.writeEndObject();
		generator.close();
		outputStream.close();
		String json = outputStream.toString();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(json);
		return node;		
	}
	
	/**
	 * Unwinds a JsonNode to its internal atomic and intermediate elements
	 * such that call JsonGenerators can handle producing valid JSON strings.
	 * @param jsonGen - The generator used to produce the Json
	 * @param root - The current root node being generated out as part of the Json.
	 * @param rootName - The element's key, or an empty string for an element
	 * 					 written without a key (such as an array element).
	 * @throws Exception
	 */
	public static void writeJson(JsonGenerator jsonGen, JsonNode root, String rootName) throws Exception {
		if (root.isObject()) {
			// An empty rootName means no key is written, which is how array elements are emitted
			// bare.
			if (rootName.isEmpty())
				jsonGen.writeStartObject();
			else
				jsonGen.writeObjectFieldStart(rootName);

			Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();
				// Recursion writes each field under its own key and keeps the source field order.
				writeJson(jsonGen, entry.getValue(), entry.getKey());
			}
			jsonGen.writeEndObject();
		} else if (root.isArray()) {
			if (rootName.isEmpty())
				jsonGen.writeStartArray();
			else
				jsonGen.writeArrayFieldStart(rootName);
			Iterator<JsonNode> iterator = root.elements();
			while (iterator.hasNext()) {
				JsonNode childNode = iterator.next();
				// Array elements pass an empty name, so no field name is written before them.
				writeJson(jsonGen, childNode, "");
			}
			jsonGen.writeEndArray();
		} else if (root.isValueNode()) {
			// The field name is written once, before the value's type is chosen.
			if (!rootName.isEmpty())
				jsonGen.writeFieldName(rootName);
			if (root.isTextual()) {
				String value = root.asText();
				jsonGen.writeString(value);
			} else if (root.isBoolean())
				jsonGen.writeBoolean(root.asBoolean());
			else if (root.isNull())
				jsonGen.writeNull();
			else if (root.isNumber()) {
				// Each numeric node is written with its own Java type, so BigDecimal and
				// BigInteger values keep full precision instead of passing through double.
				if (root.isBigDecimal())
					jsonGen.writeNumber(root.decimalValue());
				else if (root.isBigInteger())
					jsonGen.writeNumber(root.bigIntegerValue());
				else if (root.isDouble())
					jsonGen.writeNumber(root.doubleValue());
				else if (root.isFloat())
					jsonGen.writeNumber(root.floatValue());
				else if (root.isInt())
					jsonGen.writeNumber(root.intValue());
				else if (root.isLong())
					jsonGen.writeNumber(root.longValue());
				else if (root.isShort())
					jsonGen.writeNumber(root.shortValue());
			}
		}
	}
	
}
