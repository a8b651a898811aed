/*
 * Decides whether a queue instance may run by counting rows with its instance id in the idempotent
 * table, and records the instance through markAsProcessed. Settings come from AppConfig in the
 * constructor, which throws if the url, user, password or driver is empty. When the enabled flag
 * is false, both methods return without touching the database. Each call opens its own JDBC
 * connection and closes it and the statement in finally.
 */
package tenx.nprep.core.queues;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import tenx.common.job.ICheckIdempotent;
import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/*This  class is used to support idempotency of message(In case of duplicate entry)
 * by recording processed instance ids in a database
 */
public class QueueIdepotentCheck implements ICheckIdempotent {
	private static final String CLASS_NAME = "QueueIdepotentCheck";
	private String _url;
	private String _user;
	private String _password;
	private String _driver;
	/**
	 * The initial true is always overwritten from config in the constructor.
	 */
	private boolean _enabled = true;
	private final String _appName;
	private Tracer _t;

	public QueueIdepotentCheck(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		_url = AppConfig.getString("common.idempotent.db.url");
		Snippets.ThrowIfNullOrEmptyString(_url, "idempotent db url cannot be null or empty !");
		_user = AppConfig.getString("common.idempotent.db.user");
		Snippets.ThrowIfNullOrEmptyString(_user, "idempotent db user cannot be null or empty !");
		_password = AppConfig.getString("common.idempotent.db.password.xkcd");
		Snippets.ThrowIfNullOrEmptyString(_password, "idempotent db password cannot be null or empty !");
		_driver = AppConfig.getString("common.idempotent.db.driver");
		Snippets.ThrowIfNullOrEmptyString(_driver, "idempotent db driver cannot be null or empty !");
		_enabled = AppConfig.getBoolean("common.idempotent.check.enabled");
		_t = new Tracer(_appName, CLASS_NAME);
	}

	private Connection getConnection() throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		String my_name = "getConnection";

		try {
			// Instantiating the driver class by name lets it register with DriverManager before
			// the url is resolved.
			Class.forName(_driver).newInstance();
			return DriverManager.getConnection(_url, _user, _password);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	@Override
	public void markAsProcessed(JobJson job) throws Exception {
		String my_name = "markAsProcessed";
		PreparedStatement ps = null;
		Connection conn = null;

		try {
			// With the check turned off nothing is recorded, and canExecute answers true, so every
			// instance runs.
			if (!_enabled)
				return;
			Snippets.ThrowIfNull(job, "job cannot be null");

			String instanceId = job.getInstanceId();
			String insert = "INSERT INTO idempotent (instance_id) VALUE (?)";
			conn = this.getConnection();
			ps = conn.prepareStatement(insert, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, instanceId);
			ps.executeUpdate();
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				// Close failures are only logged as warnings, so they neither throw nor hide the
				// result or the rethrown error.
				_t.warn(my_name, "Exception while closing prepared statement: " + e.getMessage(), job.getInstanceId());
			}
		}
	}

	@Override
	public boolean canExecute(JobJson job) throws Exception {
		String my_name = "canExecute";
		PreparedStatement ps = null;
		Connection con = null;
		boolean execute = true;
		try {
			if (!_enabled)
				return true;
			Snippets.ThrowIfNull(job, "job cannot be null !");
			String instanceId = job.getInstanceId();
			String checkIfExists = "SELECT COUNT(*) FROM idempotent WHERE instance_id=?";
			con = this.getConnection();
			ps = con.prepareStatement(checkIfExists);
			ps.setString(1, instanceId);
			ResultSet rs = ps.executeQuery();
			// COUNT(*) without grouping yields exactly one row. Any count above zero means the
			// instance is already recorded, so execute becomes false; a count of 0 leaves it true.
			if (rs.next()) {
				int count = rs.getInt(1);
				if (count > 0) {
					execute = false;
				}
			}

		} catch (Exception e) {
			_t.error(my_name, e);
			// Errors are rethrown rather than turned into false, so the caller sees the failure
			// instead of a refusal.
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}

				if (con != null) {
					con.close();
				}

			} catch (Exception e) {
				_t.warn(my_name, "Exception while closing prepared statement: " + e.getMessage(), job.getInstanceId());
			}
		}
		return execute;
	}

}
