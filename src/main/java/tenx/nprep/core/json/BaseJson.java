package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.logs.Tracer;

/**
 * A base class for NPREP Json wrapper classes.
 */
public abstract class BaseJson {
	// All synchronized blocks of this class and its children lock on this object.
	protected final Object lock = new Object();
	
	/**
	 * Set by Initialize, so it stays null until then. The warning branch of Initialize relies on
	 * the first call having set it.
	 */
	protected Tracer _t;
    protected String _appName;
    protected ObjectMapper _mapper = new ObjectMapper();
    /**
     * Holds the text given to the String constructor, or a reserialized copy when built from a
     * JsonNode. asString never reads it and always reserializes _root instead.
     */
    protected String _json;
    protected JsonNode _root;
    /**
     * Stays empty until Initialize reads the root's "type" element.
     */
    protected String _type = "";
    /**
     * Guarded by lock. It turns true only after the type check in Initialize passes.
     */
    protected boolean _isInitialized = false;

    // Support flags for the common elements. Child classes set the flags of the
    // elements their type of Json supports; the getters and putters of an element
    // throw if its flag is not set.
    protected boolean _supportsMessageId = false;
    protected boolean _supportsWfId = false;
    protected boolean _supportsQId = false;
    protected boolean _supportsProject = false;
    protected boolean _supportsClient = false;
    protected boolean _supportsKafkaTopic = false;

    
    /**
     * The constructor for the base class.  The constructor is passed an already created JsonNode, which
     * is validated prior to copying it to the _root element of the class.
     * 
     * @param jsonObj - A JsonNode which containing the Json data that this class will wrap
     * @param applicationName - The application name, used for the tracer logger and the configuration
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public BaseJson(JsonNode jsonObj, String applicationName) throws IllegalArgumentException, IOException
    {   	
    	// The node is checked before the application name, so a null or non-object node is
    	// reported even when the name is also null.
    	Snippets.ThrowIfNull(jsonObj,"'jsonObj' cannot be null!");
        Snippets.ThrowIfNotObject(jsonObj, "Invalid JSON string was passed. It does not contain a root object.");

        // With its own copy, later changes to the caller's node never reach _root, and changes
        // made here never reach the caller.
        _root = jsonObj.deepCopy();  // get our own copy of whatever we've been passed

        // _json here is the compact output of the copy, not the caller's original formatting.
        _json = NodeToString(_root);

        Snippets.ThrowIfNull(applicationName, "'appName' cannot be null!");
        _appName = applicationName;
    }
    
    
    /**
     * The constructor for the base class.
     * 
     * @param json - A String representation of the Json this class will wrap
     * @param applicationName - The application name, used for the tracer logger and the configuration
     * @throws IllegalArgumentException
     * @throws JsonProcessingException
     * @throws IOException
     */
    public BaseJson(String json, String applicationName) throws IllegalArgumentException, JsonProcessingException, IOException
    {
        // Empty text is rejected before parsing is attempted.
        Snippets.ThrowIfNullOrEmptyString(json,"'json' cannot be null!");
        _json = json;
        // Malformed text throws JsonProcessingException here. A valid array or scalar parses, but
        // then fails the object check below.
        _root = _mapper.readTree(_json);
        Snippets.ThrowIfNotObject(_root, "Invalid JSON string was passed. It does not contain a root object.");
        Snippets.ThrowIfNull(applicationName, "'appName' cannot be null!");
        _appName = applicationName;
    }


    // MUST be implemented by children to support initialization

    /**
     * A method that lists the accepted values for the 'type' element for the type of JSON represented by the implemented class.
     * 
     * @return a String[] of accepted Json type identifiers
     */
    protected abstract String[] GetAcceptedTypes();

    /**
     * Implemented classes set the support flags of the elements their type of Json supports.
     */
    protected abstract void SetSupported();

    
    /**
     * Validates the JSON type and initializes a Tracer object.
     *
     * @param className - The class name passed to the Tracer
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws JsonProcessingException
     */
    protected void Initialize(String className) throws IOException, IllegalArgumentException, JsonProcessingException {
  
        // Used only in the warning below.
        String my_name = "Initialize";

        synchronized(lock){
        	// A failed type check leaves the flag false, so Initialize may be called again. Each
        	// attempt builds a new Tracer.
        	if(_isInitialized == false){
        		
        		// This should be at the top
        		_t = new Tracer(_appName, className);

        		String[] acceptedTypes = GetAcceptedTypes();
        		        		
        		
        		// path() never returns null. A missing "type" gives a missing node with empty
        		// text, and a number or boolean gives its text form, so the accepted-types list
        		// alone decides what passes.
        		_type = _root.path("type").asText();
                Snippets.ThrowIfNotAcceptedType(acceptedTypes, _type);

                _isInitialized = true;
            }
            else{
            	// Repeated calls only log. The stored type and Tracer are kept.
            	_t.warn(my_name, "Initialize() called on an already initialized object!");
            }
        }             
    }
    

