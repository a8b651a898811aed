// Stand-in for the Adobe Target reporting API: answers activity listings and reports from the tenant's file in the local data folder.
package tenx.common.plumblets;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads {@code <common.plumblets.local.data.folder>/adobetarget/<tenant>.json}:
 * {@code {"activities":[{"id","name","type","state","experiences":[{"experienceLocalId","name"}],
 * "reports":{"<reportType>":{"reportInterval":"yyyy-MM-ddTHH:mmZ/yyyy-MM-ddTHH:mmZ","statistics":{...}}}}]}}.
 * An end point ending in {@code /activities/} answers {@code {"activities":[{"id","name","type","state"}]}};
 * {@code .../activities/<type>/<id>/report/<reportType>} answers
 * {@code {"reportParameters":{"activityId","reportInterval"},"activity":{"name","state","type","experiences"},
 * "report":{"statistics"}}} for the activity of that id and type. Credentials are accepted and not
 * used; the tenant is kept by {@link #newRequest()}.
 */
public class AdobeTargetDataTap extends LocalTable.Answers {

	private static final Pattern REPORT = Pattern.compile(".*/activities/([^/]+)/([^/]+)/report/([^/]+)/?");
	private String _tenant;
	private String _endPoint;

	public AdobeTargetDataTap(String appName) {
		super(appName);
	}

	public AdobeTargetDataTap newRequest() {
		_endPoint = null;
		_results = new ArrayList<String>();
		return this;
	}

	public AdobeTargetDataTap setOrganizationId(String v) { return this; }
	public AdobeTargetDataTap setTechnicalAccountId(String v) { return this; }
	public AdobeTargetDataTap setApiKey(String v) { return this; }
	public AdobeTargetDataTap setClientSecret(String v) { return this; }
	public AdobeTargetDataTap setPathToPrivateKeyFile(String v) { return this; }
	public AdobeTargetDataTap setTenant(String v) { _tenant = v; return this; }
	public AdobeTargetDataTap setEndPoint(String v) { _endPoint = v; return this; }

	public void execute() throws Exception {
		_results = new ArrayList<String>();
		JsonNode activities = MAPPER.readTree(LocalTable.dataFile("adobetarget", _tenant + ".json")).path("activities");
		String path = new URI(_endPoint).getPath();

		if (path.endsWith("/activities/") || path.endsWith("/activities")) {
			ObjectNode list = MAPPER.createObjectNode();
			ArrayNode a = list.putArray("activities");
			// Each listed activity keeps only id, name, type and state, and the answer has no
			// total, offset or limit; the Target Admin API's activity list returns those counts
			// and more fields per activity.
			for (JsonNode act : activities) {
				a.addObject().put("id", act.path("id").asText()).put("name", act.path("name").asText())
						.put("type", act.path("type").asText()).put("state", act.path("state").asText());
			}
			_results.add(MAPPER.writeValueAsString(list));
			return;
		}

		Matcher m = REPORT.matcher(path);
		if (!m.matches()) throw new IOException("404 Not Found: the local stand-in answers activity listings and reports only: " + _endPoint);
		for (JsonNode act : activities) {
			if (!act.path("id").asText().equals(m.group(2)) || !act.path("type").asText().equalsIgnoreCase(m.group(1))) continue;
			JsonNode report = act.path("reports").path(m.group(3));
			if (report.isMissingNode()) break;
			ObjectNode o = MAPPER.createObjectNode();
			o.putObject("reportParameters").put("activityId", act.path("id").asText()).put("reportInterval", report.path("reportInterval").asText());
			ObjectNode activity = o.putObject("activity");
			activity.put("name", act.path("name").asText()).put("state", act.path("state").asText()).put("type", act.path("type").asText());
			activity.set("experiences", act.path("experiences"));
			if (report.has("statistics")) o.putObject("report").set("statistics", report.get("statistics"));
			_results.add(MAPPER.writeValueAsString(o));
			return;
		}
		throw new IOException("404 Not Found: no " + m.group(3) + " report for " + m.group(1) + " activity " + m.group(2) + " of tenant " + _tenant);
	}
}
