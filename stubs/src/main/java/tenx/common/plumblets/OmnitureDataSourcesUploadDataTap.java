// Stand-in for the Adobe Analytics Data Sources upload: checks the job and records it in the local data folder.
package tenx.common.plumblets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Checks the DataSources.UploadData job (JSON text with {@code reportSuiteID}, {@code dataSourceID},
 * {@code jobName}, {@code columns} and {@code rows}). A job with one of those empty, or a row whose
 * width differs from the columns, is refused (response false). An accepted job is appended as one
 * line to {@code <common.plumblets.local.data.folder>/omniture_datasources/<reportSuiteID>_<dataSourceID>.jsonl}
 * (response true). Text that is not JSON throws. User, secret and end point are accepted and not used.
 */
public class OmnitureDataSourcesUploadDataTap {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private String _sourceData;
	private boolean _response;

	public OmnitureDataSourcesUploadDataTap(String appName) {
	}

	public OmnitureDataSourcesUploadDataTap newRequest() {
		_sourceData = null;
		_response = false;
		return this;
	}

	public OmnitureDataSourcesUploadDataTap setUsername(String v) { return this; }
	public OmnitureDataSourcesUploadDataTap setPassword(String v) { return this; }
	public OmnitureDataSourcesUploadDataTap setEndPoint(String v) { return this; }
	public OmnitureDataSourcesUploadDataTap setSourceData(String v) { _sourceData = v; return this; }

	public void execute() throws Exception {
		_response = false;
		JsonNode job = MAPPER.readTree(_sourceData);
		String suite = job.path("reportSuiteID").asText("");
		String source = job.path("dataSourceID").asText("");
		JsonNode columns = job.path("columns");
		JsonNode rows = job.path("rows");
		if (suite.isEmpty() || source.isEmpty() || job.path("jobName").asText("").isEmpty() || columns.size() == 0 || !rows.isArray()) return;
		for (JsonNode row : rows) {
			if (!row.isArray() || row.size() != columns.size()) return;
		}

		File dir = new File(LocalTable.folder(), "omniture_datasources");
		dir.mkdirs();
		Files.write(new File(dir, suite + "_" + source + ".jsonl").toPath(), (MAPPER.writeValueAsString(job) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		_response = true;
	}

	public boolean getResponseBoolean() {
		return _response;
	}
}
