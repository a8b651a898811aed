package tenx.nprep.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.FilenameUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

/**
 * Provides methods to execute an external script
 *
 */
public class ScriptRunner
{
	
	
	private final String _className = "ScriptRunner";
	private String _host;
	private String _path;
	private List<String> _arguments;	 
	private Process _process;	 
	private Map<String,String> _outputs;	 
	private List<String> _semaphoreArgs;	 
	private String _statusFile;	
	private String _outputFile; 	
	private String _logFile; 
	private String _errorFile; 
	
	private UUID _uuid;
	private boolean _completedSuccessfully = false;
	private StringBuilder _scriptErrorLogs = new StringBuilder();
	private int _timeoutMilliseconds=0;
	private String _appName;
	private Tracer _t; 
	
	/**
	 * Create a new instance of the <i>ScriptRunner</i> class with the given arguments
	 * @param path
	 * @param args
	 * @throws ConfigurationException 
	 */
	public ScriptRunner(String path, List<String> args, int timeoutInSecs , String appName) throws ConfigurationException{
		
		final String my_name = "Script";
		
		Snippets.ThrowIfNullOrEmptyString(path ,"path cannot be null or empty");
		Snippets.ThrowIfNullOrEmptyString(appName ,"appName cannot be null or empty!!");
		Snippets.ThrowIfLessThan(0, timeoutInSecs);
		
		_path = path;
		_arguments = args;
		
		_outputs = new HashMap<String,String>();
		_semaphoreArgs = new ArrayList<String>();
		// For example, 30 seconds becomes 30000 milliseconds.
		_timeoutMilliseconds = timeoutInSecs * 1000;
		_appName = appName; 
		_t  = new Tracer(_appName, _className);
		// Must run after _path and _t are set, since initialize reads both; it also throws for an
		// unknown extension before any process is started.
		this.initialize();
		
		// Null or empty arguments are allowed and only logged as a warning.
		if(_arguments == null || _arguments.isEmpty()){
			
			_t.warn(my_name, "No arguments were passed for script: " + _path);
			
		}
			
	}	
	
	
	/**
	 * Initialize the object to prepare for script execution
	 */
	private void initialize(){
		
		final String my_name = "initialize";
		
		//Get the extension of the file to judge the type of script to execute	
		 String ext = FilenameUtils.getExtension(_path);
		 
		 Snippets.ThrowIfNullOrEmptyString(ext , "Invalid script file : File extension not found !! ");
		 final String WORKING_FOLDER = "/tenx/working";
		 
		 //Create the status file full path
		 _uuid = UUID.randomUUID();
		 
		 // These names are the contract with the script: it gets the UUID and folder through the
		 // semaphore arguments, and checkSuccessStatus and tryReadOutput read <uuid>.txt and
		 // <uuid>-output.txt from that folder.
		 _statusFile = WORKING_FOLDER + "/" + _uuid.toString() + ".txt";
		 _outputFile = WORKING_FOLDER + "/" + _uuid.toString() + "-output.txt";
		 _logFile = WORKING_FOLDER + "/" + _uuid.toString() + "-log.txt";
		 _errorFile = WORKING_FOLDER + "/" + _uuid.toString() + ".err";
		 
		
		//Set the execution host and semaphore arguments according to the script extension
		switch(ext)
		{
		
		//Visual Basic Script
		case "vbs" :
					
					_host = "wscript";
					//Semaphore Parameters
					_semaphoreArgs.add("/semaphore:" + _uuid);
					_semaphoreArgs.add("/semaphorepath:" + WORKING_FOLDER);
					
					break;
					
		//Python	
		case "py" :
					
					 _host = AppConfig.getString("common.script.host.python");
					 			
					//Semaphore Parameters
					 
					_semaphoreArgs.add("--uuid");
					_semaphoreArgs.add(_uuid.toString());
					
					_semaphoreArgs.add("--path");
					// Python scripts get the folder with a trailing slash; the vbs and R forms
					// pass it without one.
					_semaphoreArgs.add(WORKING_FOLDER + "/");
					
					break;
					
		//The R programming language 
		case "R" :
			
					//For R scripts, execute "Rscript <script path> <arguments>" 
					_host = "Rscript";
				 			
					//Semaphore Parameters
					_semaphoreArgs.add("semaphore=" + _uuid.toString());
					_semaphoreArgs.add("semaphorepath=" + WORKING_FOLDER);
					
					break;
					
		//Throw an exception for an unknown extension
		default : 
				
					throw new IllegalArgumentException(_path + " is an unsupported script type!!");
					
	
		}
		
		 _t.info(my_name,"Script extension : " + ext);
		 _t.debug(my_name,"Semaphore Id :" + _uuid.toString());
	}
	
	
	/**
	 * Gets the summary of any output generated during the execution of the script
	 * @return
	 */
	public Map<String,String> getOutput(){
		
		Map<String,String> output = new HashMap<String,String>();
		// Returns a copy, so callers cannot change _outputs.
		output.putAll(_outputs);
		return output;
		
	}
	
	
	/**
	 * Gets the error messages encountered during the execution of the script 
	 * @return
	 */
	public String getErrors(){
		
		return _scriptErrorLogs.toString();
	}
	
	
	/**
	 * Checks whether the script execution was successful
	 * @return
	 */
	public boolean isSuccessful(){
		
		return _completedSuccessfully;
	}
	
	
	
