/*
 * Reads a job dependency description: retry settings, an optional conditions object, and the job
 * identifiers that JobJson.getJobDetails pulls from the root. Both constructors hand text to the
 * base class and then call parseJson, which fills _keyVals; the five id getters read from that
 * map. tryGetConditions stamps those ids into a copy of the conditions before wrapping it in
 * ConditionsJson.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import tenx.common.json.IJobDetails;
import tenx.common.json.JobJson;

public class DependencyInfoJson extends tenx.common.json.BaseJson implements IJobDetails {
    private Map<String, Object> _keyVals = new HashMap<>();

    public DependencyInfoJson(JsonNode jsonObj, String appName) throws Exception {
        // A null node is passed on as null instead of calling toString on it.
        super(jsonObj == null ? null : jsonObj.toString(), appName);
        parseJson();
    }

    public DependencyInfoJson(String json, String appName) throws Exception {
        super(json, appName);
        parseJson();
    }

    public void parseJson() throws Exception {
        _keyVals.putAll(JobJson.getJobDetails(_root));
    }

    public ConditionsJson tryGetConditions() throws Exception {
        synchronized (lock) {
            JsonNode conditions = _root.path("conditions");

            if (conditions.isObject()) {
                // Works on a deep copy so the added id fields never appear in this object's own
                // _root.
                JsonNode cdnsCopy = conditions.deepCopy();
                addKeyValue(cdnsCopy, "instance-id", getInstanceId());
                addKeyValue(cdnsCopy, "group-id", getGroupId());
                addKeyValue(cdnsCopy, "job-id", getJobId());
                addKeyValue(cdnsCopy, "job-name", getJobName());
                addKeyValue(cdnsCopy, "group-name", getGroupName());
                return new ConditionsJson(cdnsCopy, _appName);
            }

            return null;
        }
    }

    /**
     * Returns null when numberOfTries is absent or not numeric; a fractional value is truncated by
     * asInt, so 2.7 gives 2.
     */
    public Integer tryGetNumberOfTries() {
        synchronized (lock) {
            JsonNode numTries = _root.path("numberOfTries");

            if (numTries.isNumber()) {
                return numTries.asInt();
            }

            return null;
        }
    }

    public Integer tryGetRetryFrequencyInSeconds() {
        synchronized (lock) {
            JsonNode freq = _root.path("retryFrequencyInSeconds");

            if (freq.isNumber()) {
                return freq.asInt();
            }

            return null;
        }
    }

    public String getInstanceId() {
        // If getJobDetails put no instance-id entry in the map, the toString call throws
        // NullPointerException; the other id getters behave the same way for their keys.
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
