/*
 * Sends one email with attachments as a pipeline step, configured by the step's connectionInfo
 * JSON. Execute first calls initialize, which reads the SMTP host, port, sender and password from
 * AppConfig. It then runs the inner parser, which fills the recipient, subject, message, priority
 * and attachment fields from the JSON and from earlier steps' outputs in the queue state. Execute
 * builds an EmailUtilities message from those fields, sends it in up to three attempts and marks
 * the step's output. Any exception, including a parse failure, is logged and turned into a
 * premature exit rather than rethrown.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Paths;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.email.EmailUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class SendMailWithAttachmentStep extends BaseStep {
    private static final String CLASS_NAME = "SendMailWithAttachmentStep";
    /**
     * Counts total attempts, not retries: a send is tried at most three times, and the third
     * MessagingException is rethrown.
     */
    private static final int MAX_NUMBER_OF_TRIES_FOR_SENDING_MAIL = 3;
    /**
     * Base delay; the wait before attempt n+1 is n times this many seconds.
     */
    private static final int DELAY_BEFORE_RETRY_IN_SECONDS = 5;

    private String _host = null;
    private int _port = 0;
    private String _from = null;
    private String _password = null;
    private String [] _to = null;
    private String [] _cc = null;    
    private String _subject = null;
    private String _message = null;
    /**
     * Overwritten by the required 'priority' JSON value during parsing; in Execute only "High" and
     * "Low" select a specific priority.
     */
    private String _priority = "3";
    /**
     * Built from _attachmentSet at the end of parsing and handed to EmailUtilities; it stays null
     * until initialize has run.
     */
    private String[] _attachments;
    /**
     * Keyed by absolute path, so "report.csv" and the same file given by its absolute path
     * collapse to one entry; as a HashSet it does not keep the order in which attachments were
     * listed.
     */
    private Set<String> _attachmentSet = new HashSet<>();
    boolean _enableTLS = true;

    public SendMailWithAttachmentStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
        super(stepJson, qState, appName);

        // The tracer is tagged with the same name StepFactory uses to select this step.
        _t = new Tracer(_appName, "SendAnEmailWithAttachment", _taskId);
    }

    @Override
    protected void initialize() throws Exception{
        _host = AppConfig.getString("common.utils.mail.host");
        _port = AppConfig.getInt("common.utils.mail.port");
        _from = AppConfig.getString("common.utils.mail.from");
        _password = AppConfig.getString("common.utils.mail.password.xkcd");

        // Parsing fills the per-message fields and throws on any missing or mistyped required key,
        // which Execute then reports as a premature exit.
        IConnectionInfoJson cijp = new ConnectionInfoJsonParser();
        cijp.ParseJson();
    }

    @Override
    public void Execute() throws Exception {
        String my_name = "Execute";

        Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
        try {
            // Runs inside the try so that configuration and JSON errors end the step through the
            // same path as send failures; because it runs before stepEnter, a failed parse records
            // no step-enter breadcrumb.
            initialize();
            bc.stepEnter(_instanceId, _stepJson);

            EmailUtilities email = new EmailUtilities(_host, _port, _from, _password);
            // Relies on initialize having filled _to, _cc, _subject, _message and _attachments.
            email.setTo(_to).setCc(_cc).setSubject(_subject).setMessage(_message).addAttachments(_attachments);

            // Exact, case-sensitive match: any other value, such as "high" or "Normal", falls to
            // medium.
            if (_priority.equals("High"))
                email.setPriorityHigh();
            else if (_priority.equals("Low"))
                email.setPriorityLow();
            else
                email.setPriorityMedium();

            if (_enableTLS)
                email.enableTLS();
            else
                email.disableTLS();
                
            // retry with a growing delay between attempts
            int noOfTries = 0;
            boolean sent = false;
            // Only MessagingException is retried; any other exception leaves the loop at once for
            // the outer handler. Trace: attempt 1 fails and sleeps 5000 ms, attempt 2 fails and
            // sleeps 10000 ms, attempt 3 fails and is rethrown, after 15 seconds of waiting in
            // total.
            while (!sent) {
                noOfTries += 1;
                try {
                	email.Send();
                    sent = true;
                } catch (MessagingException e) {
                    if (noOfTries >= MAX_NUMBER_OF_TRIES_FOR_SENDING_MAIL) {
                    	throw e;
                    } else {                                            	
                    	_t.warn(my_name, e);
                        Thread.sleep(noOfTries * DELAY_BEFORE_RETRY_IN_SECONDS * 1000);
                    }
                }
            }
            _t.info(my_name, "Email sent!");

            // Output is set only after a successful send and before the exit breadcrumb.
            SetOutput();
            bc.stepExit(_instanceId, _stepJson);
        } catch (Exception e) {
            _t.error(my_name, e, _instanceId);
            PrematureExitWithErrors();
            bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
        }
    }

    @Override
    protected void SetOutput() throws IllegalArgumentException, ParseException
    {
        // All flags are set before lock so that each of them lands in the output.
        _output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock(); // no changes allowed from this point
        super.SetOutput();
    }

    /**
     * Empty because the step does no transactional work, in line with isTransactional returning
     * false.
     */
    @Override
    protected void setTransaction() {
    }

    /**
     * Adds each path listed under the file-type key in an earlier step's output. stepId must be a
     * UUID that already has an output in the queue state, otherwise this throws.
     */
    private  void attachFromStep(String stepId, String fileType) throws Exception{
        String my_name = "attachFromStep";
        Snippets.ThrowIfNotUuid(stepId);
        Snippets.ThrowIfNullOrEmptyString(fileType, "fileType cannot be null or empty!");

        StepOutput stepOutput = _qState.GetStepOutputs().get(stepId);
        Snippets.ThrowIfNull(stepOutput, "Step Id " + stepId + " was not found in the queue state!");

        // will throw a ClassCastException if casted to a different value
        String[] attachmentsFromLastStep = (String[])stepOutput.GetOutput(fileType);
        // Each path is resolved against the working directory before deduplication; a repeated
        // path is logged as a warning and not added again.
        for (String path : attachmentsFromLastStep) {
            String absPath = Paths.get(path).toAbsolutePath().toString();

            if (!_attachmentSet.add(absPath))
                _t.warn(my_name, "DUPLICATE attachment found!! - " + absPath);
        }
    }

    /**
     * Adds one explicit file path once Snippets has validated it, deduplicated the same way as
     * attachFromStep.
     */
    private void attachPath(String path) throws Exception{
        String my_name = "attachFromPath";
        Snippets.ThrowIfNotValidFilePath(path);

        String absPath = Paths.get(path).toAbsolutePath().toString();
        
        if (!_attachmentSet.add(absPath))
        	_t.warn(my_name, "DUPLICATE attachment found!! - " + absPath);            
    }

    /**
     * An inner class, so it can write the outer step's fields directly; it is invoked from
     * initialize.
     */
    private class ConnectionInfoJsonParser implements IConnectionInfoJson {

        @Override
        public void ParseJson() throws Exception {
            JsonNode ci = _stepJson.GetConnectionInfoAsObject();
            Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");

            JsonNode to = ci.path("to");
            Snippets.ThrowIfNotTextualValueNode(to, "'to' was not found or was not textual!");
            _to = _realizeString
            .newString()
            .putState("queueState", _qState)
            .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
            .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
            .putAdditionalInfo(_qState.getAdditionalInfo())
            .setUnrealizedString(to.asText())
            .realize()
            .getRealizedString().split(",");
            
            JsonNode cc = ci.path("cc");
            Snippets.ThrowIfNotTextualValueNode(cc, "'cc' was not found or was not textual!");
            // Unlike 'to', 'cc' is split literally without expression realization, yet it is still
            // required and must be text.
            _cc = cc.asText().split(",");
            
            JsonNode subject = ci.path("subject");
            Snippets.ThrowIfNotTextualValueNode(subject, "'subject' was not found or was not textual!");
            _subject = _realizeString
            .newString()
            .putState("queueState", _qState)
            .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
            .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
            .putAdditionalInfo(_qState.getAdditionalInfo())
            .setUnrealizedString(subject.asText())
            .realize()
            .getRealizedString();

            JsonNode mf = ci.path("messageFrom");

            // With no 'messageFrom' key, the 'message' text is realized as an expression;
            // otherwise the named step's "Text" output is used as it stands.
            if (mf.isMissingNode()) {
                JsonNode message = ci.path("message");
                Snippets.ThrowIfNotTextualValueNode(message, "'message' was not found or was not textual!");
                _message = _realizeString
                .newString()
                .putState("queueState", _qState)
                .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
                .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
                .putAdditionalInfo(_qState.getAdditionalInfo())
                .setUnrealizedString(message.asText())
                .realize()
                .getRealizedString();
                Snippets.ThrowIfNull(_message, "'message' was not found!");
            } else {
                String msgFrom = mf.asText();
                // The cast expects that step's "Text" output to be a String.
                _message = (String)_qState.GetStepOutputs().get(msgFrom).GetOutput("Text");
                Snippets.ThrowIfNull(_message, "'message' was not found from step " + msgFrom);
            }

            JsonNode priority = ci.path("priority");
            Snippets.ThrowIfNotTextualValueNode(priority, "'priority' was not found or was not textual!");
            _priority = priority.asText();

            // A single step's files can be attached through the top-level
            // 'attachFilesFrom'/'attachFilesType' pair, apart from the 'attachments' array; both
            // feed the same set. A missing or non-text 'attachFilesFrom' is skipped without error.
            JsonNode aff = ci.path("attachFilesFrom");

            // attach files of the given type from the output of the given step
            if (aff.isTextual()) {
                String stepId = aff.asText();
                JsonNode afType = ci.path("attachFilesType");
                Snippets.ThrowIfNotTextualValueNode(afType, "'attachFilesType' was not found or was not textual!");
                String fileType = afType.asText();

                attachFromStep(stepId, fileType);
            }

            JsonNode attachments = ci.path("attachments");

            // Each element needs a 'type': "stepOutput" reads 'stepId' and 'filesType', and
            // "fullPath" reads 'path'; any other type aborts parsing. A missing or non-array
            // 'attachments' is ignored.
            if (attachments.isArray()) {
                for (Iterator<JsonNode> elements=attachments.elements(); elements.hasNext();) {
                    JsonNode attachment = elements.next();

                    JsonNode type = attachment.path("type");
                    Snippets.ThrowIfNotTextualValueNode(type, "type was not found or was not textual node!");

                    switch (type.asText()) {
                        case "stepOutput":
                            JsonNode sid = attachment.path("stepId");
                            Snippets.ThrowIfNotTextualValueNode(sid, "'stepId' was not found or was not textual!");
                            String stepId = sid.asText();

                            JsonNode ft = attachment.path("filesType");
                            Snippets.ThrowIfNotTextualValueNode(ft, "'filesType' was not found or was not textual!");
                            String fileType = ft.asText();

                            attachFromStep(stepId, fileType);
                            break;

                        case "fullPath":
                            JsonNode fp = attachment.path("path");
                            Snippets.ThrowIfNotTextualValueNode(fp, "mail attachment:file path can't be null or empty");

                            attachPath(fp.asText());
                            break;

                        default:
                            throw new IllegalStateException(type + " is an unrecognized action type !");
                    }
                }
            }

            // Runs after both sources, so _attachments holds their union; an empty set gives an
            // empty array.
            _attachments = _attachmentSet.toArray(new String[_attachmentSet.size()]);
        }

    }

	@Override
	public void commit() throws Exception {
		// do nothing
	}

	@Override
	public void abort() throws Exception {
		// do nothing
		
	}

	/**
	 * The step is not transactional, so commit and abort do nothing and rollback always throws
	 * NotImplementedException.
	 */
	@Override
	public void rollback() {
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional() {
		return false;
	}
}
