/*
 * Parses a workflow document. The constructor runs parseJson, which stores the job details and the
 * required client and project, and getQueues then splits the queues array into QueueJson objects.
 * Each queue copy is stamped with the workflow's group id and name, client and project before
 * parsing, so a queue need not repeat them. A workflow has no instance or job of its own, so those
 * accessors throw or return null. isWorkflow lets a caller check a raw document's type before
 * choosing a parser.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tenx.common.json.IJobDetails;
import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;

public class WorkflowJson extends tenx.common.json.BaseJson implements IJobDetails, INprepJobDetails {

  private Map<String, Object> _keyVals = new HashMap<>();

  public WorkflowJson(String json, String appName) throws Exception {
    super(json, appName);
    parseJson();
  }

  public void parseJson() throws Exception {
    _keyVals.putAll(JobJson.getJobDetails(_root));

    JsonNode clientNode = _root.path("client");
    Snippets.ThrowIfNotTextualValueNode(clientNode, "REQUIRED element client was not found or was set to a non-textual value!");
    _keyVals.put("client", clientNode.asText());

    JsonNode projectNode = _root.path("project");
    Snippets.ThrowIfNotTextualValueNode(projectNode, "REQUIRED element project was not found or was set to a non-textual value!");
    _keyVals.put("project", projectNode.asText());
  }

  public List<QueueJson> getQueues() throws Exception {
    synchronized (lock) {
      List<QueueJson> queuesList = new ArrayList<>();
      JsonNode queues = _root.path("queues");
      // A missing or non-array queues field throws, while an empty array gives an empty list. Any
      // queue that fails QueueJson parsing aborts the whole call.
      Snippets.ThrowIfNotArrayNode(queues, "REQUIRED element queues was not found or was set to a non-array value!");
      Iterator<JsonNode> elements = queues.elements();
      while (elements.hasNext()) {
        JsonNode queue = elements.next();
        // Instance and job identifiers are not added, so a queue has them only if its own entry
        // holds them.
        JsonNode queueCopy = queue.deepCopy();
        addKeyValue(queueCopy, "group-id", getGroupId());
        addKeyValue(queueCopy, "group-name", getGroupName());
        addKeyValue(queueCopy, "client", getClient());
        addKeyValue(queueCopy, "project", getProject());
        QueueJson q = new QueueJson(queueCopy.toString(), _appName);
        queuesList.add(q);
      }
      return queuesList;
    }
  }

  public String getGroupId() {
    // Unlike the StepJson getters, these do not check for the key first; they read whatever
    // parseJson stored.
    return _keyVals.get("group-id").toString();
  }

  public String getGroupName() {
    return _keyVals.get("group-name").toString();
  }

  @Override
  public String getProject() {
    return _keyVals.get("project").toString();
  }

  @Override
  public String getClient() {
    return _keyVals.get("client").toString();
  }

  public String getInstanceId(){
    throw new UnsupportedOperationException("This object will never contain instanceId!");
  }

  public String getJobId() {
    return null;
  }

  public String getJobName() {
    return null;
  }

  public static boolean isWorkflow(String json) throws JsonProcessingException, IOException {
    Snippets.ThrowIfNullOrEmptyString(json,"json cannot be null or empty!");
    ObjectMapper mapper = new ObjectMapper();
    JsonNode root = mapper.readTree(json);
    JsonNode type = root.path("type");
    Snippets.ThrowIfNotTextualValueNode(type,"type information not found or was not textual!");

    // The match ignores case, so "Workflow" and "WORKFLOW" count while "queue" does not. Malformed
    // JSON makes readTree throw before this point.
    if (type.asText().equalsIgnoreCase("workflow")) {
      return true;
    }

    return false;
  }
}