	 /**
	 * Executes the script with the arguments passed(if any),in a blocking mode.
	 * The status of the execution is determined by the exit code written by the script to its status file
	 * (a zero value indicates successful execution; otherwise failure).
	 * If the script is found to have executed successfully, then the reading for any output is attempted and if found returned;
	 * Any error logs generated during the script execution can be obtained through the method <code>getErrors()</code>
	 * If the execution does not complete within the configured timeout period and is not successful, 
	 * the process is killed forcibly.
	 * @throws InterruptedException 
	 * @throws IOException 
	 * @throws Error 
	 * @return
	 */
	public ScriptRunner execute() throws Exception
    {
		         
		final String my_name = "Execute";
		
        BufferedReader stderrReader=null, stdoutReader = null; 
        try
        {
        	
            _t.info(my_name, "Starting the script Execution,SCRIPT :" + _path);
                       
            List<String> processArgs = new ArrayList<String>();
            // Order is host, script path, caller arguments, then semaphore arguments last.
            processArgs.add(_host);
            processArgs.add(_path);
            
            //Add the additional script arguments(if any)
            if (_arguments != null && !_arguments.isEmpty())
            	 processArgs.addAll(_arguments);
            
            //Add the semaphore arguments(if any)
            if (_semaphoreArgs != null && !_semaphoreArgs.isEmpty())
            	//add all elements to the arguments list            
                processArgs.addAll(_semaphoreArgs); 
            
            String[] args = new String[processArgs.size()];
            processArgs.toArray(args);          
            
            _t.debug(my_name, "Launching the Process ...");
            _t.info(my_name, "Process Arguments :");
            
            for(int i =0 ; i < args.length; i ++)
            	_t.info(my_name,(i+1) + "." + args[i]);                
            
            // build the process from the given arguments
            File logFile = new File(_logFile);
            File errorFile = new File(_errorFile);
            
            ProcessBuilder procBuilder = new ProcessBuilder(args);
            procBuilder.redirectOutput(logFile);
            procBuilder.redirectError(errorFile);
            
            _process = procBuilder.start();
            
            //Wait for the specified intervals for the process to exit 
            //waitFor returns true if the process exits normally else false                  
            boolean completedBeforeTimeout = _process.waitFor(_timeoutMilliseconds,TimeUnit.MILLISECONDS);
            
            /* Capture the error streams into the logs*/
            stderrReader =  new BufferedReader(new FileReader(errorFile));
            stdoutReader =  new BufferedReader(new FileReader(logFile));
            
            String line = "";
            
            while ((line = stderrReader.readLine()) != null )
            { 
            	_t.error(my_name, line);
            	_scriptErrorLogs.append(line + "\n");
             }
             
            
            while ((line = stdoutReader.readLine()) != null) { _t.info(my_name, line); }  
            
            //Check the status file to determine the status as well as read output(if any)
            if(checkSuccessStatus()){
            	
            	//Indicate success
            	_completedSuccessfully = true;
            	
            	//Read the output
            	tryReadOutput();
            	
            	
            }else{
            	
            	//Check if a timeout occurred, and if yes, kill the process forcibly
            	if(!completedBeforeTimeout)	{
            		
            		_t.error(my_name, "Timeout happened...Killing the process forcibly!!");
            		
	            	_completedSuccessfully = false;	           	
	            	
	            	//Kill the process forcibly
	            	_process.destroyForcibly();
            	}
            }
            
         
            
        }catch (InterruptedException |IOException e) {   
        	
        	_t.error(my_name, e);
			throw e;
		}
        
        catch(Error e){
        	
        	 _t.error(my_name, e.toString());
        	 throw e;
		}
        
        finally{
        	
        	if(stderrReader != null)
        		stderrReader.close();
        	if(stdoutReader!= null)
        		stdoutReader.close();
        	
        	// Runs on every path, so the status, output, log and error files never outlive one
        	// execute call.
        	quietlyCleanupTempFiles();
        }
        
        _t.debug(my_name, "Script execution completed!!");
        
        return this;
        
      
    }
	
	
	/**
	 * Reads the output (if any) generated from a successful script execution				
	 * 
	 */
	private void tryReadOutput() throws IOException{
		
		final String my_name = "tryReadOutput"; 
		
		BufferedReader outputFileReader = null ;
		
		try 
		{
			//Open the output file for reading
			outputFileReader =  new BufferedReader(new FileReader(_outputFile));
			   
			//while there are lines to be read
		    String line;
			while ( (line = outputFileReader.readLine()) != null) 
			{  
				if(line != null && !line.isEmpty())
				{
					 //the output in the file is in key|value format; a line with nothing after the
					 //separator, or with no separator, gives the key an empty value
					 String[] keyValuePair = (line + "|").split("\\|", -1);			 		                 
		             	                     
			         //Check if there is an entry for that key in the output collection
			         if(!_outputs.containsKey(keyValuePair[0]))
			         {
			        		       	 
			        	_outputs.put(keyValuePair[0], keyValuePair[1]);
			         }
			         //If there already exists a value for that key due to multiple output IDs, append 
			         //the values in a comma separated manner
			         else
			         {
			        	 String value = _outputs.get(keyValuePair[0]);
			        	 value += "," + keyValuePair[1];        			            	 
			             _outputs.replace(keyValuePair[0], value);
			           }           				          
				}
			}
		
		 } 
		catch (IOException e){
			
			_t.error(my_name, e);
				
			}
		
		finally
		{

			if(outputFileReader != null)
				outputFileReader.close();
		}
		       
	}
	
		
	/**
	 * Checks the status of the last script executed by reading the status file generated by the script.
	 * The exit code contained in the status file must be a zero to be understood as a successful execution.
	 * Any other code is treated as a failure.
	 */
	private boolean checkSuccessStatus()
	{
	
		final String my_name =  "isSuccessful";
		
		try 
		{
			_t.info(my_name, "Reading the status of the script :" + this._path + "...");
		    // Read the status file contents into a byte array and build a String out of the content
		    String statusFileContent = new String (Files.readAllBytes(Paths.get(_statusFile)));
		    
		    //Parse the exit code from the read status
		    int status = Integer.parseInt(statusFileContent.trim());
		    	    
		    //If exit code is 0 then the result is true; otherwise false
		    if(status == 0)
			  return true;
		    else
		      return false;
		       
		} 
		
		catch (NumberFormatException e) {
			
			_t.error(my_name, e);
			return false;
			
		} catch (IOException e) {
			
			_t.error(my_name, e);
			return false;
		}
		
	}
	
