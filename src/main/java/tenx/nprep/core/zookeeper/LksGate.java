/*
 * Wraps a ZooKeeper lock gate whose root path comes from an LKS URI, adding JSON reads and writes
 * of the node's data. Errors from read, write and lock are logged under the method name and
 * rethrown unchanged. The constructor refuses to build a gate equivalent to a given existing gate,
 * and the shared `lock` monitor guards the fields read by `isEquivalent` and `getRootPath`.
 */
package tenx.nprep.core.zookeeper;

import org.apache.zookeeper.KeeperException;

import tenx.common.utils.Snippets;
import tenx.common.zookeeper.BasicLockGate;
import tenx.common.zookeeper.IGateCallback;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.LksUriJson;

public class LksGate extends BasicLockGate
{
    /**
     * Kept only for the equivalence check, since the base class receives just its path.
     */
    private LksUriJson _lksUriJson;

    public LksGate (LksUriJson lksUriJson, LksGate existingGate, String taskId, String appName) throws Exception
    {
        super(lksUriJson.asPath(), appName, true);
        if (existingGate != null)
        {
            // The base constructor has already run by this point, so the rejection happens after
            // the base-class setup for that path.
            if (existingGate.isEquivalent(lksUriJson))
                throw new IllegalArgumentException ("You are trying to create an object with the same ZK root path as the existing lock. This will lead to deadlocks. Please use the existing lock!");
        }
        _lksUriJson = lksUriJson;
    }

    /**
     * Supplies the calling thread's id as the task id.
     */
    public LksGate (LksUriJson lksUriJson, LksGate existingGate, String appName) throws Exception { this(lksUriJson, existingGate, String.valueOf(Thread.currentThread().getId()), appName); }

    public boolean isEquivalent(LksUriJson lksUriJson) //TODO: does this take key into account?
            throws IllegalStateException
    {
        synchronized (lock)
        {
            // Two URIs match when both workflow id and queue id are equal ignoring case, so
            // "WF1"/"q2" matches "wf1"/"Q2".
            return (
                _lksUriJson.GetLksSpecificWorkflowID().equalsIgnoreCase(lksUriJson.GetLksSpecificWorkflowID())
                && _lksUriJson.GetSpecificQueueId().equalsIgnoreCase(lksUriJson.GetSpecificQueueId())
            );
        }
    }

    public LksDataJson read () throws Exception
    {
        String my_name = "read";
        try
        {
            String data = super.readString();
            // The raw node string is parsed into `LksDataJson` together with this gate's app name.
            return new LksDataJson(data, _appName);
        }
        catch (Exception e)
        {
            _t.error(my_name, e);
            throw e;
        }
    }

    public void write(LksDataJson data) throws Exception
    {
        String my_name = "write";
        try
        {
            // Null data is rejected before anything is written.
            Snippets.ThrowIfNull(data, "Please pass in a valid, non-null data object!");
            super.writeString(data.asString());
            // Logged only after a successful write.
            _t.debug(my_name, "WRITE: Full message to " + this._rootPath + ":" + data.asString());
        }
        catch (Exception e)
        {
            _t.error(my_name,e); throw e;
        }
    }

    @Override
    public void lock(IGateCallback callback) throws Exception
    {
        String my_name = "lock";
        try
        {
            super.lock(callback);
        }
        catch (Exception e)
        {
            _t.error(my_name,e); throw e;
        }
    }

    @Override
    public void lock() throws Exception
    {
        String my_name = "lock";
        try
        {
            super.lock();
        }
        catch (Exception e)
        {
            _t.error(my_name, e); throw e;
        }
    }

    @Override
    public void unlock() throws KeeperException
    {
        super.unlock();
    }

    public void dispose() throws InterruptedException
    {
        // Delegates to the base class's `close`.
        this.close();
    }

    public String getRootPath ()
    {
        synchronized (lock)
        {
            return this._rootPath;
        }
    }
}
