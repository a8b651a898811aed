/*
 * Gate callback holding a breadcrumbs object, a numeric id and a message id. The constructor
 * rejects a null breadcrumbs or an empty message id. Its lock-node creation callback throws
 * NotImplementedException on every call.
 */
package tenx.nprep.core.queues;

import java.sql.SQLException;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.utils.Snippets;
import tenx.common.zookeeper.IGateCallback;
import tenx.nprep.core.Breadcrumbs;

public class QueueLksCallback implements IGateCallback {
	Breadcrumbs _bc;
	int _bc_q_id;
	String _q_msg_id;

	public QueueLksCallback(Breadcrumbs bc, int bc_q_id, String q_msg_id) {
		Snippets.ThrowIfNull(bc, "'bc' cannot be null!");
		Snippets.ThrowIfNullOrEmptyString(q_msg_id, "'q_msg_id' cannot be null or empty!");
		_bc = bc;
		_bc_q_id = bc_q_id;
		_q_msg_id = q_msg_id;
	}

	@Override
	public void onLockNodeCreation(String lockNumber) throws SQLException {
		throw new NotImplementedException();
	}
}
