/*
 * Carries one step's result to later steps: an in-memory database connection plus its source name,
 * version and column datatypes, read back through the tryGet accessors.
 */
package tenx.nprep.core.steps;

import java.sql.Connection;
import java.util.HashMap;

public class InMemTableOutput {
	
	String _sourceName;
	String _sourceVersion;
	Connection _inmemConnection;
	HashMap<String, String> _columnDatatypes;
	
	//The client must provide the _sourceName, otherwise the in-mem transformation may have clobbering problems
	public InMemTableOutput(String sourceName, String sourceVersion, Connection connection, HashMap<String, String> columnDatatypes) {
		_sourceName = sourceName;
		_sourceVersion = sourceVersion;
		_inmemConnection = connection;
		// The map is copied here and again in tryGetColumnDatatypes, so neither the caller's map
		// nor a returned map can change this object's types; a null map becomes an empty one. The
		// connection, by contrast, is returned as the same shared object.
		_columnDatatypes = new HashMap<String, String>();
		if(columnDatatypes!= null) {
			_columnDatatypes.putAll(columnDatatypes);
		}
		
	}
	
	public HashMap<String, String> tryGetColumnDatatypes() {
		HashMap<String, String> copy = new HashMap<String, String>();
		copy.putAll(_columnDatatypes);
		return copy;
	}
	
	public Connection tryGetConnection() {
		return _inmemConnection;
	}
	
	public String tryGetSourceName() {
		return _sourceName;
	}
	
	public String tryGetSourceVersion() {
		return _sourceVersion;
	}

}
