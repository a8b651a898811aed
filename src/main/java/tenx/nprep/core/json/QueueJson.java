/*
 * Parses one queue entry of a workflow on top of JobJson. parseJson checks that the type is
 * "queue" and stores the required client, project and transacted values, which the getters read
 * back. GetSteps turns the steps array into StepJson objects, stamping each with this queue's job
 * identifiers plus client and project before parsing it, so each step carries its queue's context.
 * Reads of the tree are made under the shared lock.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;

public class QueueJson extends JobJson implements INprepJobDetails {

  /**
   * Unlike StepJson and WorkflowJson, this constructor does not call parseJson itself.
   */
  public QueueJson(String json, String appName) throws Exception {
    super(json,appName);
  }

  @Override
  public void parseJson() throws Exception {

    super.parseJson();

    // If no type was stored, String.valueOf yields the text "null", so an absent type reaches the
    // throw below rather than a NullPointerException.
    String type = String.valueOf(_keyVals.get("type"));

    // A queue entry. The job identifiers come from JobJson.getJobDetails. The fields below are
    // required, and the first one missing or of the wrong type throws.
    if(!type.equals("queue")){
      throw new IllegalArgumentException("Invalid json passed!");
    }

    JsonNode clientNode = _root.path("client");
    Snippets.ThrowIfNotTextualValueNode(clientNode, "REQUIRED element client was not found or was set to a non-textual value!");
    _keyVals.put("client", clientNode.asText());

    JsonNode projectNode = _root.path("project");
    Snippets.ThrowIfNotTextualValueNode(projectNode, "REQUIRED element project was not found or was set to a non-textual value!");
    _keyVals.put("project", projectNode.asText());

    JsonNode tNode = _root.path("transacted");
    Snippets.ThrowIfNotBooleanValueNode(tNode, "REQUIRED element transacted was not found or was set to a non-textual value!");
    _keyVals.put("transacted", tNode.asBoolean());
  }

  @Override
  public String getProject() {
    throwIfkeyNotFound("project");
    return _keyVals.get("project").toString();
  }

  @Override
  public String getClient() {
    throwIfkeyNotFound("client");
    return _keyVals.get("client").toString();
  }

  public List<StepJson> GetSteps() throws Exception {
    synchronized (lock) {
      List<StepJson> stepsList = new ArrayList<StepJson>();
      JsonNode steps = _root.path("steps");
      Snippets.ThrowIfNotArrayNode(steps, "REQUIRED element steps was not found or was not an array!");
      Iterator<JsonNode> elements = steps.elements();
      while (elements.hasNext()) {
        JsonNode step = elements.next();
        // Works on a deep copy so the added keys never change this queue's own tree. An empty
        // steps array gives an empty list, and a step that fails StepJson parsing throws, so no
        // list is returned.
        JsonNode stepCopy = step.deepCopy();
        addKeyValue(stepCopy, "instance-id", getInstanceId());
        addKeyValue(stepCopy, "group-id", getGroupId());
        addKeyValue(stepCopy, "job-id", getJobId());
        addKeyValue(stepCopy, "job-name", getJobName());
        addKeyValue(stepCopy, "group-name", getGroupName());
        addKeyValue(stepCopy, "client", getClient());
        addKeyValue(stepCopy, "project", getProject());
        StepJson sj = new StepJson(stepCopy.toString(), _appName);
        stepsList.add(sj);
      }
      return stepsList;
    }
  }

  public String getAlertsClientMailingList() {
    synchronized (lock) {
      // The key is a single field name that contains dots, not a nested path. A missing or
      // non-text value gives null.
      JsonNode acml = _root.path("alerts.client.mailing.list");
      if (acml.isTextual()) {
        return acml.asText();
      } else {
        return null;
      }
    }
  }

  public LksUriJson getLksUri() throws Exception {
    synchronized (lock) {
      return new LksUriJson(_root, _appName);
    }
  }

  public boolean isQueueTransacted(){
    return Boolean.parseBoolean(_keyVals.get("transacted").toString());
  }
}
