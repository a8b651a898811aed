/*
 * Parses one workflow step and fails at construction if the step is malformed. The constructor
 * runs parseJson at once. parseJson copies the job identifiers from JobJson.getJobDetails into a
 * private map, then checks and stores the required step identifiers and metaInfo fields. Simple
 * getters read that map and throw IllegalStateException for an absent key. The other accessors
 * read optional sections (connection, condition, query, actions, dependency) straight from the
 * tree under the shared lock. They hand back deep copies, so callers cannot change the parsed
 * document.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tenx.common.json.IJobDetails;
import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;

public class StepJson extends tenx.common.json.BaseJson implements IJobDetails {

  /**
   * Filled only by parseJson and read by the getters below.
   */
  private Map<String,Object> _keyVals = new HashMap<>();

  public StepJson(String json, String appName) throws Exception {
    super(json,appName);
    parseJson();
  }

  public void parseJson() throws Exception {
    _keyVals.putAll(JobJson.getJobDetails(_root));

    JsonNode si = _root.path("template-step-id");
    Snippets.ThrowIfNotTextualValueNode(si, "REQUIRED element template-step-id was not found or was not textual value!");
    _keyVals.put("template-step-id", si.asText());

    JsonNode sn = _root.path("template-step-name");
    Snippets.ThrowIfNotTextualValueNode(sn, "REQUIRED element template-step-name was not found or was not textual value!");
    _keyVals.put("template-step-name", sn.asText());

    JsonNode ssi = _root.path("specific-step-id");
    Snippets.ThrowIfNotTextualValueNode(ssi, "REQUIRED element specific-step-id was not found or was not textual value!");
    String step_spec_id = ssi.asText();
    // Besides being text, the specific step id must parse as a UUID.
    Snippets.ThrowIfNotUuid(step_spec_id);
    _keyVals.put("specific-step-id", step_spec_id);

    JsonNode ssn = _root.path("specific-step-name");
    Snippets.ThrowIfNotTextualValueNode(ssn, "REQUIRED element specific-step-name was not found or was not textual value!");
    _keyVals.put("specific-step-name", ssn.asText());

    JsonNode metaInfo = _root.path("metaInfo");
    Snippets.ThrowIfNotObject(metaInfo, "metaInfo object not found!");

    JsonNode stepNameNode = metaInfo.path("stepName");
    Snippets.ThrowIfNotTextualValueNode(stepNameNode, "REQUIRED element stepName was not found or was not textual value!");
    _keyVals.put("stepName", stepNameNode.asText());

    JsonNode stepVersionNode = metaInfo.path("stepVersion");
    Snippets.ThrowIfNotTextualValueNode(stepVersionNode, "REQUIRED element stepVersion was not found or was not textual value!");
    _keyVals.put("stepVersion", stepVersionNode.asText());

    JsonNode outputTypes = metaInfo.path("outputTypes");
    Snippets.ThrowIfNotArrayNode(outputTypes, "REQUIRED element outputTypes array not found or was not set as an array");
    List<String> oTypesList = new ArrayList<>();
    Iterator<JsonNode> outputElements = outputTypes.elements();
    while(outputElements.hasNext()){
      // textValue returns null for a non-text element, so an entry such as 5 is kept as a null in
      // the list. Order follows the array, and an empty array gives an empty list.
      String otype = outputElements.next().textValue();
      oTypesList.add(otype);
    }
    _keyVals.put("outputTypes", oTypesList);

    JsonNode poNode = metaInfo.path("producesOutput");

    Snippets.ThrowIfNotBooleanValueNode(poNode, "producesOutput is a REQUIRED field and needs to be set to a boolean value.");

    _keyVals.put("producesOutput", poNode.asBoolean());

  }

  /**
   * Guards the getters against a key that parseJson never stored, giving an IllegalStateException
   * that names the key instead of a NullPointerException.
   */
  private void throwIfkeyNotFound(String key){
    if(!_keyVals.containsKey(key)){
      throw new IllegalStateException("Required key :" + key + "is not present !");
    }
  }

  public String getInstanceId(){
    throwIfkeyNotFound("instance-id");
    return _keyVals.get("instance-id").toString();
  }

  public String getGroupId(){
    throwIfkeyNotFound("group-id");
    return _keyVals.get("group-id").toString();
  }

  public String getJobId(){
    throwIfkeyNotFound("job-id");
    return _keyVals.get("job-id").toString();
  }

  public String getJobName(){
    throwIfkeyNotFound("job-name");
    return _keyVals.get("job-name").toString();
  }

  public String getGroupName(){
    throwIfkeyNotFound("group-name");
    return _keyVals.get("group-name").toString();
  }

  public String getTemplateStepId() {
    throwIfkeyNotFound("template-step-id");
    return _keyVals.get("template-step-id").toString();
  }

  public String getTemplateStepName() {
    throwIfkeyNotFound("template-step-name");
    return _keyVals.get("template-step-name").toString();
  }

  public String getSpecificStepId() {
    throwIfkeyNotFound("specific-step-id");
    return _keyVals.get("specific-step-id").toString();
  }

  public String getSpecificStepName() {
    throwIfkeyNotFound("specific-step-name");
    return _keyVals.get("specific-step-name").toString();
  }


  public String getStepName(){
    throwIfkeyNotFound("stepName");
    return _keyVals.get("stepName").toString();
  }

  public String getStepVersion(){
    throwIfkeyNotFound("stepVersion");
    return _keyVals.get("stepVersion").toString();
  }

  @SuppressWarnings("unchecked")
  public List<String> getOutputTypes(){
    // The cast holds because parseJson stores an ArrayList of String. The stored list itself is
    // returned, so a caller's edits show up in later calls.
    return (List<String>) _keyVals.get("outputTypes");
  }

  public boolean getProducesOutput(){
    // Reads back the Boolean stored by parseJson through its text form: true becomes "true", which
    // parses to true.
    return Boolean.parseBoolean(_keyVals.get("producesOutput").toString());
  }

  public JsonNode GetConnectionInfoAsObject() throws IllegalStateException {
    synchronized (lock) {
      // path never yields null. An absent section comes back as a missing node, so the result is
      // never null.
      JsonNode ciCopy = _root.path("connectionInfo").deepCopy();
      return ciCopy;
    }
  }

  public JsonNode getConditionInfoAsObject() throws IllegalStateException {
    synchronized (lock){
      JsonNode ciCopy = _root.path("conditionInfo").deepCopy();
      return ciCopy;
    }
  }

  public String GetConnectionInfoAsString() throws IOException, IllegalStateException {
    // Calling GetConnectionInfoAsObject while already holding lock works because Java monitors are
    // reentrant.
    synchronized (lock) {
      JsonNode connectionInfo = GetConnectionInfoAsObject();
      return NodeToString(connectionInfo);
    }
  }

  public JsonNode GetQueryInfoAsObject() throws IllegalStateException {
    synchronized (lock) {
      JsonNode qiCopy = _root.path("queryInfo").deepCopy();
      return qiCopy;
    }
  }

  public String GetQueryInfoAsString() throws IOException, IllegalStateException {
    synchronized (lock) {
      JsonNode queryInfo = GetQueryInfoAsObject();
      return NodeToString(queryInfo);
    }
  }

  public List<JsonNode> GetActionsAsObjects() throws IllegalStateException {
    synchronized (lock) {
      List<JsonNode> actionsList = new ArrayList<JsonNode>();
      JsonNode actions = _root.path("actions");
      // A missing or non-array actions field is not an error here; it gives an empty list.
      if (actions.isArray()) {
        Iterator<JsonNode> elements = actions.elements();
        while (elements.hasNext()) {
          JsonNode action = elements.next();
          JsonNode actionCopy = action.deepCopy();
          actionsList.add(actionCopy);
        }
      }
      return actionsList;
    }
  }

  public List<String> GetActionsAsStrings() throws IOException, IllegalStateException {
    synchronized (lock) {
      List<JsonNode> actionsList = GetActionsAsObjects();
      return NodesToStrings(actionsList);
    }
  }

  public LksUriJson GetLksUri() throws Exception {
    synchronized (lock) {
      return new LksUriJson(_root, _appName);
    }
  }

  @Override
  public JsonNode asObject(){
    // Returns a copy of the whole step so the caller cannot alter the tree the accessors read.
    return _root.deepCopy();
  }

  public DependencyInfoJson getDependencyInfo() throws Exception {
    synchronized (lock) {
      JsonNode diObj = _root.path("dependencyInfo");
      // Returns null when dependencyInfo is absent or not an object. Otherwise the copy is stamped
      // with this step's instance, group and job identifiers, but not client or project, before
      // parsing. A step lacking any of those identifiers makes its getter throw
      // IllegalStateException.
      if (diObj.isObject()) {
        JsonNode diCopy = diObj.deepCopy();
        addKeyValue(diCopy,"instance-id",getInstanceId());
        addKeyValue(diCopy,"group-id",getGroupId());
        addKeyValue(diCopy,"job-id",getJobId());
        addKeyValue(diCopy,"job-name",getJobName());
        addKeyValue(diCopy,"group-name",getGroupName());
        return new DependencyInfoJson(diCopy, _appName);
      } else {
        return null;
      }
    }
  }

}
