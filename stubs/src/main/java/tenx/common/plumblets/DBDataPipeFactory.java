// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets;

import java.sql.SQLException;

/** Gives the database pipe for a step's dbType. */
public class DBDataPipeFactory {

	/**
	 * mysql or mariadb: MySqlDataPipe; postgres or postgresql: PostgreSqlDataPipe (any case). Without a
	 * dbType (a step that reuses another step's connection) the pipe works only on a connection handed
	 * in with setConnection().
	 */
	public static BaseDBDataPipe getDBDataPipe(String dbType, String appName) {
		if (dbType == null)
			return new HandedInConnectionPipe(appName);
		switch (dbType.trim().toLowerCase()) {
		case "mysql":
		case "mariadb":
			return new MySqlDataPipe(appName);
		case "postgres":
		case "postgresql":
			return new PostgreSqlDataPipe(appName);
		default:
			throw new IllegalArgumentException("dbType " + dbType + " is not supported (mysql, mariadb, postgres, postgresql)");
		}
	}

	/** A pipe for a connection opened elsewhere: it cannot connect by itself. */
	static class HandedInConnectionPipe extends BaseDBDataPipe {

		HandedInConnectionPipe(String appName) {
			super(appName);
		}

		@Override
		protected String getUrl() {
			return null;
		}

		@Override
		public BaseDBDataPipe connect() throws SQLException {
			throw new SQLException("No dbType given: this pipe only works on a connection handed in with setConnection()");
		}
	}
}
