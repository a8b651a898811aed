// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets;

/**
 * A pipe to MySQL or MariaDB through Connector/J. Several statements may go in one SQL text, and a
 * column's name in the result metadata is its alias.
 */
public class MySqlDataPipe extends BaseDBDataPipe {

	public MySqlDataPipe(String appName) {
		super(appName);
	}

	@Override
	protected String getUrl() {
		return "jdbc:mysql://" + _hostname + ":" + _port + "/" + _databaseName
				+ "?allowMultiQueries=true&useOldAliasMetadataBehavior=true&serverTimezone=UTC"
				+ "&sslMode=DISABLED&allowPublicKeyRetrieval=true";
	}
}
