// Replacement for the missing tenx.fnseek library, written from this project's callers.
package tenx.fnseek.audit;

/**
 * The status of an audit, kept by name in the audit table's status column.
 */
public enum AuditStatus {
	NEW, RUNNING, DATA_UPLOADED, DATA_UPLOAD_FAILED, COMPLETED, FAILED;

	/**
	 * The constant of the given name, case-insensitive ("data_uploaded" gives DATA_UPLOADED).
	 * Throws IllegalArgumentException for an unknown name.
	 */
	public static AuditStatus getEnumFromString(String status) {
		if (status != null) {
			for (AuditStatus s : values()) {
				if (s.name().equalsIgnoreCase(status.trim())) {
					return s;
				}
			}
		}
		throw new IllegalArgumentException("Unknown audit status: " + status);
	}
}
