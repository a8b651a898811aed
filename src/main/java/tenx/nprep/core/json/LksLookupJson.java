/*
 * Describes a lookup addressed by an lksRoot and a section/subsection/key path, read from a JSON
 * document that also carries readValueAs and waitInSeconds. Construction loads the job identifiers
 * into _keyVals and splits lksKeyPath at once, so an instance never holds a missing or malformed
 * key path. The other fields are checked only when their getter is called. GetLksUri passes the
 * same root to LksUriJson, which resolves lksRoot into workflow and queue ids. The static
 * getLksLookupNode builds a minimal lookup document whose lksRoot uses the format that LksUriJson
 * parses.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tenx.common.json.IJobDetails;
import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;

public class LksLookupJson extends tenx.common.json.BaseJson implements IJobDetails {
    private String[] _lksKeyPath;
    private Map<String, Object> _keyVals = new HashMap<>();

    /***
     * Constructs the LksLookupJson with a pre-constructed JsonNode.
     *
     * @param jsonObj - The JsonNode constructed elsewhere.
     * @param appName - The name of the application.
     */
    public LksLookupJson(JsonNode jsonObj, String appName) throws Exception {
        super(jsonObj == null ? null : jsonObj.toString(), appName);
        parseJson();
    }

    /***
     * Constructs a LksLookupJson with a JSON String.
     *
     * @param json - The JSON String.
     * @param appName - The name of the application.
     */
    public LksLookupJson(String json, String appName) throws Exception {
        super(json, appName);
        parseJson();
    }

    /**
     * getJobDetails runs first, then InitializeLksKeyPath throws if lksKeyPath is missing or
     * malformed, so either failure aborts the constructor.
     */
    public void parseJson() throws Exception {
        _keyVals.putAll(JobJson.getJobDetails(_root));
        InitializeLksKeyPath();
    }

    public String GetLksRoot() throws IllegalStateException, IllegalArgumentException {
        JsonNode lr;
        synchronized (lock) {
            lr = _root.path("lksRoot");
            Snippets.ThrowIfNotTextualValueNode(lr, "REQUIRED element lksRoot was not found or was not textual value!");
        }
        return lr.asText();
    }

    private void InitializeLksKeyPath() throws IllegalStateException, IllegalArgumentException {
        synchronized (lock) {
            JsonNode lkp = _root.path("lksKeyPath");
            Snippets.ThrowIfNotTextualValueNode(lkp, "REQUIRED element lksKeyPath was not found or was not textual value!");
            _lksKeyPath = SplitLksKeyPath(lkp.asText());
        }
    }

    /**
     * Splits on "/" with empty tokens dropped, so "global/rate" gives [global, null, rate] and
     * "local/emea/rate" gives [local, emea, rate]. The section word is matched ignoring case but
     * returned as written. Any other token count or first word, such as "local/rate", throws
     * IllegalArgumentException.
     */
    public static String[] SplitLksKeyPath(String lksKeyPath) {
        Snippets.ThrowIfNullOrEmptyString(lksKeyPath, "lksKeyPath cannot be null or empty!");
        String[] splitKeyPath = new String[3];
        String[] temp = StringUtils.split(lksKeyPath, "/");

        if (temp.length == 2 && temp[0].equalsIgnoreCase("global")) {
            splitKeyPath[0] = temp[0];
            // Global keys have no subsection, so GetLksSubsection returns null for them.
            splitKeyPath[1] = null;
            splitKeyPath[2] = temp[1];
        } else if (temp.length == 3 && temp[0].equalsIgnoreCase("local")) {
            splitKeyPath[0] = temp[0];
            splitKeyPath[1] = temp[1];
            splitKeyPath[2] = temp[2];
        } else {
            throw new IllegalArgumentException("Invalid lksKeyPath!");
        }

        return splitKeyPath;
    }

    public String GetLksSection() {
        synchronized (lock) {
            return _lksKeyPath[0];
        }
    }

    public String GetLksSubsection() {
        synchronized (lock) {
            return _lksKeyPath[1];
        }
    }

    public String GetLksKey() {
        synchronized (lock) {
            return _lksKeyPath[2];
        }
    }

    public String GetReadValueAs() throws IllegalStateException, IllegalArgumentException {
        synchronized (lock) {
            JsonNode rva = _root.path("readValueAs");
            Snippets.ThrowIfNotTextualValueNode(rva, "REQUIRED element readValueAs was not found or was not textual value!");
            return rva.asText();
        }
    }

    /**
     * Package-private; the new LksUriJson re-reads this same root, and when its type is lkslookup
     * it builds a LksLookupJson from that root again, so a malformed lksRoot or key path fails
     * there too.
     */
    LksUriJson GetLksUri() throws Exception {
        synchronized (lock) {
            return new LksUriJson(_root, _appName);
        }
    }

    /**
     * Checked on each call, not at construction, so a document without waitInSeconds fails only
     * here.
     */
    public int GetWaitTimeForResult() {
        synchronized (lock) {
            JsonNode waitNode = _root.path("waitInSeconds");
            Snippets.ThrowIfNotNumericValueNode(waitNode, "REQUIRED element waitInSeconds was not found or was not numerical value!");
            return waitNode.asInt();
        }
    }

    /**
     * For wfId "W1", qId "Q2" and keyPath "global/rate" this yields
     * {"type":"lkslookup","lksRoot":"wfid:W1,qid:Q2","lksKeyPath":"global/rate"}; it carries no
     * readValueAs or waitInSeconds.
     */
    public static JsonNode getLksLookupNode(String wfId, String qId, String keyPath) throws IOException {
        JsonFactory factory = new JsonFactory();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        JsonGenerator generator = factory.createGenerator(outputStream);
        generator.writeStartObject();
        generator.writeStringField("type", "lkslookup");
        generator.writeStringField("lksRoot", "wfid:" + wfId + ",qid:" + qId);
        generator.writeStringField("lksKeyPath", keyPath);
        generator.writeEndObject();
        // Closing the generator flushes its buffered output into the stream; reading the bytes
        // before this step could give incomplete JSON.
        generator.close();
        outputStream.close();
        String json = outputStream.toString("UTF-8");

        ObjectMapper mapper = new ObjectMapper();
        JsonNode node = mapper.readTree(json);

        return node;
    }

    public String getInstanceId() {
        return _keyVals.get("instance-id").toString();
    }

    public String getGroupId() {
        return _keyVals.get("group-id").toString();
    }

    public String getJobId() {
        return _keyVals.get("job-id").toString();
    }

    public String getJobName() {
        return _keyVals.get("job-name").toString();
    }

    public String getGroupName() {
        return _keyVals.get("group-name").toString();
    }
}