    /**
     * Returns the underlying JsonNode, which is a deep copy of what was passed in at construction
     *
     * @return A JsonNode that represents the incoming JsonNode or String that this class wraps
     * @throws IllegalStateException
     */
    public JsonNode asObject() throws IllegalStateException {

    	synchronized(lock){
    		Snippets.ThrowIfNotInitialized(_isInitialized);
    		// Returns a copy so callers cannot change the wrapped tree. Every call pays for a full
    		// copy.
    		return _root.deepCopy();
    	}
    }

    /**
     * Returns the underlying Json as a string value
     *
     * @return The underlying Json as a string value
     * @throws IllegalStateException
     * @throws IOException
     */
    public String asString() throws IllegalStateException, IOException {

    	synchronized(lock){
    		Snippets.ThrowIfNotInitialized(_isInitialized);

    		// Built from _root on every call, not taken from _json, so the output is compact
    		// whatever the input formatting was.
    		return NodeToString(_root);
    	}
    }

    /**
     * Returns the type element of the current Json
     *
     * @return The type element of the current Json
     * @throws IllegalStateException
     */
    public String getType() throws IllegalStateException {
    	
    	synchronized(lock){
    		Snippets.ThrowIfNotInitialized(_isInitialized);
    		return _type;
    	}
    }

    /**
     * Returns the message id element of the current Json
     *
     * @return The message id element of the current Json
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws UnsupportedOperationException
     */
    public String GetWorkflowMessageId() throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
    	
        String my_name = "GetMessageId";

