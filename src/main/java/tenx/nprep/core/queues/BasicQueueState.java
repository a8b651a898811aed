/*
 * Holds one queue run's state, shared by its steps: the parsed queue JSON, step outputs by step
 * id, per-step connections for transacted queues, extra info from the JSON, alerts, and the
 * previous and current Lks read through a gate. Enter locks the gate and loads the Lks, so both
 * Lks getters return null before it runs. Exit unlocks the gate and dispose closes it. Only a
 * holder of the token passed to the constructor can set the current step id. The map getters are
 * synchronized and hand out the same map objects, not copies.
 */
package tenx.nprep.core.queues;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.zookeeper.KeeperException;

import tenx.common.BaseRuntimeState;
import tenx.common.ObjectToken;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.alerts.SystemAlerts;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.NprepHelpers;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.QueueJson;
import tenx.nprep.core.steps.StepOutput;
import tenx.nprep.core.zookeeper.LksGate;

public class BasicQueueState extends BaseRuntimeState {
	Tracer _t;
	private String _appName;
	private QueueJson _qJson;
	private String _instanceId;
	/**
	 * Nothing in this class adds to this map; GetStepOutputs returns this same instance.
	 */
	private HashMap<String, StepOutput> _stepOutputs;
	private boolean _isTransacted;
	/**
	 * Set only by Enter when the stored Lks was empty; false until then.
	 */
	private boolean _isFirstTime;
	/**
	 * Connections keyed by step id; used only when the queue JSON marks the queue as transacted.
	 */
	private HashMap<String, Connection> _transactions;
	private LksGate _lksGate;
	private final HashMap<String, String> _additionalInfo;
	private LksDataJson _previousLks;
	private LksDataJson _currentLks;
	private ObjectToken _token = null;
	private String _currentStepId;
	private SystemAlerts _alerts;

