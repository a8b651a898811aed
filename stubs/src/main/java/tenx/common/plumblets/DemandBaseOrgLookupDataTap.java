// Stand-in for the Demandbase IP API: looks the client IP up in the lookup file of the local data folder.
package tenx.common.plumblets;

import java.io.IOException;
import java.util.ArrayList;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads {@code <common.plumblets.local.data.folder>/demandbase/ip_lookup.json}: a JSON array of
 * organisation records as Demandbase answers them, each with its {@code ip} and
 * {@code information_level} ("Detailed" or "Basic"). The record whose ip equals the client IP is
 * the one result; an IP with no record fails with "404 Not Found". Key, method and end point are
 * accepted and not used.
 */
public class DemandBaseOrgLookupDataTap extends LocalTable.Answers {

	private String _clientIP;

	public DemandBaseOrgLookupDataTap(String appName) {
		super(appName);
	}

	public DemandBaseOrgLookupDataTap newRequest() {
		_clientIP = null;
		_results = new ArrayList<String>();
		return this;
	}

	public DemandBaseOrgLookupDataTap setApiKey(String v) { return this; }
	public DemandBaseOrgLookupDataTap setClientIP(String v) { _clientIP = v; return this; }
	public DemandBaseOrgLookupDataTap setHttpMethod(String v) { return this; }
	public DemandBaseOrgLookupDataTap setEndPoint(String v) { return this; }

	public void execute() throws Exception {
		_results = new ArrayList<String>();
		for (JsonNode org : MAPPER.readTree(LocalTable.dataFile("demandbase", "ip_lookup.json"))) {
			if (org.path("ip").asText().equals(_clientIP)) {
				_results.add(MAPPER.writeValueAsString(org));
				return;
			}
		}
		throw new IOException("404 Not Found: no organisation for IP " + _clientIP + " in the local lookup file");
	}
}
