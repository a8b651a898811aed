/*
 * Wraps a JSON document whose "global" and "local" sections hold typed settings, keeping the
 * parsed input untouched and editing a separate working copy. Each constructor parses its input,
 * or starts from an empty object. It then copies only those two sections into the working tree and
 * creates an empty object for whichever is absent. Writers validate and lowercase names, then pass
 * the value to a typed put helper, which asks GetParentJsonNode for the object that should hold
 * the key and creates the section, local subsection and a placeholder as needed. Readers take the
 * same route without creating nodes, check the node's JSON type and convert it. After
 * construction, every read or write of the working tree happens inside a synchronized block on one
 * shared lock object, and nested calls rely on Java monitors being reentrant.
 */
package tenx.nprep.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.ParseException;

import org.joda.time.DateTime;
import org.joda.time.Period;

import tenx.common.utils.Snippets;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;

public class LksDataJson
{
  //  Fields
  //

  private final Object      lock = new Object();

  /**
   * Built from the app name and class name; in this class it only logs debug messages when
   * GetParentJsonNode creates a placeholder key.
   */
  private Tracer            _t;
  /**
   * Set once by SetAppNameOrThrow before the tracer is built, which is why each constructor
   * validates the name before anything else.
   */
  private String            _appName;

  /**
   * Passed to the Tracer as the class label for log lines.
   */
  private final String      _classname = "LksDataJson";

  /**
   * One mapper per instance, used both to parse the input and to create every new object node in
   * _data.
   */
  private ObjectMapper      _mapper = new ObjectMapper();

  //  This holds the original, untouched data passed to the constructor.
  //
  private JsonNode          _original;

  //  This holds the data that this object may write to using PutValue(), etc.
  //  It only has the "global" and "local" sections of the original.
  //
  private JsonNode          _data;

  /**
   * True only when a constructor received null or zero-length input; parsed JSON, even the text
   * {}, leaves it false.
   */
  private boolean           _originalWasEmpty = false;


  //  Constructors
  //

  public LksDataJson(String appName) throws IllegalArgumentException
  {
    // Checked first because the tracer on the next line needs the name; a null name throws before
    // any JSON is built.
    SetAppNameOrThrow(appName);

    _t = new Tracer(_appName, _classname);

    //  Make the _original node, then turn it into the _data node.
    //
    _original = _mapper.createObjectNode();
    // With an empty original this yields {"global":{},"local":{}}.
    CreateDataFromOriginal();
  }

  /**
   * Parses raw JSON bytes with Jackson; malformed input raises JsonProcessingException, so the
   * object is never built.
   */
  public LksDataJson(byte[] data, String appName) throws JsonProcessingException, IOException, IllegalArgumentException
  {
    SetAppNameOrThrow(appName);

    _t = new Tracer(_appName, _classname);

    // Null or zero-length input becomes an empty object instead of a parse error, and the flag
    // records that this happened.
    if ((data == null) || (data.length == 0))
    {
      _original = _mapper.createObjectNode();
      _originalWasEmpty = true;
    }
    else
    {
      // If the top level is an array, path() on it yields missing nodes, so CreateDataFromOriginal
      // creates both sections empty.
      _original = _mapper.readTree(data);
    }

    CreateDataFromOriginal();
  }

  /**
   * Same flow as the byte constructor but for JSON text; only null or the empty string counts as
   * empty input, and any other text goes to the parser.
   */
  public LksDataJson(String data, String appName) throws JsonProcessingException, IOException, IllegalArgumentException
  {
    SetAppNameOrThrow(appName);

    _t = new Tracer(_appName, _classname);

    if ((data == null) || (data.isEmpty()))
    {
      _original = _mapper.createObjectNode();
      _originalWasEmpty = true;
    }
    else
    {
      _original = _mapper.readTree(data);
    }

    CreateDataFromOriginal();
  }


  //  Methods
  //

  private void SetAppNameOrThrow(String appName) throws IllegalArgumentException
  {
    // Only null is rejected; an empty app name is accepted as is.
    if (appName == null)
    {
      throw new IllegalArgumentException("Please pass a non-null appname string!");
    }

    _appName = appName;
  }

