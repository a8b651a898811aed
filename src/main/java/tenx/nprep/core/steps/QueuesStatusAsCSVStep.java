/*
 * Builds a CSV listing each looked-up queue's last finish time. initialize accepts only actions of
 * type "lkslookup" and keeps each action's JSON text. It also starts the status rows with a header
 * and picks a random CSV path under /tenx/working. Execute evaluates one LksLeafNode per lookup
 * against the queue state's gate and adds one "name,timestamp" row for each. It then writes all
 * rows as UTF-8 to the file and publishes the path under the output key CSVFiles.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NotImplementedException;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.cdt.CdtString;
import tenx.nprep.core.conditions.LksLeafNode;
import tenx.nprep.core.conditions.Result;
import tenx.nprep.core.json.ConditionsJson;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class QueuesStatusAsCSVStep extends BaseStep {

	private final static String CLASS_NAME = "QueuesStatusAsCSVStep";
	/**
	 * Written in place of the timestamp when a lookup throws for any reason.
	 */
	private final static String DEFAULT_STATUS = "Never Run OR Could not obtain status!";
	private List<String> _lksLookupJsons;
	/**
	 * The header row is added first, so it is the first line of the CSV.
	 */
	ArrayList<String> _status;

	private String _csvQualifiedName;

	public QueuesStatusAsCSVStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_lksLookupJsons = new ArrayList<String>();
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}

	@Override
	protected void initialize() throws Exception {
		ActionsJsonParser ajp = new ActionsJsonParser();
		ajp.ParseJson();

		_status = new ArrayList<String>();
		_status.add("Queue Name,Last Finish Timestamp");

		// Execute calls initialize on each run, so each run resets the rows and writes to a new
		// file.
		_csvQualifiedName = "/tenx/working/" + UUID.randomUUID().toString() + ".csv";
	}

	@Override
	public void Execute() throws Exception {

		String my_name = "Execute";

		// Not inside a try, so a parse error propagates out of Execute before stepEnter is
		// recorded.
		initialize();

		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		bc.stepEnter(_instanceId, _stepJson);

		for (String lookupJson : _lksLookupJsons) {

			ConditionsJson cJson = new ConditionsJson(lookupJson, _appName);
			LksLeafNode lln = new LksLeafNode(cJson, _qState.GetLksGate(), _appName);

			// Reset for each lookup. If Evaluate throws, the name stays null and becomes
			// "unknown-queue"; if the cast or GetValue throws, the real queue name is kept.
			String qName = null;
			String lastFinishDateTime = null;
			try {
				lln.Evaluate();
				qName = lln.GetQueueName();
				Result evalResult = lln.GetResult();
				// A result that is not a CdtString throws ClassCastException here, which the catch
				// below turns into the default status.
				CdtString cdtDate = (CdtString) evalResult.tryGetResult();
				lastFinishDateTime = cdtDate.GetValue();
			} catch (Exception e) {
				_t.warn(my_name, e);
				if (qName == null) {
					qName = "unknown-queue";
				}
				lastFinishDateTime = DEFAULT_STATUS;
			}

			// Fields are joined with a bare comma and are not quoted.
			_status.add(qName + "," + lastFinishDateTime);
			_t.info(my_name, "Added new item to status: qName=" + qName + ",lastFinishDateTime=" + lastFinishDateTime);

		}

		StringBuilder csvBuilder = new StringBuilder();
		for (String row : _status) {
			// Every row, the last one included, ends with a newline.
			csvBuilder.append(row + "\n");
		}

		InputStream istream = new ByteArrayInputStream(csvBuilder.toString().getBytes("UTF-8"));
		WriteToCSVFile(istream);
		istream.close();

		// Update our output with the file name
		SetOutput();

		bc.stepExit(_instanceId, _stepJson);
	}

	private void WriteToCSVFile(InputStream istream) throws IOException {

		String my_name = "WriteToCSVFile";

		Snippets.ThrowIfNull(istream, "'istream' cannot be null!");

		File csvFile = new File(_csvQualifiedName);
		// Creates the file, or truncates an existing one at the same path.
		OutputStream ostream = new FileOutputStream(csvFile);
		IOUtils.copy(istream, ostream);

		_t.info(my_name, "Wrote CSV status file: " + _csvQualifiedName);

		ostream.close();
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		String[] files = { _csvQualifiedName };
		// The file path is published as a one-element array.
		_output.setOutput("CSVFiles", files).setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();

		super.SetOutput();
	}

	// ================================= PRIVATE
	// CLASS ==============================================
	private class ActionsJsonParser implements BaseStep.IActionsJson {

		@Override
		public void ParseJson() {
			ArrayList<JsonNode> actions = (ArrayList<JsonNode>) _stepJson.GetActionsAsObjects();
			for (JsonNode action : actions) {
				JsonNode type = action.path("type");
				Snippets.ThrowIfNotTextualValueNode(type, "Actions have to have a textual 'type' specified!");

				switch (type.asText()) {
				case "lkslookup":
					// The whole action is kept as JSON text and parsed later by ConditionsJson in
					// Execute.
					_lksLookupJsons.add(action.toString());
					break;
				default:
					// One unknown type aborts the whole parse, so no row is produced.
					throw new IllegalArgumentException("Unknown action type encountered: " + type.asText() + "!!");
				}
			}
		}
	}

	// ================================= TRANSACTIONAL?
	// =====================================
	@Override
	protected void setTransaction() {

	}

	@Override
	public void commit() {

	}

	@Override
	public void abort() {

	}

	@Override
	public void rollback() {
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional() {
		// Not transactional, so commit and abort do nothing.
		return false;
	}

}
