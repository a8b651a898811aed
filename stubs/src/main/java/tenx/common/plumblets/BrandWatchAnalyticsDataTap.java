// Stand-in for the BrandWatch Analytics API: reads the mentions of the requested query and date window from the local data folder.
package tenx.common.plumblets;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads {@code <common.plumblets.local.data.folder>/brandwatch/<path>.json}, where {@code <path>} is
 * the end point's URL path with '/' turned into '_' (".../projects/1998/data/mentions" gives
 * {@code projects_1998_data_mentions.json}): a JSON array of mentions, each with a {@code date}
 * ("yyyy-MM-dd..."). The query parameters {@code startDate} and {@code endDate} keep the mentions whose
 * date falls in that window, both days included; any other parameter that names a field of the
 * mentions keeps those equal to it. {@code pageSize} (default 100) and {@code page} (default 0) cut
 * the pages; with paging every page is returned, otherwise only the requested one. Each result is
 * one page {@code {"resultsTotal","resultsPage","resultsPageSize","results"}}. Headers, method and
 * token are accepted and not used.
 */
public class BrandWatchAnalyticsDataTap extends LocalTable.Request<BrandWatchAnalyticsDataTap> {

	private boolean _paging;

	public BrandWatchAnalyticsDataTap(String appName) {
		super(appName);
	}

	@Override
	public BrandWatchAnalyticsDataTap newRequest() {
		_paging = false;
		return super.newRequest();
	}

	public BrandWatchAnalyticsDataTap setAccessToken(String accessToken) { return this; }
	public BrandWatchAnalyticsDataTap setPaging(boolean paging) { _paging = paging; return this; }

	public void execute() throws Exception {
		_results = new ArrayList<String>();
		String path = new URI(_endPoint).getPath().replaceAll("^/+|/+$", "").replace('/', '_');
		JsonNode mentions = MAPPER.readTree(LocalTable.dataFile("brandwatch", path + ".json"));

		String start = _queryParams.get("startDate");
		String end = _queryParams.get("endDate");
		List<JsonNode> kept = new ArrayList<JsonNode>();
		for (JsonNode m : mentions) {
			String day = m.path("date").asText();
			day = day.length() > 10 ? day.substring(0, 10) : day;
			if (start != null && day.compareTo(start) < 0) continue;
			if (end != null && day.compareTo(end) > 0) continue;
			boolean equal = true;
			for (Map.Entry<String, String> p : _queryParams.entrySet()) {
				JsonNode v = m.get(p.getKey());
				if (v != null && !v.asText().equals(p.getValue())) equal = false;
			}
			if (equal) kept.add(m);
		}

		int pageSize = _queryParams.containsKey("pageSize") ? Integer.parseInt(_queryParams.get("pageSize")) : 100;
		int page = _queryParams.containsKey("page") ? Integer.parseInt(_queryParams.get("page")) : 0;
		int pages = Math.max(1, (kept.size() + pageSize - 1) / pageSize);
		for (int p = _paging ? 0 : page; p < (_paging ? pages : page + 1); p++) {
			ObjectNode o = MAPPER.createObjectNode();
			o.put("resultsTotal", kept.size());
			o.put("resultsPage", p);
			o.put("resultsPageSize", pageSize);
			ArrayNode results = o.putArray("results");
			for (int i = p * pageSize; i < Math.min(kept.size(), (p + 1) * pageSize); i++) results.add(kept.get(i));
			_results.add(MAPPER.writeValueAsString(o));
		}
	}
}