        synchronized(lock){
        	Snippets.ThrowIfNotInitialized(_isInitialized);
        	// Checks run in a fixed order: not initialized, then unsupported, then missing or
        	// non-text element, then not a UUID. The first failure is the one reported.
        	Snippets.ThrowIfNotSupported(_supportsMessageId, "This type of Json does NOT support " +  my_name + "()");
            JsonNode mi = _root.path("msg-id");
            Snippets.ThrowIfNotTextualValueNode(mi, "REQUIRED element msg-id was not found or was set to a non-textual value!");

            String wf_msg_id = mi.asText();
            Snippets.ThrowIfNotUuid(wf_msg_id);

            return wf_msg_id;
        }
    }
    
    /**
     * @return the specific workflow id
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws UnsupportedOperationException
     */
    public String GetSpecificWorkflowId() throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
    	
        String my_name = "GetSpecificWorkflowId";

        synchronized(lock){
        	Snippets.ThrowIfNotInitialized(_isInitialized);
        	Snippets.ThrowIfNotSupported(_supportsWfId, "This type of Json does NOT support " +  my_name + "()");

        	JsonNode swi = _root.path("specific-wf-id");
            Snippets.ThrowIfNotTextualValueNode(swi, "REQUIRED element specific-wf-id was not found or was set to a non-textual value!");
            
            String wf_spec_id = swi.asText();
            Snippets.ThrowIfNotUuid(wf_spec_id);

            return wf_spec_id;
        }
    }

    public String GetSpecificQueueId() throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
    	
        String my_name = "GetSpecificQueueId";

        synchronized(lock){
        	Snippets.ThrowIfNotInitialized(_isInitialized);
        	Snippets.ThrowIfNotSupported(_supportsQId, "This type of Json does NOT support " +  my_name + "()");

        	JsonNode sqi = _root.path("specific-q-id");
            Snippets.ThrowIfNotTextualValueNode(sqi, "REQUIRED element specific-q-id was not found or was set to a non-textual value!");

            String q_spec_id = sqi.asText();
            Snippets.ThrowIfNotUuid(q_spec_id);

            return q_spec_id;
        }
    }

    public String GetProject() throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
    	
        String my_name = "GetProject";

        synchronized(lock){
	        Snippets.ThrowIfNotInitialized(_isInitialized);
	    	Snippets.ThrowIfNotSupported(_supportsProject, "This type of Json does NOT support " +  my_name + "()");

	        JsonNode projNode = _root.path("project");
	        Snippets.ThrowIfNotTextualValueNode(projNode, "REQUIRED element project was not found or was set to a non-textual value!");

	        // Unlike the id getters, project only needs to be text. Any text is returned as is, an
	        // empty one included.
	        return projNode.asText();
        }
    }

    public String GetClient() throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
    	
        String my_name = "GetClient";

        synchronized(lock){
	        Snippets.ThrowIfNotInitialized(_isInitialized);
	    	Snippets.ThrowIfNotSupported(_supportsClient, "This type of Json does NOT support " +  my_name + "()");

	        JsonNode clientNode = _root.path("client");
	        Snippets.ThrowIfNotTextualValueNode(clientNode, "REQUIRED element client was not found or was set to a non-textual value!");

	        // Same rule as GetProject: any textual value passes, with no UUID check.
	        return clientNode.asText();
        }
    }

    
    /**
     * Returns the kafka topic key element from current Json object 
     *
     * @return Kafka topic from current Json object
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws UnsupportedOperationException
     */
    public String GetKafkaTopicKey() throws Exception {

    	// The fallback key goes through the same validation below, so it must itself be present in
    	// configuration.
    	String DEFAULT_KAFKA_TOPIC_KEY = "common.topic.for.launch";
    	String my_name = "GetKafkaTopicKey";
    	
    	synchronized (lock) {
    		
    		Snippets.ThrowIfNotInitialized(_isInitialized);
    		Snippets.ThrowIfNotSupported(_supportsKafkaTopic, "This type of Json does NOT support " + my_name + "()");

    		String topicKey = "";
    		
    		JsonNode topicKeyNode = _root.path("kafka-topic-key");
			
			// An absent key or an explicit JSON null falls back to the default. Any other non-text
			// value, such as a number or object, throws below instead of defaulting.
			if (topicKeyNode.isMissingNode() || topicKeyNode.isNull()) {
				
				topicKey = DEFAULT_KAFKA_TOPIC_KEY;
				
			} else {
				
				Snippets.ThrowIfNotTextualValueNode(topicKeyNode,
						"REQUIRED element kafka-topic-key was not found or was set to a non-textual value!");

				String topicKeyNodeValue = topicKeyNode.asText();

				// Empty text also falls back to the default.
				if (Snippets.IsStringNullOrEmpty(topicKeyNodeValue)) {
					topicKey = DEFAULT_KAFKA_TOPIC_KEY;
				} else {
					topicKey = topicKeyNode.asText();
				}
			}
    		
    		// Validate Kafka Topic Key
    		ValidateKafkaTopicKey(topicKey);
    		
    		return topicKey;   		
    	}
    }
    
    
    /**
     * Builds a new ConfigManager on every call. Passes when getKeys(topicKey) yields at least one
     * key. A null or empty result throws IllegalStateException, not ConfigurationException.
     */
    private void ValidateKafkaTopicKey(String topicKey)  throws ConfigurationException {
    	  	
    	ConfigManager prop = new ConfigManager(_appName, new String[] {});
    	Iterator<String> keys = prop.getKeys(topicKey);  		
    	
    	if (keys != null && keys.hasNext())	{
    		return;
    	}
    	
    	throw new IllegalStateException("Inavlid Kafka topic key:The key '" + topicKey + "' was not found in the nprep configuration file!!");
    	
    }

    /**
     * Converts a List of JsonNode objects to a List of String objects, while also supplying
     * validation for null inputs.
     *
     * @param nodes - A List of JsonNode objects
     * @return A List<String> that contains one Json string per JsonNode in the incoming List
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static List<String> NodesToStrings(List<JsonNode> nodes)
            throws IOException {

        // Output keeps input order. An empty list gives an empty list, and a null element fails in
        // NodeToString's null check.
        Snippets.ThrowIfNull(nodes, "'nodes' cannot be null!");
        
        List<String> nodesStringList = new ArrayList<String>();

        for (JsonNode node : nodes) {

            nodesStringList.add(NodeToString(node));
        }

        return (nodesStringList);
    }

    /**
     * Consumes the iterator, which has no elements left afterwards.
     */
    public static List<String> NodesToStrings(Iterator<JsonNode> nodeElements)
            throws IOException {

        Snippets.ThrowIfNull(nodeElements, "'nodeElements' cannot be null!");
        
        List<String> nodesStringList = new ArrayList<String>();
        
        while (nodeElements.hasNext()) {

            JsonNode node = nodeElements.next();
            nodesStringList.add(NodeToString(node));
        }

        return (nodesStringList);
    }

    /**
     * Converts a JsonNode to a String
     *
     * @param node - A JsonNode to make a String out of
     * @return The String representation of the JsonNode passed in
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static String NodeToString(JsonNode node)
            throws IOException {
    	
    	Snippets.ThrowIfNull(node, "'node' cannot be null!");
        
    	// A fresh mapper and generator are made per call. The default generator writes compact
    	// output with no indentation.
    	ObjectMapper mapper = new ObjectMapper();
        StringWriter sw = new StringWriter();
        JsonFactory f = new JsonFactory();
        JsonGenerator gen = f.createGenerator(sw);

        mapper.writeTree(gen, node);
        // close() flushes the generator's buffer into sw. Reading sw before that could return
        // partial text.
        gen.close();
        
        return sw.toString();
    }

    
    /**
     * Checks to ensure that the string is actually json and of type workflow,
     * no other validation occurs.  There are no guarantees that once this
     * passes the object will be instantiated.
     *
     * @param json - the json to test
     * @return whether it's correct json workflow string
     * @throws JsonProcessingException
     * @throws IOException
     */
    public static boolean IsWorkflowJson(String json) throws JsonProcessingException, IOException {
        
        // Only a textual "type" at the root is required. A root that is not an object has no
        // "type", so this throws instead of returning false.
        Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty!");

        ObjectMapper mapper = new ObjectMapper();

        JsonNode root = mapper.readTree(json);

        JsonNode type = root.path("type");
        Snippets.ThrowIfNotTextualValueNode(type, "type information not found or was not textual!");

        // Matching ignores case, so "Workflow" and "WORKFLOW" both pass.
        if(type.asText().equalsIgnoreCase("workflow")){
            return true;
        }
        else{
            return false;
        }
    }

    
    /**
     * Checks to ensure that the string is actually json and of type queue,
     * no other validation occurs.  There are no guarantees that once this
     * passes and the object is instantiated that it will be successful.
     *
     * @param json
     * @return whether it's correct json queue string
     * @throws JsonProcessingException
     * @throws IOException
     */
    public static boolean IsQueueJson(String json) throws JsonProcessingException, IOException {
        
        Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty!");

        ObjectMapper mapper = new ObjectMapper();

        JsonNode root = mapper.readTree(json);

        JsonNode type = root.path("type");
        Snippets.ThrowIfNotTextualValueNode(type, "type information not found or was not textual!");

        // Same rules as IsWorkflowJson, matched against "queue".
        if(type.asText().equalsIgnoreCase("queue")){
            return true;
        }
        else{
            return false;
        }
    }


    // ***** Shared Putters  *****

    protected void PutMessageId(JsonNode node) throws UnsupportedOperationException {
        String my_name = "PutMessageId";

        // The target must be an ObjectNode, or the cast throws ClassCastException. The value is
        // read from this object's own root through the getter, which repeats the support check and
        // adds the initialized, presence and UUID checks under lock.
        Snippets.ThrowIfNotSupported(_supportsMessageId, "This type of Json does NOT support " +  my_name + "()");
        ((ObjectNode) node).put("msg-id", GetWorkflowMessageId());
    }

    protected void PutWorkflowId(JsonNode node) throws UnsupportedOperationException {
        String my_name = "PutWorkflowId";

        // Same as PutMessageId, for specific-wf-id.
        Snippets.ThrowIfNotSupported(_supportsWfId, "This type of Json does NOT support " +  my_name + "()");
        ((ObjectNode) node).put("specific-wf-id", GetSpecificWorkflowId());
    }

    protected void PutQueueId(JsonNode node) throws UnsupportedOperationException  {
        String my_name = "PutQueueId";

        // Same as PutMessageId, for specific-q-id.
        Snippets.ThrowIfNotSupported(_supportsQId, "This type of Json does NOT support " +  my_name + "()");
        ((ObjectNode) node).put("specific-q-id", GetSpecificQueueId());
    }

    protected void PutProject(JsonNode node) throws UnsupportedOperationException  {
        String my_name = "PutProject";

        // Copies project from this root. Only the text check applies, with no UUID check.
        Snippets.ThrowIfNotSupported(_supportsProject, "This type of Json does NOT support " +  my_name + "()");
        ((ObjectNode) node).put("project", GetProject());
    }

    protected void PutClient(JsonNode node) throws UnsupportedOperationException  {
        String my_name = "PutClient";

        // Copies client from this root under the same rules as PutProject.
        Snippets.ThrowIfNotSupported(_supportsClient, "This type of Json does NOT support " +  my_name + "()");
        ((ObjectNode) node).put("client", GetClient());
    }

}
