// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets;

/**
 * A pipe to PostgreSQL. Values the steps bind as text are taken as the column's type
 * (stringtype=unspecified).
 */
public class PostgreSqlDataPipe extends BaseDBDataPipe {

	public PostgreSqlDataPipe(String appName) {
		super(appName);
	}

	@Override
	protected String getUrl() {
		return "jdbc:postgresql://" + _hostname + ":" + _port + "/" + _databaseName + "?stringtype=unspecified";
	}
}
