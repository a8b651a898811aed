// Replacement for the missing tenx.fnseek library, written from this project's callers.
package tenx.fnseek.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import tenx.common.utils.logs.Tracer;

/**
 * A basic (site crawl) audit: one row of the audit table (conf/schema-mysql.sql), with its status
 * and its count of HTML-parse jobs still pending.
 */
public class BasicAudit {
	private static final String CLASS_NAME = "BasicAudit";

	private BasicAudit() {
	}

	/**
	 * Sets the status of the audit. Throws when no audit has that id.
	 */
	public static void updateAuditStatus(String auditId, AuditStatus status, String appName) throws SQLException {
		Tracer t = new Tracer(appName, CLASS_NAME);
		if (status == null) {
			throw new IllegalArgumentException("status cannot be null!");
		}
		try (Connection c = AuditUtils.connect();
				PreparedStatement ps = c.prepareStatement("UPDATE audit SET status = ? WHERE audit_id = ?")) {
			ps.setString(1, status.name());
			ps.setString(2, auditId);
			if (ps.executeUpdate() == 0) {
				throw new IllegalArgumentException("audit " + auditId + " was not found!");
			}
		}
		t.debug("updateAuditStatus", "audit " + auditId + " status set to " + status);
	}

	/**
	 * Lowers the audit's pending HTML-parse count by one and returns the new count, in one
	 * statement, so parallel jobs never lose a decrement. A null or empty id (the job never read
	 * its audit) changes nothing and gives -1; an unknown id throws.
	 */
	public static int decrementAndGetHtmlParsePendingJob(String auditId, String appName) throws SQLException {
		Tracer t = new Tracer(appName, CLASS_NAME);
		if (auditId == null || auditId.isEmpty()) {
			t.warn("decrementAndGetHtmlParsePendingJob", "no audit id, pending count left as it is");
			return -1;
		}
		try (Connection c = AuditUtils.connect();
				PreparedStatement ps = c.prepareStatement(
						"UPDATE audit SET html_parse_pending = LAST_INSERT_ID(html_parse_pending - 1) WHERE audit_id = ?")) {
			ps.setString(1, auditId);
			if (ps.executeUpdate() == 0) {
				throw new IllegalArgumentException("audit " + auditId + " was not found!");
			}
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT LAST_INSERT_ID()")) {
				rs.next();
				int pending = rs.getInt(1);
				t.debug("decrementAndGetHtmlParsePendingJob", "audit " + auditId + " pending html parse jobs: " + pending);
				return pending;
			}
		}
	}
}
