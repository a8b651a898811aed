// Stand-in for Amazon EMR: checks the cluster request, builds it with the AWS SDK model classes and records it (no secrets) in the log as "not launched".
package tenx.common.plumblets;

import java.util.ArrayList;
import java.util.List;

import com.amazonaws.services.elasticmapreduce.model.JobFlowInstancesConfig;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;

import tenx.common.utils.logs.Tracer;

/**
 * One EMR cluster request: newCluster() and its setters describe the cluster, setSteps gives the
 * steps it runs, execute() checks and records the request. The cluster is not launched.
 */
public class EmrServicePipe {
	private static final String CLASS_NAME = "EmrServicePipe";
	private final Tracer _t;
	private String _accessKey;
	private String _secretKey;
	private String _clusterName;
	private String _amiVersion;
	private String _ec2Key;
	private String _flowRole;
	private String _serviceRole;
	private String _region;
	private String _hadoopVersion;
	private String _logUri;
	private int _instanceCount;
	private String _masterInstanceType;
	private String _workerInstanceType;
	private boolean _debugging = false;
	private StepConfig[] _steps;

	public EmrServicePipe(String appName) {
		_t = new Tracer(appName, CLASS_NAME);
	}

	public EmrServicePipe newCluster() {
		return this;
	}

	/**
	 * The keys are only checked for being non-empty in execute() and never reach AWS, so wrong
	 * keys pass here, while EMR refuses a request signed with them.
	 */
	public EmrServicePipe setAccessKey(String v) { _accessKey = v; return this; }
	public EmrServicePipe setSecretKey(String v) { _secretKey = v; return this; }
	public EmrServicePipe setClusterName(String v) { _clusterName = v; return this; }
	public EmrServicePipe setAmiVersion(String v) { _amiVersion = v; return this; }
	public EmrServicePipe setEc2Key(String v) { _ec2Key = v; return this; }
	public EmrServicePipe setFlowRole(String v) { _flowRole = v; return this; }
	public EmrServicePipe setServiceRole(String v) { _serviceRole = v; return this; }
	public EmrServicePipe setRegion(String v) { _region = v; return this; }
	public EmrServicePipe setHadoopVersion(String v) { _hadoopVersion = v; return this; }
	public EmrServicePipe setS3UrlforLog(String v) { _logUri = v; return this; }
	public EmrServicePipe setInstanceCount(int v) { _instanceCount = v; return this; }
	public EmrServicePipe setMasterInstanceType(String v) { _masterInstanceType = v; return this; }
	public EmrServicePipe setWorkerInstanceType(String v) { _workerInstanceType = v; return this; }

	/** Adds EMR's debugging step before the given steps. */
	public EmrServicePipe enableDebugging() {
		_debugging = true;
		return this;
	}

	public EmrServicePipe setSteps(StepConfig[] steps) {
		_steps = steps;
		return this;
	}

	/**
	 * Checks the request and records it. Returns the request that a launch would send.
	 */
	public RunJobFlowRequest execute() {
		// Only presence is checked here: an unknown instance type or a role that does not exist
		// passes, while EMR refuses such a request.
		String[][] required = { { "accessKey", _accessKey }, { "secretKey", _secretKey }, { "clusterName", _clusterName },
				{ "amiVersion", _amiVersion }, { "ec2Key", _ec2Key }, { "flowRole", _flowRole }, { "serviceRole", _serviceRole },
				{ "region", _region }, { "hadoopVersion", _hadoopVersion }, { "logUri", _logUri },
				{ "masterInstanceType", _masterInstanceType }, { "workerInstanceType", _workerInstanceType } };
		for (String[] r : required) {
			if (r[1] == null || r[1].isEmpty()) {
				throw new IllegalArgumentException("EMR cluster " + r[0] + " cannot be null or empty!");
			}
		}
		if (_instanceCount < 1) {
			throw new IllegalArgumentException("EMR cluster instance count must be at least 1, not " + _instanceCount + "!");
		}
		if (_steps == null) {
			throw new IllegalArgumentException("EMR steps cannot be null!");
		}

		List<StepConfig> steps = new ArrayList<StepConfig>();
		if (_debugging) {
			steps.add(new StepConfig().withName("Enable Debugging").withActionOnFailure("TERMINATE_JOB_FLOW")
					.withHadoopJarStep(new StepFactory(_region + ".elasticmapreduce").newEnableDebuggingStep()));
		}
		for (StepConfig s : _steps) {
			if (s == null) {
				throw new IllegalArgumentException("EMR step cannot be null!");
			}
			steps.add(s);
		}
		RunJobFlowRequest request = new RunJobFlowRequest().withName(_clusterName).withAmiVersion(_amiVersion)
				.withLogUri(_logUri).withServiceRole(_serviceRole).withJobFlowRole(_flowRole)
				.withInstances(new JobFlowInstancesConfig().withEc2KeyName(_ec2Key).withHadoopVersion(_hadoopVersion)
						.withInstanceCount(_instanceCount).withMasterInstanceType(_masterInstanceType)
						.withSlaveInstanceType(_workerInstanceType))
				.withSteps(steps);

		StringBuilder sb = new StringBuilder("EMR cluster not launched (stand-in): region=").append(_region)
				.append(" name=").append(request.getName()).append(" amiVersion=").append(request.getAmiVersion())
				.append(" logUri=").append(request.getLogUri()).append(" serviceRole=").append(request.getServiceRole())
				.append(" jobFlowRole=").append(request.getJobFlowRole()).append(" ec2Key=").append(_ec2Key)
				.append(" hadoopVersion=").append(_hadoopVersion).append(" instances=").append(_instanceCount)
				.append(" master=").append(_masterInstanceType).append(" worker=").append(_workerInstanceType)
				.append(" steps=").append(steps.size());
		int i = 1;
		for (StepConfig s : steps) {
			sb.append(" | step ").append(i++).append(": ").append(s.getName()).append(" (").append(s.getActionOnFailure())
					.append(") jar=").append(s.getHadoopJarStep().getJar()).append(" args=").append(s.getHadoopJarStep().getArgs());
		}
		_t.info("execute", sb.toString());
		return request;
	}
}
