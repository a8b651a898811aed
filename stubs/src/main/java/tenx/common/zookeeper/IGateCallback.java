// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.zookeeper;

import java.sql.SQLException;

/**
 * Called once the lock node of a gate has been created.
 */
public interface IGateCallback {
	void onLockNodeCreation(String lockNodePath) throws SQLException;
}