	public BasicQueueState(QueueJson qJson, String appName, ObjectToken objectToken) throws Exception {
		Snippets.ThrowIfNull(qJson, "qJson cannot be null!");
		_qJson = qJson;
		_isTransacted = _qJson.isQueueTransacted();
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName, "BasicQueueState");
		_stepOutputs = new HashMap<String, StepOutput>();
		_transactions = new HashMap<String, Connection>();
		_additionalInfo = new HashMap<String, String>();
		// Must run after _qJson and the map are set. It reads the instance id from _qJson because
		// _instanceId is assigned only later.
		initializeAdditionalInfo();
		_lksGate = new LksGate(_qJson.getLksUri(), null, _appName);
		_instanceId = _qJson.getInstanceId();
		_alerts = NprepHelpers.newSystemAlertsInstance(_qJson.getAlertsClientMailingList(), appName);
		_alerts.addSystemProperty("q-msg-id", _instanceId).addSystemProperty("specific-q-name", _qJson.getJobName());
		Snippets.ThrowIfNull(objectToken, "objectToken cannot be null!");
		_token = objectToken;
		// The token's id is generated here; setCurrentStepId later accepts only a token whose id()
		// matches this one.
		_token.generateToken();
	}

	public void setCurrentStepId(String stepId, ObjectToken token) {
		Snippets.ThrowIfNullOrEmptyString(stepId, "StepId cannot be null  or epty");
		Snippets.ThrowIfNull(token, "key cannot be null or empty..");
		if (token.id() == _token.id()) {
			Snippets.ThrowIfNotUuid(stepId);
			_currentStepId = stepId;

		} else
			throw new IllegalArgumentException("Invalid ObjectToken was passed...");
	}

	public String getCurrentStepId() {
		return _currentStepId;
	}

	public synchronized void Enter() throws Exception {
		String my_name = "Enter";
		_t.info(my_name, "Attempting to obtain lock for wf-s-id=" + _qJson.getGroupId() + ",q-s-id="
				+ _qJson.getJobId() + ",q-msg-id=" + _instanceId);
		_lksGate.lock();
		_t.info(my_name, "GOT LOCK for wf-s-id=" + _qJson.getGroupId() + ",q-s-id=" + _qJson.getJobId() + ",q-msg-id="
				+ _instanceId);
		_previousLks = _lksGate.read();
		if (_previousLks.OriginalWasEmtpy()) {
			_isFirstTime = true;
			_t.info(my_name,
					"wf-s-id=" + _qJson.getGroupId() + ",q-s-id=" + _qJson.getJobId() + " is running for the FIRST TIME!");
		} else
			_t.info(my_name, "wf-s-id=" + _qJson.getGroupId() + ",q-s-id=" + _qJson.getJobId() + " previousLks="
					+ _previousLks);
		// Builds the current Lks by reparsing the previous one's string, so later edits to
		// _currentLks are made on a separate object from _previousLks.
		_currentLks = new LksDataJson(_previousLks.asString(), _appName);
	}

	public synchronized void Exit() {
		String my_name = "Exit";
		_t.info(my_name, "Releasing lock for wf-s-id=" + _qJson.getGroupId() + ",q-s-id=" + _qJson.getJobId()
				+ ",instance-id=" + _qJson.getInstanceId());
		// A KeeperException from unlock is only logged, so Exit never throws it and callers can
		// still go on to dispose.
		try {
			_lksGate.unlock();
		} catch (KeeperException e) {
			_t.warn(my_name, "ERROR in UNLOCKING....");
			_t.warn(my_name, e);
		}
	}

	public void dispose() throws InterruptedException {
		_lksGate.close();
	}

	public synchronized HashMap<String, StepOutput> GetStepOutputs() {
		return _stepOutputs;
	}

	public synchronized boolean IsQueueTransacted() {
		return _isTransacted;
	}

	public synchronized boolean IsFirstTime() {
		return _isFirstTime;
	}

	public synchronized String GetQueueInstanceId() {
		return _instanceId;
	}

	/**
	 * Returns null for a step that has put no connection, and throws IllegalStateException when
	 * the queue is not transacted.
	 */
	public synchronized Connection getConnection(String stepId) {
		if (_isTransacted) {
			return _transactions.get(stepId);
		}
		throw new IllegalStateException("Queue is not Transacted:cannot use getConnection()");
	}

	public synchronized void putConnection(String stepId, Connection connection) {
		Snippets.ThrowIfNullOrEmptyString(stepId, "stepId cannot be null or empty!!");
		Snippets.ThrowIfNull(connection, "connection cannot be null or empty!!");
		if (_isTransacted)
			_transactions.put(stepId, connection);
		else
			throw new IllegalStateException("Queue is not Transacted:cannot use addConnection()");
	}

	public synchronized LksGate GetLksGate() {
		return _lksGate;
	}

	public synchronized LksDataJson GetPreviousLks() {
		return _previousLks;
	}

	public synchronized LksDataJson GetCurrentLks() {
		return _currentLks;
	}

	public synchronized QueueJson GetQueueJson() {
		return _qJson;
	}

	/**
	 * Merges every step output's key paths into one map. When two outputs name the same path, the
	 * one iterated later wins, and HashMap gives no set order.
	 */
	public synchronized HashMap<String, Object> GetConsolidatedLks() {
		Collection<StepOutput> sos = _stepOutputs.values();
		HashMap<String, Object> consolidatedLks = new HashMap<String, Object>();
		for (StepOutput so : sos) {
			String[] lksKeyPaths = so.GetLksKeyPaths();
			for (String lksKeyPath : lksKeyPaths) {
				consolidatedLks.put(lksKeyPath, so.GetLksValue(lksKeyPath));
			}
		}
		return consolidatedLks;
	}

	/**
	 * Copies each field of the JSON's additionalInfo object as text; path returns a missing node
	 * when the field is absent, so nothing is copied then. Any failure is only logged, and
	 * construction goes on with whatever was copied.
	 */
	@SuppressWarnings("unused")
	private synchronized void initializeAdditionalInfo() {
		String my_name = "initializeAdditionalInfo";
		try {
			JsonNode queue = _qJson.asObject();
			JsonNode adInfo = queue.path("additionalInfo");
			if (!adInfo.isMissingNode()) {
				Iterator<Map.Entry<String, JsonNode>> adInfoItems = adInfo.fields();
				while (adInfoItems.hasNext()) {
					Map.Entry<String, JsonNode> cItem = adInfoItems.next();
					_additionalInfo.put(cItem.getKey(), cItem.getValue().asText());
				}
			}
			// Put after the JSON fields, so it replaces any copied entry with the same key.
			_additionalInfo.put(StringRealizer.normalizeAffixes("q-msg-id", "###"), _qJson.getInstanceId());
		} catch (Exception e) {
			_t.error(my_name, e);
		}
	}

	public synchronized HashMap<String, String> getAdditionalInfo() {
		return _additionalInfo;
	}

	public synchronized SystemAlerts getAlerts() {
		return _alerts;
	}
}
