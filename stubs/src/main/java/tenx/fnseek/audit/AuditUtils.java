// Replacement for the missing tenx.fnseek library, written from this project's callers.
package tenx.fnseek.audit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.UUID;

import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/**
 * Audit tables on the audit database (settings common.audit.db.url, .user, .password.xkcd; tables
 * in conf/schema-mysql.sql).
 */
public class AuditUtils {
	private static final String CLASS_NAME = "AuditUtils";

	private AuditUtils() {
	}

	static Connection connect() throws SQLException {
		String url = AppConfig.getString("common.audit.db.url");
		if (url == null || url.isEmpty()) {
			throw new IllegalStateException("common.audit.db.url is not set!");
		}
		String password = AppConfig.getString("common.audit.db.password.xkcd");
		return DriverManager.getConnection(url, AppConfig.getString("common.audit.db.user"), password == null ? "" : password);
	}

	/**
	 * Sets the status of an audit of the given type ("basic").
	 */
	public static void updateAuditStatus(String auditType, String auditId, AuditStatus status, String appName) throws SQLException {
		if ("basic".equalsIgnoreCase(auditType)) {
			BasicAudit.updateAuditStatus(auditId, status, appName);
		} else {
			throw new IllegalArgumentException("Unknown audit type: " + auditType);
		}
	}

	/**
	 * Registers the URL as a new crawl (fresh crawl id) of the audit, once: a URL the audit already
	 * has is left alone. Returns the new crawl id, or null when the URL was known.
	 */
	public static String addCrawl(String auditId, String url, String appName) throws SQLException {
		Tracer t = new Tracer(appName, CLASS_NAME);
		String crawlId = UUID.randomUUID().toString();
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement(
						"INSERT IGNORE INTO audit_crawl (crawl_id, audit_id, url, url_hash) SELECT ?, audit_id, ?, ? FROM audit WHERE audit_id = ?")) {
			ps.setString(1, crawlId);
			ps.setString(2, url);
			ps.setString(3, sha256(url));
			ps.setString(4, auditId);
			if (ps.executeUpdate() == 0) {
				try (PreparedStatement q = c.prepareStatement("SELECT 1 FROM audit WHERE audit_id = ?")) {
					q.setString(1, auditId);
					if (!q.executeQuery().next()) {
						throw new IllegalArgumentException("audit " + auditId + " was not found!");
					}
				}
				t.debug("addCrawl", "audit " + auditId + " already has " + url);
				return null;
			}
		}
		t.debug("addCrawl", "audit " + auditId + " crawl " + crawlId + " added: " + url);
		return crawlId;
	}

	private static String sha256(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