	/**
	 *  Cleans up the temporary files quietly
	**/
	public void quietlyCleanupTempFiles()
	{
	
		final String my_name = "quietlyCleanupTempFiles";
		
		//Quietly try deleting the log files (if any)
		try 
		{
			_t.debug(my_name, "Deleting the temp file:" + _statusFile + "...");
            Files.deleteIfExists(Paths.get(_statusFile));
            
           
			_t.debug(my_name, "Deleting the temp file:" + _outputFile + "...");
            Files.deleteIfExists(Paths.get(_outputFile));
			
			_t.debug(my_name, "Deleting the log file:" + _logFile + "...");
            Files.deleteIfExists(Paths.get(_logFile));
            
            _t.debug(my_name, "Deleting the error file:" + _errorFile + "...");
            Files.deleteIfExists(Paths.get(_errorFile));
		}
		catch(IOException ex)
		{
			_t.warn(my_name, ex);             
		}
	}
	
	
	/**
	 * Gets the fully qualified path of the given script file name 
	 * @param scriptFilePath
	 * @return
	 * @throws IllegalAccessException 
	 */
	public static String getScriptFullPath(String scriptFilePath) throws Exception {
		
		//Throw an exception if the script file name is null or empty
		Snippets.ThrowIfNullOrEmptyString(scriptFilePath, "scriptFileName cannot be null or empty!");
			
		File file = new File(scriptFilePath);
		if(file.isFile())
			return file.getAbsolutePath();
		
		String ext = FileUtilities.getFileExtension(scriptFilePath);
		String rootFolder = "/tenx/scripts/";
		String fullPath = rootFolder + scriptFilePath;
		file = new File(fullPath);
		if(file.isFile())
			return file.getAbsolutePath();
		
		
		 // The extension is checked only after the path as given and /tenx/scripts/<name> both
		 // fail; for clean.py the last try is /tenx/scripts/python-scripts/clean.py.
		 switch(ext)
		 {
		 
			case "vbs" :
						rootFolder = rootFolder + "vb-scripts";
						break;
						
			case "py" : 
						rootFolder = rootFolder + "python-scripts"; 
					    break;
					    
			case "R" : 
						rootFolder = rootFolder + "r-scripts";
						break;
						
			default : throw new IllegalArgumentException("Unsupported script extension '" + ext + "' found!!"); 
			
		 }
		 
	     fullPath = rootFolder + "/" + scriptFilePath;
	     
	     file = new File(fullPath);
	     
	     if(file.isFile())
	    	return file.getAbsolutePath();
	    
	     else
	    	 throw new IllegalAccessException(scriptFilePath + " is not a valid file path!");          
	}
	
}
