/*
 * Sets the status of one audit record, using three values from the step's connection info. Execute
 * parses audit-id, audit-type and audit-status, passes them to AuditUtils.updateAuditStatus, and
 * then publishes a success output. Any failure takes the error exit.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.fnseek.audit.AuditStatus;
import tenx.fnseek.audit.AuditUtils;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class ChangeAuditStatusStep extends BaseStep {

	private final static String CLASS_NAME = "ChangeAuditStatusStep";	
	private String _auditType;
	private String _auditId;
	private AuditStatus _auditStatus;
	/**
	 * Field initializers run after the super constructor, so _appName is already set here; this
	 * field hides the base class's _t, so base methods keep using their own tracer.
	 */
	private Tracer _t = new Tracer(_appName, CLASS_NAME);


	public ChangeAuditStatusStep(StepJson stepJson, BasicQueueState qState,
			String appName) throws Exception {
		super(stepJson, qState, appName);
	}
	
	@Override
	protected void initialize() throws Exception {
		String my_name = "initialize";
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		_t.debug(my_name, "initialization done !!");
	}
	
	@Override
	public void Execute() throws Exception {
		final String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try {
			bc.stepEnter(_instanceId, _stepJson);

			initialize();

			AuditUtils.updateAuditStatus(_auditType, _auditId, _auditStatus, _appName);
			 
			_t.debug(my_name, "Audit : "+_auditId+" status changed to :"+_auditStatus);
			
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);
		} catch (Exception e) {
			_t.error(my_name, e);
			// The base PrematureExitWithErrors comes first, then the base SetOutput, bypassing
			// this class's override, which would mark the step successful.
			PrematureExitWithErrors();
			super.SetOutput();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		// The success flags and lock are set before the base class writes the output.
		this._output.setIHadNoErrors().setNextStepCanProceed()
		.setWriteMyLksBeforeExit()
		.lock();
		super.SetOutput();
	}
	
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {

		@Override
		public void ParseJson() throws Exception {
			
			JsonNode ci = _stepJson
					.GetConnectionInfoAsObject();
			Snippets.ThrowIfNotObject(ci,
					"connectionInfo was not found or was not an object!");

			JsonNode AuditNode = ci.path("audit-id");
			Snippets.ThrowIfNotTextualValueNode(AuditNode,
					"'audit-id' was not found or was not textual!");
			_auditId = AuditNode.asText();
			
			JsonNode AuditTypeNode = ci.path("audit-type");
			Snippets.ThrowIfNotTextualValueNode(AuditTypeNode,
					"'audit-type' was not found or was not textual!");
			_auditType = AuditTypeNode.asText();
			
			JsonNode AuditStatusNode = ci.path("audit-status");
			Snippets.ThrowIfNotTextualValueNode(AuditStatusNode,
					"'audit-status' was not found or was not textual!");
			// The text is turned into an AuditStatus value by that enum's own lookup.
			_auditStatus = AuditStatus.getEnumFromString(AuditStatusNode.asText());
		}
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

	/**
	 * Always false for this step.
	 */
	@Override
	public boolean isTransactional() {
		return false;
	}

	@Override
	protected void setTransaction() {
		
	}
}
