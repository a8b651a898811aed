// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A pipe to SQLite, used for the in-memory tables steps hand to each other. Each
 * createInMemDatabase() opens a new, empty jdbc:sqlite::memory: database, which lives as long as its
 * connection.
 */
public class SqliteDataPipe extends BaseDBDataPipe {

	public SqliteDataPipe(String appName) {
		super(appName);
	}

	/** A database file named by setDatabaseName(), or a new in-memory database when none is named. */
	@Override
	protected String getUrl() {
		return "jdbc:sqlite:" + (_databaseName == null ? ":memory:" : _databaseName);
	}

	@Override
	public SqliteDataPipe newConnection() {
		super.newConnection();
		return this;
	}

	/** Opens a new in-memory database and keeps its connection for the queries that follow. */
	public SqliteDataPipe createInMemDatabase() throws SQLException {
		closeAllButConnection();
		_connection = DriverManager.getConnection("jdbc:sqlite::memory:");
		_ownedConnection = _connection;
		applyAutoCommit();
		return this;
	}
}
