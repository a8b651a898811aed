// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * A fluent JDBC pipe: set up or hand in a connection, then run plain queries or batched prepared
 * statements on it. Every setter returns the pipe.
 *
 * No member closes a connection handed in with setConnection() that another pipe or step opened:
 * closeAll() closes only the connection this pipe opened itself with connect().
 */
public abstract class BaseDBDataPipe {


	protected String _hostname;
	protected int _port;
	protected String _databaseName;
	protected String _user;
	protected String _password;
	/** null: leave the connection's auto-commit as it is. */
	protected Boolean _autoCommit;

	protected Connection _connection;
	protected Connection _ownedConnection;

	protected String _sql;
	protected String _preparedSql;
	protected int _batchSize;
	protected int _pendingBatchRows;
	protected Statement _statement;
	protected ResultSet _resultSet;

	protected BaseDBDataPipe(String appName) {
	}

	/** The JDBC URL connect() opens, from hostname, port and database name. */
	protected abstract String getUrl();

	/** Starts a new connection setup. Forgets, but never closes, the current connection. */
	public BaseDBDataPipe newConnection() {
		closeAllButConnection();
		_hostname = null;
		_port = 0;
		_databaseName = null;
		_user = null;
		_password = null;
		_autoCommit = null;
		_connection = null;
		return this;
	}

	public BaseDBDataPipe setHostname(String hostname) {
		_hostname = hostname;
		return this;
	}

	public BaseDBDataPipe setPort(int port) {
		_port = port;
		return this;
	}

	public BaseDBDataPipe setDatabaseName(String databaseName) {
		_databaseName = databaseName;
		return this;
	}

	public BaseDBDataPipe setUser(String user) {
		_user = user;
		return this;
	}

	public BaseDBDataPipe setPassword(String password) {
		_password = password;
		return this;
	}

	public BaseDBDataPipe setAutoCommit() throws SQLException {
		_autoCommit = Boolean.TRUE;
		applyAutoCommit();
		return this;
	}

	public BaseDBDataPipe setDoNotAutoCommit() throws SQLException {
		_autoCommit = Boolean.FALSE;
		applyAutoCommit();
		return this;
	}

	/** Applies the auto-commit choice to a connection this pipe opened. */
	protected void applyAutoCommit() throws SQLException {
		if (_autoCommit != null && _connection != null && _connection == _ownedConnection)
			_connection.setAutoCommit(_autoCommit.booleanValue());
	}

	/** Opens the connection set up since newConnection() and keeps it for the queries that follow. */
	public BaseDBDataPipe connect() throws SQLException {
		closeAllButConnection();
		_connection = openConnection();
		_ownedConnection = _connection;
		applyAutoCommit();
		return this;
	}

	protected Connection openConnection() throws SQLException {
		return DriverManager.getConnection(getUrl(), _user, _password == null ? "" : _password);
	}

	/** Works on the given connection; closeAll() closes it only when this pipe opened it itself. */
	public BaseDBDataPipe setConnection(Connection connection) {
		_connection = connection;
		return this;
	}

	/** The current connection, or null when there is none. */
	public Connection tryGetConnection() {
		return _connection;
	}

	/** Starts a new query, closing the previous statement and result set. */
	public BaseDBDataPipe newQuery() {
		closeAllButConnection();
		_sql = null;
		_preparedSql = null;
		_batchSize = 0;
		_pendingBatchRows = 0;
		return this;
	}

	public BaseDBDataPipe setSql(String sql) {
		_sql = sql;
		return this;
	}

	public BaseDBDataPipe setPreparedSql(String preparedSql) {
		_preparedSql = preparedSql;
		return this;
	}

	public BaseDBDataPipe setBatchSize(int batchSize) {
		_batchSize = batchSize;
		return this;
	}

	/** Runs the SQL given with setSql(); true when the first result is a result set. */
	public boolean execute() throws SQLException {
		if (_connection == null)
			throw new SQLException("No database connection: call connect() or setConnection() first");
		closeAllButConnection();
		_statement = _connection.createStatement();
		return _statement.execute(_sql);
	}

	/** The current result set of the last execute(), or null. */
	public ResultSet getResultSet() throws SQLException {
		if (_statement == null)
			return null;
		_resultSet = _statement.getResultSet();
		return _resultSet;
	}

	/** Moves to the next result of the last execute(); true when it is a result set. */
	public boolean getMoreResults() throws SQLException {
		if (_statement == null)
			return false;
		return _statement.getMoreResults();
	}

	/** The update count of the current result of the last execute(); -1 for a result set or no more results. */
	public int getUpdateCount() throws SQLException {
		return _statement == null ? -1 : _statement.getUpdateCount();
	}

	/** Prepares the SQL given with setPreparedSql() for batched rows. */
	public BaseDBDataPipe executeBatchStart() throws SQLException {
		if (_connection == null)
			throw new SQLException("No database connection: call connect() or setConnection() first");
		closeAllButConnection();
		_statement = _connection.prepareStatement(preparePreparedSql(_preparedSql));
		_pendingBatchRows = 0;
		return this;
	}

	/**
	 * The prepared SQL as the connection's database takes it: the steps build inserts with MySQL's
	 * `name` quoting, which PostgreSQL writes "name".
	 */
	protected String preparePreparedSql(String preparedSql) throws SQLException {
		if (preparedSql != null && "PostgreSQL".equals(_connection.getMetaData().getDatabaseProductName()))
			return preparedSql.replace('`', '"');
		return preparedSql;
	}

	/** Binds one row of values at once (callers reuse and clear the list afterwards). */
	public BaseDBDataPipe setBatchedValues(List<Object> values) throws SQLException {
		PreparedStatement ps = preparedStatement();
		ps.clearParameters();
		for (int i = 0; i < values.size(); i++)
			ps.setObject(i + 1, values.get(i));
		return this;
	}

	/** Adds the bound row to the batch and runs the batch every batch-size rows. */
	public BaseDBDataPipe executeBatchStep() throws SQLException {
		PreparedStatement ps = preparedStatement();
		ps.addBatch();
		_pendingBatchRows++;
		if (_batchSize > 0 && _pendingBatchRows >= _batchSize) {
			ps.executeBatch();
			_pendingBatchRows = 0;
		}
		return this;
	}

	/** Runs the rows still in the batch (none is fine). */
	public BaseDBDataPipe executeBatchFinish() throws SQLException {
		PreparedStatement ps = preparedStatement();
		if (_pendingBatchRows > 0)
			ps.executeBatch();
		_pendingBatchRows = 0;
		return this;
	}

	private PreparedStatement preparedStatement() throws SQLException {
		if (!(_statement instanceof PreparedStatement))
			throw new SQLException("No batch started: call executeBatchStart() first");
		return (PreparedStatement) _statement;
	}

	/** Closes the result set and the statement; the connection stays open. */
	public void closeAllButConnection() {
		try {
			try {
				if (_resultSet != null)
					_resultSet.close();
			} finally {
				_resultSet = null;
				try {
					if (_statement != null)
						_statement.close();
				} finally {
					_statement = null;
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Could not close the statement: " + e.getMessage(), e);
		}
	}

	/** Closes the result set, the statement and the connection this pipe opened itself. */
	public void closeAll() throws SQLException {
		try {
			closeAllButConnection();
		} finally {
			Connection owned = _ownedConnection;
			if (_connection == owned)
				_connection = null;
			_ownedConnection = null;
			if (owned != null && !owned.isClosed())
				owned.close();
		}
	}
}