  /**
   * Rebuilds _data from _original and deep-copies the two sections so later writes never reach
   * _original. Any other top-level fields are dropped here and remain visible only through
   * OriginalAsObject and OriginalAsString. Example: input {"global":{"a":1},"other":2} gives _data
   * {"global":{"a":1},"local":{}}.
   */
  private void CreateDataFromOriginal()
  {
    _data = _mapper.createObjectNode();

    //  Handle "global" section
    //
    JsonNode temp = _original.path("global");
    // path() returns a MissingNode, not null, for an absent field, so absence is tested with
    // isMissingNode.
    if (temp.isMissingNode())
    {
      // Only the absent case creates an empty object; a section that is present, even an empty
      // one, is copied as found.
      CreateSectionIfNotExists("global");
    }
    else
    {
      ((ObjectNode)_data).set("global", temp.deepCopy());
    }

    //  Handle "local" section
    //
    temp = _original.path("local");
    if (temp.isMissingNode())
    {
      CreateSectionIfNotExists("local");
    }
    else
    {
      ((ObjectNode)_data).set("local", temp.deepCopy());
    }
  }

  /**
   * Returns a deep copy, so callers cannot change _data through the result.
   */
  public JsonNode asObject()
  {
    synchronized (lock)
    {
      return _data.deepCopy();
    }
  }

  /**
   * Serialized by BaseJson.NodeToString while holding the lock, so no writer can change the tree
   * during the call.
   */
  public String asString() throws IOException
  {
    synchronized (lock)
    {
      return BaseJson.NodeToString(_data);
    }
  }

  public byte[] asByteArray() throws IOException
  {
    // getBytes() without a charset uses the platform default, so non-ASCII text may encode
    // differently on different hosts.
    return asString().getBytes();
  }

  /**
   * Reports only the constructor's flag; later writes do not change it.
   */
  public boolean OriginalWasEmtpy()
  {
    return _originalWasEmpty;
  }

