/*
 * Launches an EMR cluster whose job steps are described by the step JSON, as one step of a queue.
 * Execute first calls initialize, which parses the connection info into the cluster fields and
 * then turns each action entry into a StepConfig through a private IAction class. The cluster
 * settings and the ordered step array are handed to an EmrServicePipe, whose execute call launches
 * the cluster. Exceptions from parsing or launching are caught in Execute and recorded through
 * PrematureExitWithErrors. The step reports itself as non-transactional, so its commit, abort and
 * rollback do nothing.
 */
package tenx.nprep.core.steps;

import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import tenx.common.plumblets.EmrServicePipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class EmrServiceStep extends BaseStep {

    public EmrServiceStep(StepJson stepJson, BasicQueueState qState, String appName) {
        super(stepJson, qState, appName);
    }

    public static final String CLASS_NAME = "EmrServiceStep";

    /**
     * Cluster settings filled by ConnectionInfoJsonParser. _region also forms the StepFactory
     * bucket name used by both action classes, for example "us-east-1" gives
     * "us-east-1.elasticmapreduce", so it must be set before any action is built.
     */
    private String _region;
    private String _accessKey;
    private String _secretKey;
    private String _serviceRole;
    private String _serviceFlowRole;
    private String _ec2Key;
    private String _clusterName;
    private String _logFilePath;
    private String _amiVersion;
    private String _hadoopVersion;
    private String _masterInstanceType;
    private String _workerInstanceType;
    private int _instanceCount;

    /**
     * Filled in JSON order by ActionsJsonParser. This order becomes the order of the EMR steps.
     */
    private List<IAction> _actions = new ArrayList<IAction>();

    /**
     * Built at field initialization, after the super constructor has run.
     */
    private Tracer _t = new Tracer(_appName, CLASS_NAME);

    @Override
    protected void initialize() throws Exception {
        // Connection info must be parsed before the actions, because each action constructor reads
        // _region to build its StepFactory.
        IConnectionInfoJson cijp = new ConnectionInfoJsonParser();
        cijp.ParseJson();

        IActionsJson ajp = new ActionsJsonParser();
        ajp.ParseJson();
    }

    @Override
    public void Execute() throws Exception {
        String my_name = "Execute";

        Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);

        try {

            // Runs inside the try, so a missing key or an unknown action type is reported the same
            // way as a failed launch.
            initialize();
            bc.stepEnter(_instanceId, _stepJson);

            _t.debug(my_name, "Creating EMR service pipe....");
            EmrServicePipe emrPipe = new EmrServicePipe(_appName);

            // All cluster settings are applied in one chain on the fresh cluster definition, with
            // EMR debugging switched on.
            emrPipe.newCluster().setAccessKey(_accessKey).setSecretKey(_secretKey).setClusterName(_clusterName)
                    .setAmiVersion(_amiVersion).setEc2Key(_ec2Key).setFlowRole(_serviceFlowRole)
                    .setServiceRole(_serviceRole).setRegion(_region).setHadoopVersion(_hadoopVersion)
                    .setS3UrlforLog(_logFilePath).setInstanceCount(_instanceCount)
                    .setMasterInstanceType(_masterInstanceType).setWorkerInstanceType(_workerInstanceType)
                    .enableDebugging();

            // One slot per action, kept in list order. With an install-pig action followed by a
            // run-pig action, steps[0] installs Pig and steps[1] runs the script.
            StepConfig[] steps = new StepConfig[_actions.size()];

            int i = 0;
            for (IAction a : _actions) {
                steps[i++] = a.getStepConfig();
            }

            emrPipe.setSteps(steps);

            _t.debug(my_name, "EMR Steps count : " + steps.length);
            _t.debug(my_name, "Launching  EMR cluster...");

            emrPipe.execute();

            // if an exception was thrown we never get here.

            SetOutput();

        } catch (Exception e) {
            // Logs the error, marks the output as failed, then records the premature exit. Execute
            // does not rethrow, but an exception thrown by PrematureExitWithErrors itself does
            // escape.
            _t.error(my_name, e, _instanceId);
            PrematureExitWithErrors();
            bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
        }
    }

    @Override
    protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {

        String my_name = "PrematureExitWithErrors";

        // Calls the base SetOutput directly, bypassing this class's override, so the success flags
        // are not set on this path. setTransaction is empty in this class.
        super.PrematureExitWithErrors();
        super.SetOutput();
        setTransaction();

        _t.error(my_name, "Exiting prematurely with errors...", _instanceId);
    }

    @Override
    protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {

        String my_name = "PrematureExitWithoutErrors";

        // Same sequence as the error path, starting from the base handler for an exit without
        // errors.
        super.PrematureExitWithoutErrors();
        super.SetOutput();
        setTransaction();

        _t.error(my_name, "Exiting prematurely without errors...", _instanceId);

    }

    @Override
    protected void SetOutput() throws IllegalArgumentException, ParseException {

        // Marks the output as error-free, lets the next step proceed and asks for its Lks to be
        // written before exit, then locks the output before delegating to the base SetOutput.
        _output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();

        super.SetOutput();

    }

    @Override
    public void commit() throws Exception {
    }

    @Override
    public void abort() throws Exception {
    }

    @Override
    public void rollback() {
    }

    @Override
    public boolean isTransactional() {
        // The EMR launch is not enlisted in queue transactions, which is why commit, abort,
        // rollback and setTransaction are empty.
        return false;
    }

    @Override
    protected void setTransaction() {
    }

    /**
     * Every key is required. Each textual key must be a textual node and then non-empty. Only
     * accessKey and secretKey are decrypted with the crypto properties, and both are checked after
     * decryption, so a value that decrypts to empty also fails.
     */
    private class ConnectionInfoJsonParser implements IConnectionInfoJson {

        @Override
        public void ParseJson() throws Exception {

            JsonNode ci = _stepJson.GetConnectionInfoAsObject();

            Properties cryptoProp = CryptoUtilities.getCryptoProperties();

            // Checked before any path lookup, so a missing or non-object connectionInfo fails with
            // this message.
            Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

            JsonNode aKey = ci.path("accessKey");
            Snippets.ThrowIfNotTextualValueNode(aKey, "accessKey was not found or it did not contain a textual value!");
            _accessKey = aKey.asText();
            _accessKey = CryptoUtilities.decrypt(_accessKey, cryptoProp);
            Snippets.ThrowIfNullOrEmptyString(_accessKey, "accessKey cannot be null or empty!");

            JsonNode sKey = ci.path("secretKey");
            Snippets.ThrowIfNotTextualValueNode(sKey, "secretKey was not found or it did not contain a textual value!");
            _secretKey = sKey.asText();
            _secretKey = CryptoUtilities.decrypt(_secretKey, cryptoProp);
            Snippets.ThrowIfNullOrEmptyString(_secretKey, "secretKey cannot be null or empty!");

            JsonNode rKey = ci.path("region");
            Snippets.ThrowIfNotTextualValueNode(rKey, "region was not found or it did not contain a textual value!");
            _region = rKey.asText();
            Snippets.ThrowIfNullOrEmptyString(_region, "region cannot be null or empty!");

            JsonNode srKey = ci.path("serviceRole");
            Snippets.ThrowIfNotTextualValueNode(srKey,
                    "serviceRole was not found or it did not contain a textual value!");
            _serviceRole = srKey.asText();
            Snippets.ThrowIfNullOrEmptyString(_serviceRole, "serviceRole cannot be null or empty!");

            JsonNode sfrKey = ci.path("serviceFlowRole");
            Snippets.ThrowIfNotTextualValueNode(sfrKey,
                    "serviceFlowRole was not found or it did not contain a textual value!");
            _serviceFlowRole = sfrKey.asText();
            Snippets.ThrowIfNullOrEmptyString(_serviceFlowRole, "serviceFlowRole cannot be null or empty!");

            JsonNode ec2Key = ci.path("ec2Key");
            Snippets.ThrowIfNotTextualValueNode(ec2Key, "ec2Key was not found or it did not contain a textual value!");
            _ec2Key = ec2Key.asText();
            Snippets.ThrowIfNullOrEmptyString(_ec2Key, "ec2Key cannot be null or empty!");

            JsonNode cnNode = ci.path("clusterName");
            Snippets.ThrowIfNotTextualValueNode(cnNode,
                    "clusterName was not found or it did not contain a textual value!");
            _clusterName = cnNode.asText();
            Snippets.ThrowIfNullOrEmptyString(_clusterName, "clusterName cannot be null or empty!");

            JsonNode logNode = ci.path("logFilePath");
            Snippets.ThrowIfNotTextualValueNode(logNode,
                    "logFilePath was not found or it did not contain a textual value!");
            _logFilePath = logNode.asText();
            Snippets.ThrowIfNullOrEmptyString(_logFilePath, "logFilePath cannot be null or empty!");

            JsonNode amiNode = ci.path("amiVersion");
            Snippets.ThrowIfNotTextualValueNode(amiNode,
                    "amiVersion was not found or it did not contain a textual value!");
            _amiVersion = amiNode.asText();
            Snippets.ThrowIfNullOrEmptyString(_amiVersion, "amiVersion cannot be null or empty!");

            JsonNode hvNode = ci.path("hadoopVersion");
            Snippets.ThrowIfNotTextualValueNode(hvNode,
                    "hadoopVersion was not found or it did not contain a textual value!");
            _hadoopVersion = hvNode.asText();
            Snippets.ThrowIfNullOrEmptyString(_hadoopVersion, "hadoopVersion cannot be null or empty!");

            JsonNode mitNode = ci.path("masterInstanceType");
            Snippets.ThrowIfNotTextualValueNode(mitNode,
                    "masterInstanceType was not found or it did not contain a textual value!");
            _masterInstanceType = mitNode.asText();
            Snippets.ThrowIfNullOrEmptyString(_masterInstanceType, "masterInstanceType cannot be null or empty!");

            JsonNode witNode = ci.path("workerInstanceType");
            Snippets.ThrowIfNotTextualValueNode(witNode,
                    "workerInstanceType was not found or it did not contain a textual value!");
            _workerInstanceType = witNode.asText();
            Snippets.ThrowIfNullOrEmptyString(_workerInstanceType, "workerInstanceType cannot be null or empty!");

            JsonNode icNode = ci.path("instanceCount");
            Snippets.ThrowIfNotNumericValueNode(icNode,
                    "instanceCount was not found or it did not contain a numeric value!");
            // A fractional value is truncated by asInt, so 3.7 becomes 3.
            _instanceCount = icNode.asInt();
        }
    }

    private class ActionsJsonParser implements IActionsJson {
        @Override
        public void ParseJson() throws Exception {
            // Entries are converted in JSON order. If one entry fails, the rest are not parsed,
            // and the entries converted before it stay in _actions.
            ArrayList<JsonNode> actions = (ArrayList) _stepJson.GetActionsAsObjects();
            for (JsonNode action : actions) {
                _actions.add(getAction(action));
            }
        }

        private IAction getAction(JsonNode node) {
            // The type field picks the action class. A missing or unrecognised type throws
            // IllegalArgumentException with the type in its message.
            String type = node.path("type").asText();
            IAction ret = null;
            switch (type) {
            case "install-pig":
                ret = new InstallPigAction(node);
                break;
            case "run-pig":
                ret = new RunPigAction(node);
                break;
            default:
                throw new IllegalArgumentException(type + " is not valid type !!");
            }
            return ret;
        }

    }

    private class InstallPigAction implements IAction {
        StepConfig _step;

        public InstallPigAction(JsonNode node) {
            String version = node.path("version").asText();
            StepFactory stepFactory = new StepFactory(_region + ".elasticmapreduce");
            // With TERMINATE_JOB_FLOW, a failure of this step ends the whole cluster run. The
            // version text is passed unchanged to newInstallPigStep.
            _step = new StepConfig().withName("Install Pig").withActionOnFailure("TERMINATE_JOB_FLOW")
                    .withHadoopJarStep(stepFactory.newInstallPigStep(version));
        }

        @Override
        public com.amazonaws.services.elasticmapreduce.model.StepConfig getStepConfig() {
            return _step;
        }
    }

    private class RunPigAction implements IAction {
        StepConfig _step;

        public RunPigAction(JsonNode node) {
            String script = node.path("script").asText();
            String version = node.path("version").asText();
            List<String> args = new ArrayList<String>();
            // arguments must be a JSON array, or the cast throws. Each element is converted to
            // text in order, so ["-p","X=1"] becomes the arguments -p and X=1.
            ArrayNode arr = (ArrayNode) node.path("arguments");
            for (Iterator<JsonNode> itr = arr.iterator(); itr.hasNext();) {
                JsonNode a = itr.next();
                args.add(a.asText());
            }
            String[] as = new String[args.size()];
            args.toArray(as);
            StepFactory stepFactory = new StepFactory(_region + ".elasticmapreduce");
            // Script location, Pig version and arguments are combined into one Hadoop jar step by
            // the StepFactory.
            HadoopJarStepConfig psConfig = stepFactory.newRunPigScriptStep(script, version, as);
            _step = new StepConfig().withName("Run Audit Pig Script").withActionOnFailure("TERMINATE_JOB_FLOW")
                    .withHadoopJarStep(psConfig);
        }

        @Override
        public com.amazonaws.services.elasticmapreduce.model.StepConfig getStepConfig() {
            return _step;
        }
    }

    /**
     * Each action builds its StepConfig once, in its constructor, and getStepConfig returns that
     * same object.
     */
    private static interface IAction {
        StepConfig getStepConfig();
    }
}
