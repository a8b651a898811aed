// Stand-in for the Eloqua Bulk API 2.0: runs the export definition over the records in the local data folder.
package tenx.common.plumblets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads {@code <common.plumblets.local.data.folder>/eloqua/<exportURL>.json}, the export URL with
 * '/' turned into '_' ("/contacts/exports" gives {@code contacts_exports.json}): a JSON array of
 * records keyed by the field names the export definition uses between braces, such as
 * {@code "Contact.Id"} or {@code "Contact.UpdatedAt"} (dates as {@code yyyy-MM-dd HH:mm:ss.SSS}).
 * The definition's {@code filter} is applied as the AND of its {@code '{{Field}}' op 'value'}
 * conditions (op one of = != > >= < <=, compared as text); a filter with OR is refused. Each record
 * kept gives an item with the definition's {@code fields} (output name to {@code {{Field}}}).
 * Results are pages of 1000 {@code {"totalResults","limit","offset","count","hasMore","items"}}; no
 * record gives one page with totalResults 0. Token, base URL and the delete flag are accepted and
 * not used.
 */
public class EloquaBulkExportTap extends LocalTable.Answers {

	private static final Pattern CONDITION = Pattern.compile("'\\{\\{([^}]+)\\}\\}'\\s*(>=|<=|!=|=|>|<)\\s*'([^']*)'");
	private static final int PAGE_SIZE = 1000;
	private String _exportURL;
	private String _exportDefinition;

	public EloquaBulkExportTap(String appName) {
		super(appName);
	}

	public EloquaBulkExportTap newRequest() {
		_exportURL = null;
		_exportDefinition = null;
		_results = new ArrayList<String>();
		return this;
	}

	public EloquaBulkExportTap setAuthenticationToken(String token) { return this; }
	public EloquaBulkExportTap setBaseURL(String baseURL) { return this; }
	public EloquaBulkExportTap setExportURL(String exportURL) { _exportURL = exportURL; return this; }
	public EloquaBulkExportTap setExportDefition(String exportDefinition) { _exportDefinition = exportDefinition; return this; }
	public EloquaBulkExportTap setDeleteExportDefinitionFlag(boolean flag) { return this; }

	public void execute() throws Exception {
		_results = new ArrayList<String>();
		JsonNode definition = MAPPER.readTree(_exportDefinition);
		String filter = definition.path("filter").asText("");
		if (Pattern.compile("\\bOR\\b", Pattern.CASE_INSENSITIVE).matcher(filter.replaceAll("'[^']*'", "''")).find()) {
			throw new IllegalArgumentException("The local Eloqua stand-in applies only AND filters: " + filter);
		}
		List<String[]> conditions = new ArrayList<String[]>();
		Matcher m = CONDITION.matcher(filter);
		while (m.find()) conditions.add(new String[] { m.group(1), m.group(2), m.group(3) });

		String name = _exportURL.replaceAll("^/+|/+$", "").replace('/', '_');
		List<ObjectNode> items = new ArrayList<ObjectNode>();
		for (JsonNode record : MAPPER.readTree(LocalTable.dataFile("eloqua", name + ".json"))) {
			if (!matches(record, conditions)) continue;
			ObjectNode item = MAPPER.createObjectNode();
			Iterator<Map.Entry<String, JsonNode>> fields = definition.path("fields").fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> f = fields.next();
				JsonNode v = record.get(f.getValue().asText().replace("{{", "").replace("}}", ""));
				if (v == null || v.isNull()) item.putNull(f.getKey());
				else item.put(f.getKey(), v.asText());
			}
			items.add(item);
		}

		int offset = 0;
		do {
			int count = Math.min(PAGE_SIZE, items.size() - offset);
			ObjectNode page = MAPPER.createObjectNode();
			page.put("totalResults", items.size());
			page.put("limit", PAGE_SIZE);
			page.put("offset", offset);
			page.put("count", count);
			page.put("hasMore", offset + count < items.size());
			ArrayNode a = page.putArray("items");
			for (int i = offset; i < offset + count; i++) a.add(items.get(i));
			_results.add(MAPPER.writeValueAsString(page));
			offset += count;
		} while (offset < items.size());
	}

	private static boolean matches(JsonNode record, List<String[]> conditions) {
		for (String[] c : conditions) {
			JsonNode v = record.get(c[0]);
			int cmp = (v == null || v.isNull() ? "" : v.asText()).compareTo(c[2]);
			boolean ok;
			switch (c[1]) {
			case "=": ok = cmp == 0; break;
			case "!=": ok = cmp != 0; break;
			case ">": ok = cmp > 0; break;
			case ">=": ok = cmp >= 0; break;
			case "<": ok = cmp < 0; break;
			default: ok = cmp <= 0; break;
			}
			if (!ok) return false;
		}
		return true;
	}
}