  /**
   * Adds an empty object under a top-level name only when that name is absent; an existing node of
   * any type is left unchanged.
   */
  private void CreateSectionIfNotExists(String section) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode temp = _data.path(section);
      if (temp.isMissingNode())
      {
        JsonNode empty = _mapper.createObjectNode();
        ((ObjectNode)_data).set(section, empty);
      }      
    }
  }

  /**
   * Makes sure local/<subsection> exists, creating the local section first if needed; an existing
   * subsection is left untouched.
   */
  private void CreateSubsectionIfNotExists(String subsection) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      
      CreateSectionIfNotExists("local");
      JsonNode sect = _data.path("local");
  
      JsonNode subsect = sect.path(subsection);
      if (subsect.isMissingNode())
      {
        JsonNode empty = _mapper.createObjectNode();
        ((ObjectNode)sect).set(subsection, empty);
  
        //  Put this sect back into _data so data is properly updated.
        //
        ((ObjectNode)_data).set("local", sect);
      }      
    }
  }

  /**
   * Resolves the object that holds a key: the global object for "global", or local/<subsection>
   * for "local". With createNodes true it also makes sure the key exists. It writes an
   * empty-string placeholder when the key is absent or holds an object or array, and the caller
   * then overwrites it. Section names are matched case-sensitively here, so callers lowercase them
   * first.
   */
  private JsonNode GetParentJsonNode(String section, String subsection, String key, boolean createNodes) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      String my_name = "GetParentJsonNode";

      JsonNode root = null;
  
      // A null section would throw NullPointerException in this string switch; every caller
      // rejects null or passes a literal before reaching it.
      switch (section)
      {
        case "global":
  
          // Normally does nothing, because construction already created both sections.
          CreateSectionIfNotExists(section);
  
          root = _data.path(section);
  
          //  Check to see if this is only a lookup, NOT an attempt to add.  If it is a lookup, just return root.
          //
          if (createNodes)
          {
            JsonNode keyNode = root.path(key);
            // A missing, object or array node is not a value node, so put() below replaces any
            // nested content at this key with the placeholder string.
            if (!keyNode.isValueNode())
            {
              ((ObjectNode)root).put(key, "");
              // Logged only when a placeholder is written, i.e. on the first write of a key or
              // when replacing a nested node.
              _t.debug(my_name, "Created new ValueNode @ /" + section + "/" + key);
            }            
          }
  
        break;
  
        case "local":
  
          CreateSectionIfNotExists(section);
  
          // Global lookups ignore subsection, but local ones need it, so it is checked here as
          // well as by the callers.
          Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
  
          // Lookups do not create the subsection, so reading from an absent subsection gives
          // path() a MissingNode, which the check below is given to test.
          if (createNodes)
          {
            CreateSubsectionIfNotExists(subsection);
          }
          
          JsonNode tempRoot = _data.path(section);
          root = tempRoot.path(subsection);
          
          //  At this point root should have a valid/real node.
          //
          Snippets.ThrowIfMissingNode(root, section + "/" + subsection + " was not found!");
  
          //  Check to see if this is only a lookup, NOT an attempt to add.  If it is a lookup, just return root.
          //
          if (createNodes)
          {
            JsonNode keyNode = root.path(key);
            if (!keyNode.isValueNode())
            {
              ((ObjectNode)root).put(key, "");
              _t.debug(my_name, "Created new ValueNode @ /" + section + "/" + subsection + "/" + key);
            }            
          }
  
        break;
  
        default:
  
          // Any name other than the two lowercase literals ends here, e.g. "Global" passed in
          // without lowercasing.
          throw new IllegalArgumentException(section + " is NOT an accepted section name!");
      }
  
      return root;      
    }
  }

  /**
   * Generic writer: validates the names, lowercases section, subsection and key, then picks the
   * typed helper from the value's runtime class. For "local" the subsection must be non-empty; for
   * "global" it may be null and is ignored.
   */
  public void PutValue(String section, String subsection, String key, Object value) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(section, "section cannot be null or empty!");
      // equalsIgnoreCase lets "LOCAL" get the subsection check here, before the lowercasing below.
      if (section.equalsIgnoreCase("local"))
      {
        Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty for section=local");
      }
      Snippets.ThrowIfNullOrEmptyString(key, "key cannot be null or empty!");
      Snippets.ThrowIfNull(value, "value cannot be null!");
  
      //  Format all strings as lowercase for maximum flexibility
      //
      section = section.toLowerCase();
      // Subsection may stay null for global writes, since GetParentJsonNode does not read it for
      // "global".
      if (subsection != null)
      {
        subsection = subsection.toLowerCase();
      }
      key = key.toLowerCase();
  
      // Class names are compared as strings, e.g. "class java.lang.Integer", so matching is by
      // exact runtime class: a subclass of DateTime or Period, or a Short or BigDecimal, ends in
      // the exception below.
      String classString = String.class.toString();
      String classBoolean = Boolean.class.toString();
      String classInteger = Integer.class.toString();
      String classLong = Long.class.toString();
      String classFloat = Float.class.toString();
      String classDouble = Double.class.toString();
      String classDateTime = DateTime.class.toString();
      String classPeriod = Period.class.toString();
  
      // value was already checked to be non-null, so getClass() cannot throw here.
      String classValue = value.getClass().toString();
  
      if (classValue.equalsIgnoreCase(classString))
      {
        PutStringValue(section, subsection, key, (String)value);
      }
      else if (classValue.equalsIgnoreCase(classBoolean))
      {
        PutBooleanValue(section, subsection, key, (Boolean)value);
      }
      else if (classValue.equalsIgnoreCase(classInteger))
      {
        // The cast unboxes the Integer so the int overload is chosen and an integer JSON node is
        // stored rather than a double.
        PutNumberValue(section, subsection, key, (int)value);
      }
      else if (classValue.equalsIgnoreCase(classLong))
      {
        PutNumberValue(section, subsection, key, (long)value);
      }
      else if (classValue.equalsIgnoreCase(classFloat))
      {
        PutNumberValue(section, subsection, key, (float)value);
      }
      else if (classValue.equalsIgnoreCase(classDouble))
      {
        PutNumberValue(section, subsection, key, (double)value);
      }
      else if (classValue.equalsIgnoreCase(classDateTime))
      {
        PutDateValue(section, subsection, key, (DateTime)value);
      }
      else if (classValue.equalsIgnoreCase(classPeriod))
      {
        PutPeriodValue(section, subsection, key, (Period)value);
      }
      else
      {
        throw new IllegalArgumentException(classValue + " is not a supported class for this operation!");
      }      
    }
  }

  /**
   * Each typed helper requests the parent with createNodes true, then overwrites the placeholder
   * key; the put overloads keep the JSON type, so an int 5 is stored as an integer node and 5.0f
   * as a float node.
   */
  private void PutStringValue(String section, String subsection, String key, String value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, true); //  We are putting a value, so create any missing nodes.
      ((ObjectNode)keyParent).put(key, value);      
    }
  }

  private void PutNumberValue(String section, String subsection, String key, int value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, true); //  We are putting a value, so create any missing nodes.
      ((ObjectNode)keyParent).put(key, value);      
    }
  }

  private void PutNumberValue(String section, String subsection, String key, long value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, true); //  We are putting a value, so create any missing nodes.
      ((ObjectNode)keyParent).put(key, value);      
    }
  }

  private void PutNumberValue(String section, String subsection, String key, float value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, true); //  We are putting a value, so create any missing nodes.
      ((ObjectNode)keyParent).put(key, value);      
    }
  }

  private void PutNumberValue(String section, String subsection, String key, double value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, true); //  We are putting a value, so create any missing nodes.
      ((ObjectNode)keyParent).put(key, value);      
    }
  }

  private void PutBooleanValue(String section, String subsection, String key, boolean value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, true); //  We are putting a value, so create any missing nodes.
      ((ObjectNode)keyParent).put(key, value);      
    }
  }

  /**
   * Dates are stored as text in the pattern below, and GetDateValue parses with the same pattern,
   * so the two strings must change together.
   */
  private void PutDateValue(String section, String subsection, String key, DateTime value) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, true); //  We are putting a value, so create any missing nodes.
  
      String valueAsString = DateTimeUtilities.GetStringFromDate(value, "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ");
      ((ObjectNode)keyParent).put(key, valueAsString);      
    }
  }

  /**
   * Periods are stored as text made by DateTimeUtilities.GetStringFromPeriod and read back by
   * GetPeriodFromString, so those two must stay compatible.
   */
  private void PutPeriodValue(String section, String subsection, String key, Period value) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, true); //  We are putting a value, so create any missing nodes.
  
      String valueAsString = DateTimeUtilities.GetStringFromPeriod(value);
      ((ObjectNode)keyParent).put(key, valueAsString);      
    }
  }

  /**
   * Global writers skip the subsection and lowercase the key, so "MaxRetries" and "maxretries"
   * name the same entry under global.
   */
  public void PutGlobalStringValue(String key, String value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      Snippets.ThrowIfNull(value, "'value' cannot be null!");
  
      key = key.toLowerCase();
  
      PutStringValue("global", null, key, value);      
    }
  }

  /**
   * Number and boolean values are primitives, so only the key needs a null or empty check.
   */
  public void PutGlobalNumberValue(String key, int value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      key = key.toLowerCase();
  
      PutNumberValue("global", null, key, value);      
    }
  }

  public void PutGlobalNumberValue(String key, long value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      key = key.toLowerCase();
  
      PutNumberValue("global", null, key, value);      
    }
  }

  public void PutGlobalNumberValue(String key, float value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      key = key.toLowerCase();
  
      PutNumberValue("global", null, key, value);      
    }
  }

  public void PutGlobalNumberValue(String key, double value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      key = key.toLowerCase();
  
      PutNumberValue("global", null, key, value);      
    }
  }

  public void PutGlobalBooleanValue(String key, boolean value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      key = key.toLowerCase();
  
      PutBooleanValue("global", null, key, value);      
    }
  }

  /**
   * Unlike the number and boolean writers, the date and period writers take object values and so
   * also check the value for null.
   */
  public void PutGlobalDateValue(String key, DateTime value) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      Snippets.ThrowIfNull(value, "'value' cannot be null!");
  
      key = key.toLowerCase();
  
      PutDateValue("global", null, key, value);      
    }
  }

  public void PutGlobalPeriodValue(String key, Period value) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      Snippets.ThrowIfNull(value, "'value' cannot be null or empty!");
  
      key = key.toLowerCase();
  
      PutPeriodValue("global", null, key, value);      
    }
  }

  /**
   * Local writers validate and lowercase both subsection and key, then store under
   * local/<subsection>/<key>, creating the subsection if needed.
   */
  public void PutLocalStringValue(String subsection, String key, String value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      Snippets.ThrowIfNull(value, "'value' cannot be null!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
  
      PutStringValue("local", subsection, key, value);      
    }
  }

  /**
   * Example: subsection "Job1" and key "Count" store the integer at local/job1/count.
   */
  public void PutLocalNumberValue(String subsection, String key, int value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
  
      PutNumberValue("local", subsection, key, value);      
    }
  }

  public void PutLocalNumberValue(String subsection, String key, long value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
  
      PutNumberValue("local", subsection, key, value);      
    }
  }

  public void PutLocalNumberValue(String subsection, String key, float value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
  
      PutNumberValue("local", subsection, key, value);      
    }
  }

  public void PutLocalNumberValue(String subsection, String key, double value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
  
      PutNumberValue("local", subsection, key, value);      
    }
  }

  public void PutLocalBooleanValue(String subsection, String key, boolean value) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
  
      PutBooleanValue("local", subsection, key, value);      
    }
  }

  public void PutLocalDateValue(String subsection, String key, DateTime value) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      Snippets.ThrowIfNull(value, "'value' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
  
      PutDateValue("local", subsection, key, value);      
    }
  }

  public void PutLocalPeriodValue(String subsection, String key, Period value) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      Snippets.ThrowIfNull(value, "'value' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
  
      PutPeriodValue("local", subsection, key, value);      
    }
  }

  /**
   * Shared lookup for all getters. It validates and lowercases like PutValue, then asks
   * GetParentJsonNode without creating nodes. It returns keyParent.path(key), which is a
   * MissingNode rather than null when the key is absent, and the typed getters pass that node to
   * their type checks.
   */
  private JsonNode GetJsonNode(String section, String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(section, "'section' cannot be null or empty!");
      if (section.equalsIgnoreCase("local"))
      {
        Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty for section=local");
      }
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      //  Format all strings as lowercase for maximum flexibility
      //
      section = section.toLowerCase();
      if (subsection != null)
      {
        subsection = subsection.toLowerCase();
      }
      key = key.toLowerCase();
  
      //  Request the parent JsonNode from GetParentJsonNode() so we don't have to manage the logic of climbing to the desired node from two places.
      //
      JsonNode keyParent = GetParentJsonNode(section, subsection, key, false); //  If we are getting a value, then the key should exist, so pass false.
      return keyParent.path(key);      
    }
  }

  /**
   * Each typed getter resolves the node, runs a type check with a section/subsection/key message,
   * then converts it; for global keys the message shows the subsection as null, e.g.
   * "global/null/x".
   */
  public String GetStringValue(String section, String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyNode = GetJsonNode(section, subsection, key);
      Snippets.ThrowIfNotTextualValueNode(keyNode, section + "/" + subsection + "/" + key + " is not a Textual ValueNode!");
  
      return keyNode.asText();      
    }
  }

  /**
   * asInt on a floating node truncates toward zero, e.g. 2.9 gives 2, and a long outside int range
   * keeps only its low 32 bits.
   */
  public int GetIntegerValue(String section, String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyNode = GetJsonNode(section, subsection, key);
      Snippets.ThrowIfNotNumericValueNode(keyNode, section + "/" + subsection + "/" + key + " is not a Numeric ValueNode!");
  
      return keyNode.asInt();      
    }
  }

  public long GetLongValue(String section, String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyNode = GetJsonNode(section, subsection, key);
      Snippets.ThrowIfNotNumericValueNode(keyNode, section + "/" + subsection + "/" + key + " is not a Numeric ValueNode!");
  
      return keyNode.asLong();      
    }
  }

  /**
   * Reads as double and narrows to float, so a stored double may lose precision, e.g. 0.1 becomes
   * the nearest float value.
   */
  public float GetFloatValue(String section, String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyNode = GetJsonNode(section, subsection, key);
      Snippets.ThrowIfNotNumericValueNode(keyNode, section + "/" + subsection + "/" + key + " is not a Numeric ValueNode!");
  
      return (float)keyNode.asDouble();      
    }
  }

  public double GetDoubleValue(String section, String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyNode = GetJsonNode(section, subsection, key);
      Snippets.ThrowIfNotNumericValueNode(keyNode, section + "/" + subsection + "/" + key + " is not a Numeric ValueNode!");
  
      return keyNode.asDouble();      
    }
  }

  public boolean GetBooleanValue(String section, String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyNode = GetJsonNode(section, subsection, key);
      Snippets.ThrowIfNotBooleanValueNode(keyNode, section + "/" + subsection + "/" + key + " is not a Boolean ValueNode!");
  
      return keyNode.asBoolean();      
    }
  }

  /**
   * Parses with the same pattern PutDateValue writes, passed as a one-element array of accepted
   * patterns.
   */
  public DateTime GetDateValue(String section, String subsection, String key) throws ParseException, IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyNode = GetJsonNode(section, subsection, key);
      Snippets.ThrowIfNotTextualValueNode(keyNode, section + "/" + subsection + "/" + key + " is not a Textual ValueNode!");
  
      String dateAsString = keyNode.textValue();
      return DateTimeUtilities.GetDateFromString(dateAsString, new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ" });
    }
  }

  public Period GetPeriodValue(String section, String subsection, String key) throws ParseException, IllegalArgumentException
  {
    synchronized (lock)
    {
      JsonNode keyNode = GetJsonNode(section, subsection, key);
      Snippets.ThrowIfNotTextualValueNode(keyNode, section + "/" + subsection + "/" + key + " is not a Textual ValueNode!");
  
      String periodString = keyNode.textValue();
      return DateTimeUtilities.GetPeriodFromString(periodString);
    }
  }

  /**
   * Global getters lowercase the key so they find what the global writers stored; the second
   * lowercasing in GetStringValue changes nothing further.
   */
  public String GetGlobalStringValue(String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      key = key.toLowerCase();
  
      String section = "global";
  
      return GetStringValue(section, null, key);      
    }
  }

  public int GetGlobalIntegerValue(String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      key = key.toLowerCase();
  
      String section = "global";
  
      return GetIntegerValue(section, null, key);      
    }
  }

  public long GetGlobalLongValue(String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      key = key.toLowerCase();
  
      String section = "global";
  
      return GetLongValue(section, null, key);      
    }
  }

  public float GetGlobalFloatValue(String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      key = key.toLowerCase();
  
      String section = "global";
  
      return GetFloatValue(section, null, key);      
    }
  }

  public double GetGlobalDoubleValue(String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      key = key.toLowerCase();
  
      String section = "global";
  
      return GetDoubleValue(section, null, key);      
    }
  }

  public boolean GetGlobalBooleanValue(String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      key = key.toLowerCase();
  
      String section = "global";
  
      return GetBooleanValue(section, null, key);
    }
  }

  public DateTime GetGlobalDateValue(String key) throws ParseException, IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      key = key.toLowerCase();
  
      String section = "global";
  
      return GetDateValue(section, null, key);      
    }
  }

  public Period GetGlobalPeriodValue(String key) throws ParseException, IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
      key = key.toLowerCase();
  
      String section = "global";
  
      return GetPeriodValue(section, null, key);      
    }
  }

  /**
   * Local getters mirror the local writers, but reading never creates the subsection.
   */
  public String GetLocalStringValue(String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
      String section = "local";
  
      return GetStringValue(section, subsection, key);      
    }
  }

  public int GetLocalIntegerValue(String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
      String section = "local";
  
      return GetIntegerValue(section, subsection, key);      
    }
  }

  public long GetLocalLongValue(String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
      String section = "local";
  
      return GetLongValue(section, subsection, key);      
    }
  }

  public float GetLocalFloatValue(String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
      String section = "local";
  
      return GetFloatValue(section, subsection, key);      
    }
  }

  public double GetLocalDoubleValue(String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
      String section = "local";
  
      return GetDoubleValue(section, subsection, key);      
    }
  }

  public boolean GetLocalBooleanValue(String subsection, String key) throws IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
      String section = "local";
  
      return GetBooleanValue(section, subsection, key);      
    }
  }

  public DateTime GetLocalDateValue(String subsection, String key) throws ParseException, IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
      String section = "local";
  
      return GetDateValue(section, subsection, key);      
    }
  }

  public Period GetLocalPeriodValue(String subsection, String key) throws ParseException, IllegalArgumentException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(subsection, "'subsection' cannot be null or empty!");
      Snippets.ThrowIfNullOrEmptyString(key, "'key' cannot be null or empty!");
  
      subsection = subsection.toLowerCase();
      key = key.toLowerCase();
      String section = "local";
  
      return GetPeriodValue(section, subsection, key);      
    }
  }

  /**
   * Not synchronized: _original is only assigned in the constructors and is never edited
   * afterwards.
   */
  public JsonNode OriginalAsObject()
  {
    return _original.deepCopy();
  }

  /**
   * Serializes the parsed input as given, including top-level fields that _data dropped; empty
   * input gives an empty object.
   */
  public String OriginalAsString() throws IOException
  {
    synchronized (lock)
    {
      return BaseJson.NodeToString(_original);      
    }
  }

  //  Timestamp and queue name helpers
  //

  public void SetLastStartTimestamp() throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      // Stores the current time as text; PutGlobalDateValue lowercases the key, so it lands at
      // global/laststarttimestamp.
      PutGlobalDateValue("lastStartTimestamp", DateTimeUtilities.GetNowAsDateTime());      
    }
  }

  public DateTime GetLastStartTimestamp() throws IllegalArgumentException, ParseException
  {
    // Reads the key the setter wrote; before any set the key is absent and the textual check
    // receives a MissingNode.
    return GetGlobalDateValue("lastStartTimestamp");
  }

  public void SetLastFinishTimestamp() throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      PutGlobalDateValue("lastFinishTimestamp", DateTimeUtilities.GetNowAsDateTime());      
    }
  }

  public DateTime GetLastFinishTimestamp() throws IllegalArgumentException, ParseException
  {
    return GetGlobalDateValue("lastFinishTimestamp");
  }

  /**
   * Per-subsection variant: the time goes to local/<subsection>/laststarttimestamp, creating the
   * subsection if needed.
   */
  public void SetLastStartTimestamp(String localSubSection) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(localSubSection, "'localSubSection' cannot be null or empty!");
  
      localSubSection = localSubSection.toLowerCase();
  
      PutLocalDateValue(localSubSection, "lastStartTimestamp", DateTimeUtilities.GetNowAsDateTime());      
    }
  }

  /**
   * Not synchronized itself; the getter it calls takes the lock around the tree access.
   */
  public DateTime GetLastStartTimestamp(String localSubSection) throws IllegalArgumentException, ParseException
  {
    Snippets.ThrowIfNullOrEmptyString(localSubSection, "'localSubSection' cannot be null or empty!");
    localSubSection = localSubSection.toLowerCase();

    return GetLocalDateValue(localSubSection, "lastStartTimestamp");
  }

  /**
   * Rejects an empty name with a queue-specific message before PutGlobalStringValue checks again,
   * then stores it at global/specific-q-name.
   */
  public void SetQueueName(String specificQueueName) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(specificQueueName, "Specific queue name should not be null or empty!");


      PutGlobalStringValue("specific-q-name", specificQueueName);      
    }
  }

  /**
   * Retrieves the specific queue name from _data
   * @return the specific queue name
   * @throws IllegalArgumentException
   * @throws ParseException
   */
  public String GetQueueName() throws IllegalArgumentException, ParseException
  {
    return GetGlobalStringValue("specific-q-name");
  }
  
  /**
   * Same as the per-subsection start setter, but writes local/<subsection>/lastfinishtimestamp.
   */
  public void SetLastFinishTimestamp(String localSubSection) throws IllegalArgumentException, ParseException
  {
    synchronized (lock)
    {
      Snippets.ThrowIfNullOrEmptyString(localSubSection, "'localSubSection' cannot be null or empty!");
  
      localSubSection = localSubSection.toLowerCase();
  
      PutLocalDateValue(localSubSection, "lastFinishTimestamp", DateTimeUtilities.GetNowAsDateTime());      
    }
  }

  /**
   * Reads the key written by the matching setter, after the same validation and lowercasing of the
   * subsection.
   */
  public DateTime GetLastFinishTimestamp(String localSubSection) throws IllegalArgumentException, ParseException
  {
    Snippets.ThrowIfNullOrEmptyString(localSubSection, "'localSubSection' cannot be null or empty!");
    localSubSection = localSubSection.toLowerCase();

    return GetLocalDateValue(localSubSection, "lastFinishTimestamp");
  }
}
