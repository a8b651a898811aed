// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.zookeeper;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;

import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/**
 * A ZooKeeper node (connect string from the setting common.zk.hosts) that holds text data, with a
 * lock below it. The lock is re-entrant for the thread that holds it and counts its holds, so
 * every lock() needs its unlock(). The connection is made on first use.
 */
public class BasicLockGate {
	protected final Object lock = new Object();
	protected Tracer _t;
	protected String _appName;
	protected String _rootPath;
	private final boolean _createPath;
	private CuratorFramework _client;
	private InterProcessMutex _mutex;

	public BasicLockGate(String rootPath, String appName, boolean createPath) {
		if (rootPath == null || !rootPath.startsWith("/"))
			throw new IllegalArgumentException("rootPath must be an absolute ZooKeeper path!");
		_rootPath = rootPath;
		_appName = appName;
		_createPath = createPath;
		_t = new Tracer(appName, getClass().getSimpleName());
	}

	private CuratorFramework client() throws Exception {
		synchronized (lock) {
			if (_client == null) {
				CuratorFramework c = CuratorFrameworkFactory.newClient(AppConfig.getString("common.zk.hosts"),
						new ExponentialBackoffRetry(500, 3));
				c.start();
				if (!c.blockUntilConnected(30, TimeUnit.SECONDS)) {
					c.close();
					throw new IllegalStateException("Cannot connect to ZooKeeper at " + AppConfig.getString("common.zk.hosts"));
				}
				if (_createPath && c.checkExists().forPath(_rootPath) == null) {
					try {
						c.create().creatingParentsIfNeeded().forPath(_rootPath, new byte[0]);
					} catch (KeeperException.NodeExistsException e) {
						// another gate made it first
					}
				}
				_client = c;
				_mutex = new InterProcessMutex(c, _rootPath + "/lock");
			}
			return _client;
		}
	}

	/** The node's data as text; "" when it has none. */
	public String readString() throws Exception {
		byte[] data = client().getData().forPath(_rootPath);
		return data == null ? "" : new String(data, "UTF-8");
	}

	public void writeString(String data) throws Exception {
		client().setData().forPath(_rootPath, data.getBytes("UTF-8"));
	}

	/** Blocks until this thread holds the lock. */
	public void lock() throws Exception {
		client();
		_mutex.acquire();
	}

	public void lock(IGateCallback callback) throws Exception {
		lock();
		if (callback != null)
			callback.onLockNodeCreation(_rootPath + "/lock");
	}

	/** Gives back one hold of the lock; nothing happens when this thread holds none. */
	public void unlock() throws KeeperException {
		InterProcessMutex mutex;
		synchronized (lock) {
			mutex = _mutex;
		}
		if (mutex == null || !mutex.isOwnedByCurrentThread())
			return;
		try {
			mutex.release();
		} catch (Exception e) {
			_t.error("unlock", e);
			throw KeeperException.create(KeeperException.Code.SYSTEMERROR, _rootPath);
		}
	}

	/** Closes the connection; a lock still held goes with it. */
	public void close() throws InterruptedException {
		synchronized (lock) {
			if (_client != null)
				_client.close();
			_client = null;
			_mutex = null;
		}
	}
}
