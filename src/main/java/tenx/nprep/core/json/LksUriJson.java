/*
 * Resolves a JSON document to a pair of workflow and queue ids and renders them as a lksuri object
 * or as a lowercase path. parseJson loads the job details, requires a textual type, and only for
 * type lkslookup (any case) parses lksRoot into _wfid and _qid. For any other type the ids come
 * from the group-id and job-id entries. asObject, asString and asPath all read the ids through
 * GetLksSpecificWorkflowID and GetSpecificQueueId, so they follow the same choice.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tenx.common.json.IJobDetails;
import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;

public class LksUriJson extends tenx.common.json.BaseJson implements IJobDetails {
    private String _wfid;
    private String _qid;
    private Map<String, Object> _keyVals = new HashMap<>();

    public LksUriJson(String json, String appName) throws Exception {
        super(json, appName);
        parseJson();
    }

    public LksUriJson(JsonNode jsonObj, String appName) throws Exception {
        super(jsonObj == null ? null : jsonObj.toString(), appName);
        parseJson();
    }

    public void parseJson() throws Exception {
        _keyVals.putAll(JobJson.getJobDetails(_root));

        JsonNode typeNode = _root.path("type");
        Snippets.ThrowIfNotTextualValueNode(typeNode, "REQUIRED element type was not found or was not textual value!");
        // The type is stored in _keyVals so the id getters can re-check it without reading _root
        // again.
        _keyVals.put("type", typeNode.asText());

        if (_keyVals.get("type").toString().equalsIgnoreCase("lkslookup")) {
            ParseLksLookupJson();
        }
    }

    public String asString() throws IllegalStateException, IOException {
        synchronized (lock) {
            return NodeToString(asObject());
        }
    }

    /**
     * For type lkslookup with lksRoot "wfid:W1,qid:Q2" this returns
     * {"type":"lksuri","specific-wf-id":"W1","specific-q-id":"Q2"}.
     */
    @Override
    public JsonNode asObject() throws IllegalStateException {
        synchronized (lock) {
            JsonNode lksUri = _mapper.createObjectNode();
            ((ObjectNode) lksUri).put("type", "lksuri");
            ((ObjectNode) lksUri).put("specific-wf-id", GetLksSpecificWorkflowID());
            ((ObjectNode) lksUri).put("specific-q-id", GetSpecificQueueId());
            return lksUri;
        }
    }

    private void ParseLksLookupJson() throws Exception {
        synchronized (lock) {
            String my_name = "ParseLksLookupJson";
            // Building a LksLookupJson also splits lksKeyPath, so a lookup document with a bad key
            // path fails here even though only lksRoot is used.
            LksLookupJson llj = new LksLookupJson(_root, _appName);
            String lksRoot = llj.GetLksRoot();

            // "mine" (any case) points at the current job: the group-id and job-id read from this
            // same root become the workflow and queue ids.
            if (lksRoot.equalsIgnoreCase("mine")) {
                _wfid = llj.getGroupId();
                _qid = llj.getJobId();
            } else {
                String[] parts = lksRoot.split(",");
                // Starting from empty strings lets the check after the loop detect a missing wfid
                // or qid; a later repeat of a key overwrites the earlier one.
                _wfid = "";
                _qid = "";
                for (String part : parts) {
                    String[] subparts = part.split(":");
                    // Keys are matched exactly and untrimmed, so "wfid:W1,qid:Q2" sets both ids
                    // while "WFID:W1" only logs a warning; only the value side is trimmed.
                    switch (subparts[0]) {
                        case "wfid":
                            _wfid = subparts[1].trim();
                            break;
                        case "qid":
                            _qid = subparts[1].trim();
                            break;
                        default:
                            _t.warn(my_name, "Found unknown subpart in LksRoot. Ignoring...: " + part);
                            break;
                    }
                }
            }

            if (_wfid.isEmpty() || _qid.isEmpty())
                throw new IllegalArgumentException("Invalid LksLookup Json!");
        }
    }

    public String GetLksSpecificWorkflowID() throws IllegalStateException, IllegalArgumentException {
        synchronized (lock) {
            if (_keyVals.get("type").toString().equalsIgnoreCase("lkslookup")) {
                return _wfid;
            } else {
                return getGroupId();
            }
        }
    }

    public String GetSpecificQueueId() throws IllegalStateException, IllegalArgumentException {
        synchronized (lock) {
            if (_keyVals.get("type").toString().equalsIgnoreCase("lkslookup")) {
                return _qid;
            } else {
                return getJobId();
            }
        }
    }

    private String[] GetRootPathSegments() throws IllegalStateException {
        String[] rootPathSegments = new String[3];
        rootPathSegments[0] = "nprep";
        rootPathSegments[1] = GetLksSpecificWorkflowID();
        rootPathSegments[2] = GetSpecificQueueId();
        return rootPathSegments;
    }

    /**
     * With ids "W1" and "Q2" this builds "/nprep/W1/Q2" and lowercases the whole path to
     * "/nprep/w1/q2".
     */
    public String asPath() {
        StringBuilder path = new StringBuilder();
        final String[] pathSegments = GetRootPathSegments();

        for (String pathSegment : pathSegments) {
            path.append("/").append(pathSegment);
        }

        return path.toString().toLowerCase();
    }

    public String getInstanceId() {
        throw new UnsupportedOperationException("This object will never contain InstanceId!");
    }

    public String getGroupId() {
        return _keyVals.get("group-id").toString();
    }

    public String getJobId() {
        return _keyVals.get("job-id").toString();
    }

    public String getJobName() {
        throw new UnsupportedOperationException("This object will never contain jobName!");
    }

    public String getGroupName() {
        throw new UnsupportedOperationException("This object will never contain groupName!");
    }
}
