/*
 * Enriches rows of a MySQL table with organization data looked up by IP address from an external
 * HTTP service, using a fixed pool of worker threads. ConnectionInfo reads the service settings
 * and the MySQL settings from the step JSON and decrypts the API key and the password. Execute
 * opens one autocommit connection and runs the configured query. For every row of every result set
 * it submits a DemandBaseLookup task carrying that row's IP (column 2) and id (column 1). Each
 * task calls the service, condenses the first result into two colon-joined strings and an ISP
 * flag, and updates the matching direct_download_logs row while holding the shared connection's
 * lock. Execute waits for the pool to finish before setting the output and closing the connection.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tenx.common.plumblets.DemandBaseOrgLookupDataTap;
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class InfyDemandBaseLookupStep extends BaseStep {
	
	private static final String CLASS_NAME = "InfyDemandBaseLookupStep"; 

	/**
	 * The _from fields configure the lookup service and the pool size; the _to fields configure
	 * the MySQL database that supplies the rows and receives the updates.
	 */
	private String _fromEndPoint;
	private String	_fromApiKey;
	private int		_fromThreadCount;
	
	private String 			_toHostName;
	private int 			_toPort;
	private String 			_toDataBaseName;
	private String 			_toUser	;		
	private String 			_toPassword;
	private String			_toSql;
	/**
	 * Opened once in Execute and shared by every worker, which is why each worker synchronizes on
	 * it before using it.
	 */
	private Connection		_toConnection;
	
	//ctor
	public InfyDemandBaseLookupStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}
	//-----------------------------------------------
	@Override
	protected void initialize() throws Exception {
		//parse connection info JSON
		ConnectionInfo	ci	=	new ConnectionInfo();
		ci.ParseJson();
	}
	
	//-----------------------------------------------
	@Override
	public void Execute() throws Exception {
		
		String my_name = "Execute";
		// Step entry is logged before the try, so a configuration error in initialize is still
		// recorded as a premature exit of an entered step.
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		
		_t.debug(my_name, "Step Execution Started!");
		// Log breadcrumbs about step entrance	
		bc.stepEnter(_instanceId, _stepJson);	
		
		// Created outside the try so that the finally block can close it on both the success path
		// and the error path.
		MySqlDataPipe msdp = new MySqlDataPipe(_appName);
		try {
			//initialize
			initialize();
			
			_t.debug(my_name, "Initialization completed!");
			
			msdp
			.newConnection()
			.setHostname(_toHostName)
			.setPort(_toPort)
			.setDatabaseName(_toDataBaseName)
			.setUser(_toUser)
			.setPassword(_toPassword);	
			
			//No transactions
			msdp.setAutoCommit();
			// With autocommit on, each worker's UPDATE takes effect by itself; a failed row does
			// not undo rows that were already written.
			_toConnection = msdp.connect().tryGetConnection();
			
			_t.info(my_name, "Created new connection to hostname=" + _toHostName +
					",port=" + _toPort + ",databaseName=" + _toDataBaseName );
			
			Snippets.ThrowIfNull(_toConnection, "Could not connect to hostname=" + _toHostName + ":" 
																		+ _toPort + " database="+ 
																		_toDataBaseName);
			
			// Releases whatever else the connect call opened but keeps the connection, which the
			// next chain reuses through setConnection.
			msdp.closeAllButConnection();

			// When execute reports no result set, the worker pool, the wait and SetOutput are all
			// skipped, and the step exits reporting 0 records.
			boolean isRS = msdp
										.newConnection()
										.setConnection(_toConnection)
										.newQuery()
										.setSql(_toSql)
										.execute();
				
			_t.debug(my_name, "SQL query execution completed.");
				
			int processCount = 0;
			if(isRS)
			{
				// Pool size comes from threadCount; Executors.newFixedThreadPool throws
				// IllegalArgumentException for zero or a negative count, which sends the step to
				// the catch below.
				ExecutorService executor = Executors.newFixedThreadPool(_fromThreadCount);
				
				// Loops over every result set the query returns, advancing with getMoreResults, so
				// SQL that yields several result sets has all of their rows submitted.
				do
				{
						_t.debug(my_name, "Launching Demandbase lookup threads...");
						ResultSet rs =	msdp.getResultSet();
						while(rs.next())
						{
							_t.debug(my_name, "Thread for record ID :" + rs.getString(1));
							// Both columns are read on this thread before the cursor moves on.
							// Every worker shares _toConnection and writes through it one at a time.
							Runnable worker = new DemandBaseLookup(rs.getString(2),rs.getString(1),_toConnection);
							executor.execute(worker);
							
							processCount++;
						}
					
						// Each result set is closed before the next is requested; the workers no
						// longer need it, because they received plain string copies of its
						// columns.
						rs.close();

				}while((isRS=msdp.getMoreResults()));
				
		        // shutdown stops new submissions, but tasks already queued still run to
		        // completion.
		        executor.shutdown();
				
				// Wait until all threads are finished
		        while (!executor.isTerminated()) {
		        	Thread.sleep(15000);
		        	_t.debug(my_name, "Waiting for all thread to complete.");
		        }
		        
		        SetOutput();
		        
		        _t.debug(my_name, "Lookup completed.");

				_t.debug(my_name, "Execution completed!");
			}
			
			// processCount counts submitted rows, not successful updates; rows whose lookup failed
			// are only logged by their worker.
			_t.debug(my_name, "Demandbase Lookup done for " + processCount + " records!!");
			
			bc.stepExit(_instanceId, _stepJson);
		}
		catch(Exception e)
		{
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
		finally
		{
			// On the normal path this runs after the pool has terminated, so no worker is still
			// using the shared connection when it closes.
			msdp.closeAll();
		}	
	}
	
	/**
	 * Calls super.SetOutput directly, skipping this class's SetOutput, so the no-errors and
	 * proceed flags are not set on the error path.
	 */
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
	{
		String my_name = "PrematureExitWithErrors";
		super.PrematureExitWithErrors();
		super.SetOutput();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}
	
	/**
	 * Same pattern as the error case: the base-class state is set, then the base SetOutput is
	 * called without this class's flags.
	 */
	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException
	{
		String my_name = "PrematureExitWithoutErrors";
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}
		
	//-----------------------------------------------
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException 
	{
		// Reached only after every worker has finished, so these flags describe the whole batch
		// and not any single row.
		_output.setIHadNoErrors()
				.setNextStepCanProceed()
				.setWriteMyLksBeforeExit();

		//lock it
		_output.lock();
		//call super
		super.SetOutput();
		
	}
	
	//-----------------------------------------------
	//No transactions in this step
	@Override public void commit() throws Exception{}
	@Override public void abort() throws Exception{}
	@Override public void rollback() {}
	@Override public boolean isTransactional() {return false;}
	@Override protected void setTransaction(){}
	
	//-----------------------------------------------
	private class ConnectionInfo implements IConnectionInfoJson
	{
		@Override
		public void ParseJson() throws Exception {
			// Expects connectionInfo to hold a demandBase object (apiKey.xkcd, endPoint,
			// threadCount) and a lookupData object (hostname, port, databaseName, user,
			// password.xkcd, sql); any missing or wrongly typed value throws.
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			// The crypto properties are loaded once and used for both decrypt calls below.
			Properties cryptoProp	=	CryptoUtilities.getCryptoProperties();
			
			Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
			
			JsonNode dmb = ci.path("demandBase");
			Snippets.ThrowIfNotObject(dmb, "'demandBase' was not found or was not an object!");
			
			// path takes a single field name, so the dotted key is matched literally as one field,
			// not as a nested path.
			JsonNode ak = dmb.path("apiKey.xkcd");
			Snippets.ThrowIfNotTextualValueNode(ak, "'apiKey.xkcd' was not found or was not an object!");
			_fromApiKey = CryptoUtilities.decrypt(ak.asText(), cryptoProp);
			
			JsonNode ep = dmb.path("endPoint");
			Snippets.ThrowIfNotTextualValueNode(ep, "'endPoint' was not found or was not an object!");
			
			_fromEndPoint = ep.asText();

			JsonNode tc = dmb.path("threadCount");
			Snippets.ThrowIfNotNumericValueNode(tc, "'threadCount' was not found or was not an object!");
			// The numeric check accepts decimals too, and asInt truncates them, so a threadCount
			// of 4.7 gives a pool of 4.
			_fromThreadCount = tc.asInt();
			
			JsonNode ld = ci.path("lookupData");
			Snippets.ThrowIfNotObject(ld, "'lookupData' was not found or was not an object!");
			
			JsonNode h = ld.path("hostname");
			Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
			_toHostName = h.asText();
			
			JsonNode port = ld.path("port");
			Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
			_toPort = port.asInt();
			
			JsonNode dn = ld.path("databaseName");
			Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
			_toDataBaseName = dn.asText();
			
			JsonNode u = ld.path("user");
			Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
			_toUser = u.asText();
			
			JsonNode p = ld.path("password.xkcd");
			Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
			_toPassword = CryptoUtilities.decrypt(p.asText(), cryptoProp);
			
			JsonNode sql = ld.path("sql");
			Snippets.ThrowIfNotTextualValueNode(sql, "'sql' was not found or was not textual!");
			_toSql = sql.asText();
		}
		
	}
	
	/**
	 * One instance per result row. It runs on a pool thread and reads the outer step's endpoint,
	 * API key, app name and task id.
	 */
	private class DemandBaseLookup implements Runnable
	{	
		String 		_IP;
		String 		_lookupDataID;
		Connection 	conn;
		/**
		 * Each worker builds its own Tracer, which hides the outer step's _t inside this class.
		 */
		Tracer _t;
		@Override
		public void run() {
			_t.debug("run", "Demandbase Lookup for ID : "+_lookupDataID+" started");
			
			List<String> results = null;
			// The outer try logs and swallows every exception, so one failing row never stops the
			// other tasks; such a row is left without an update.
			try{
				
				//Initialize Demandbase tap
				try
				{
					// Look up the organization for the client IP
					DemandBaseOrgLookupDataTap dmbTap	= new DemandBaseOrgLookupDataTap(_appName);
					dmbTap.newRequest()
						.setApiKey(_fromApiKey)
						.setClientIP(_IP)
						.setHttpMethod("GET")
						.setEndPoint(_fromEndPoint)
						.execute();
					results = dmbTap.getResults();
				}
				catch (Exception e) {
					// A "Not Found" failure is recorded on the row: the message is stored as the
					// data dump and both status and error are set true. results stays null, so the
					// enrichment branch below is skipped; any other failure is rethrown to the
					// outer catch.
					if(e.getMessage() != null && e.getMessage().toString().contains("Not Found")) {
						// All workers share one JDBC connection, so the lock makes sure only one
						// statement uses it at a time.
						synchronized (conn) {
							try (PreparedStatement ps = conn.prepareStatement("UPDATE `direct_download_logs` SET "
											+ " `demandbase_data_dump` = ?"
											+ " , `demandbase_lookup_timestamp`= NOW()"
											+ ", `demandbase_lookup_status`=TRUE"
											+ ", `demandbase_lookup_error` = TRUE"
											+ " WHERE  id = ?"))
							{
								// Single quotes are removed from the stored message before
								// binding.
								ps.setString(1, e.getMessage().toString().replace("'", ""));
								ps.setString(2, _lookupDataID);
								ps.execute();
							}
						}
					}
					else
						throw e;
				} 

				// Becomes true only on the "Basic" branch; a "Detailed" response is written with
				// isp false.
				boolean isISP = false; 
				// A null or empty result list leads to no update and no completion log for this
				// row, and only the first result is used.
				if(results != null && results.size() > 0)
				{
					//Lookup successful
					
					//Extract data from dump
					ObjectMapper oMapper = new ObjectMapper();
					JsonNode orgJson =	oMapper.readTree(results.get(0));
					
					Snippets.ThrowIfNotObject(orgJson, "orgJson was not found or was not an object!");
					
					JsonNode il = orgJson.path("information_level");
					Snippets.ThrowIfNotTextualValueNode(il, "information_level was not found or was not textual!");
					String demandBaseinfoLevel = il.asText();
					
					// These defaults stay in place for every field that a "Basic" response does
					// not supply; the "Not In List" group below works the same way for the segment
					// fields.
					String demandbase_sid ="ISP Visitor";
					String company_name ="ISP Visitor";
					String industry="ISP Visitor";
					String sub_industry="ISP Visitor";
					String employee_range="ISP Visitor";
					String revenue_range="ISP Visitor";
					String audience="ISP Visitor";
					String audience_segment="ISP Visitor";
					StringJoiner companyNameInfo = new StringJoiner(":");
					
					String marketing_alias="Not In List";
					String city="Not In List";
					String state="Not In List";
					String country_name="Not In List";
					String account_type="Not In List";
					String account_status="Not In List";
					String source_name_grouping="Not In List";
					String isp_service="Not In List";
					StringJoiner companySegmentInfo = new StringJoiner(":");
					
					// Only company_name is checked up front. The other fields are read with get,
					// so an absent one throws, and the row goes to the outer catch without an
					// update.
					if(demandBaseinfoLevel.contentEquals("Detailed"))
					{
						JsonNode cn = orgJson.path("company_name");
						Snippets.ThrowIfNotTextualValueNode(cn, "company_name was not found or was not textual!");
						demandbase_sid  = orgJson.get("demandbase_sid").asText();
						company_name  = orgJson.get("company_name").asText();
						industry= orgJson.get("industry").asText();
						sub_industry=  orgJson.get("sub_industry").asText();
						employee_range =  orgJson.get("employee_range").asText();
						revenue_range =  orgJson.get("revenue_range").asText();
						audience =  orgJson.get("audience").asText();
						audience_segment =  orgJson.get("audience_segment").asText();
						// A JSON null read with asText gives the string "null", which is replaced
						// by "Not In List" for these four fields.
						marketing_alias =  orgJson.get("marketing_alias").asText().equals("null")?"Not In List": orgJson.get("marketing_alias").asText();
						city =  orgJson.get("city").asText().equals("null")?"Not In List": orgJson.get("city").asText();
						state =  orgJson.get("state").asText().equals("null")?"Not In List": orgJson.get("state").asText();
						country_name =  orgJson.get("country_name").asText().equals("null")?"Not In List": orgJson.get("country_name").asText();
						//watch list may be absent
						JsonNode wl = orgJson.get("watch_list");
						// watch_list and each of its three fields are optional; an absent one
						// keeps its "Not In List" default.
						if(wl != null && !wl.isMissingNode())
						{
							JsonNode at = wl.get("account_type");
							if(at != null && !at.isMissingNode())
								account_type =  at.asText();

							JsonNode as = wl.get("account_status");
							if(as != null && !as.isMissingNode())
								account_status =  as.asText();
							
							JsonNode sng = wl.get("source_name_grouping");
							if(sng != null && !sng.isMissingNode())
								source_name_grouping =   sng.asText();
						}
						
					}
					else if(demandBaseinfoLevel.contentEquals("Basic"))
					{
						//basic info has only a few fields available
						
						audience =  orgJson.get("audience").asText();
						// audience_segment keeps its "ISP Visitor" default when it is absent or
						// empty.
						if(orgJson.get("audience_segment") == null || orgJson.get("audience_segment").isMissingNode() || orgJson.get("audience_segment").asText().isEmpty())
							;
						else
							audience_segment= orgJson.get("audience_segment").asText();
						isp_service = "ISP Visitor";
						isISP = true;
					}
					else
					{
						// An unknown level ends this row's task through the outer catch, with
						// nothing written.
						throw new Exception("Invalid 'information_level' received from Demandbase for the IP address :" + _IP);
					}
					
					//building companyNameInfo string
					companyNameInfo.add(demandbase_sid);
					companyNameInfo.add(company_name);
					companyNameInfo.add(industry);
					companyNameInfo.add(sub_industry);
					companyNameInfo.add(employee_range);
					companyNameInfo.add(revenue_range);
					companyNameInfo.add(audience);
					companyNameInfo.add(audience_segment);
					
					//building companySegmentInfo string
					companySegmentInfo.add(marketing_alias);
					companySegmentInfo.add(city);
					companySegmentInfo.add(state);
					companySegmentInfo.add(country_name);
					companySegmentInfo.add(account_type);
					companySegmentInfo.add(account_status);
					companySegmentInfo.add(source_name_grouping);
					companySegmentInfo.add(isp_service);
					
					// Writes both joined strings, the ISP flag and the first raw result, with
					// single quotes removed, and stamps the time with NOW() and status true on the
					// row whose id came from column 1.
					synchronized (conn) {
						try (PreparedStatement ps = conn.prepareStatement("UPDATE `direct_download_logs` SET "
									+ "`company_name_info` = ?"
									+ " , `company_segment_info`= ?"
									+ ", `isp`= ?"
									+ " , `demandbase_data_dump` = ?"
									+ " , `demandbase_lookup_timestamp`= NOW()"
									+ ", `demandbase_lookup_status`=TRUE"
									+ " WHERE  id = ?"))
						{
							ps.setString(1, companyNameInfo.toString().replace("'",""));
							ps.setString(2, companySegmentInfo.toString().replace("'",""));
							ps.setBoolean(3, isISP);
							ps.setString(4, results.get(0).replace("'",""));
							ps.setString(5, _lookupDataID);
							ps.execute();
						}
					}
					
					_t.debug("run", "Demandbase Lookup for ID : "+_lookupDataID+" completed");
				}

			}
			catch(Exception e)
			{
				_t.error("run", e);
			}
		}
		
		/**
		 * Built on the submitting thread, which copied both column values before the cursor moved
		 * on.
		 */
		private DemandBaseLookup(String IP, String lookupDataID, Connection mysqlCon)
		{
			_IP = IP;
			_lookupDataID = lookupDataID;
			conn = mysqlCon;
			_t	= new Tracer(_appName, CLASS_NAME, _taskId);
		}
	}

}
