// Stand-in for the Salesforce REST API: runs the SOQL query as SQL over the object's CSV file from the local data folder.
package tenx.common.plumblets;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads {@code <common.plumblets.local.data.folder>/salesforce/<Object>.csv} (header row of field
 * names, e.g. {@code Id,Name,Industry,SystemModStamp} with stamps as {@code yyyy-MM-ddTHH:mm:ssZ}) into an
 * in-memory SQLite table named after the object and runs the SOQL query on it as SQL, with the
 * bare date-time literals quoted (values compare as text). Answers one page
 * {@code {"totalSize","done":true,"records":[{"attributes":{"type","url"},<field>:<value>...}]}}.
 * The base URL, API version and credentials are accepted and not used.
 */
public class SalesForceRESTDataTap extends LocalTable.Answers {

	private static final Pattern FROM = Pattern.compile("\\bFROM\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern DATETIME = Pattern.compile("(?<=[\\s=<>(,])([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9:.]+(?:Z|[+-][0-9]{2}:[0-9]{2}))(?=[\\s),]|$)");
	private String _apiVersion;
	private String _soqlQuery;

	public SalesForceRESTDataTap(String appName) {
		super(appName);
	}

	public SalesForceRESTDataTap newRequest() {
		_soqlQuery = null;
		_results = new ArrayList<String>();
		return this;
	}

	public SalesForceRESTDataTap setBaseUrl(String v) { return this; }
	public SalesForceRESTDataTap setApiVersion(String v) { _apiVersion = v; return this; }
	public SalesForceRESTDataTap setConsumerKey(String v) { return this; }
	public SalesForceRESTDataTap setConsumerSecret(String v) { return this; }
	public SalesForceRESTDataTap setUserName(String v) { return this; }
	public SalesForceRESTDataTap setPassword(String v) { return this; }
	public SalesForceRESTDataTap setSecurityToken(String v) { return this; }
	public SalesForceRESTDataTap setSOQLQuery(String v) { _soqlQuery = v; return this; }

	public void execute() throws Exception {
		_results = new ArrayList<String>();
		Matcher from = FROM.matcher(_soqlQuery);
		if (!from.find()) throw new IOException("400 Bad Request: MALFORMED_QUERY, no FROM object in: " + _soqlQuery);
		String object = from.group(1);

		try (Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:")) {
			try (Reader in = Files.newBufferedReader(LocalTable.dataFile("salesforce", object + ".csv").toPath(), StandardCharsets.UTF_8);
					CSVParser csv = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(in)) {
				LocalTable.textTable(conn, "\"" + object + "\"", csv.getHeaderNames(), csv, null);
			}

			ObjectNode page = MAPPER.createObjectNode();
			ArrayNode records = MAPPER.createArrayNode();
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(DATETIME.matcher(_soqlQuery).replaceAll("'$1'"))) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					ObjectNode rec = records.addObject();
					ObjectNode attributes = rec.putObject("attributes");
					attributes.put("type", object);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						rec.put(md.getColumnLabel(i), rs.getString(i));
						if (md.getColumnLabel(i).equalsIgnoreCase("Id")) attributes.put("url", "/services/data/" + _apiVersion + "/sobjects/" + object + "/" + rs.getString(i));
					}
				}
			}
			page.put("totalSize", records.size());
			page.put("done", true);
			page.set("records", records);
			_results.add(MAPPER.writeValueAsString(page));
		}
	}
}
