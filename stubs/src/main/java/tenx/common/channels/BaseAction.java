// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.joda.time.DateTime;

import tenx.common.utils.logs.Tracer;

/**
 * What every action shares: its state, its trigger file and its ack. preAction() takes the trigger
 * file: it moves it to <watched folder>/done/<name>.<time>, so that no later run takes it again.
 */
public abstract class BaseAction implements IAction
{
	public static final String DONE_FOLDER = "done";

	protected final ActionState _state;
	protected final String _appName;
	protected final Tracer _t;
	protected String _actionFilePath;
	protected boolean _isPreActionSuccess = false;
	protected boolean _isActionSuccess = false;
	protected NAck _nAck;

	public BaseAction(ActionState state, String appName) throws Exception
	{
		if (state == null || appName == null || appName.isEmpty())
			throw new IllegalArgumentException("state and appName are required!");
		_state = state;
		_appName = appName;
		_t = new Tracer(appName, getClass().getSimpleName());
		_actionFilePath = (String) state.getState(ActionState.ACTION_FILE_PATH);
		_nAck = new NAck((String) state.getState(ActionState.CHANNEL_FOLDER), (String) state.getState(ActionState.ACTION_NAME), _actionFilePath);
	}

	/** Moves a trigger file to the done folder beside it, under a name with the time; returns the new path. */
	public static String takeTriggerFile(String path) throws IOException
	{
		File f = new File(path);
		File done = new File(f.getAbsoluteFile().getParentFile(), DONE_FOLDER);
		done.mkdirs();
		File taken = new File(done, f.getName() + "." + DateTime.now().toString("yyyyMMdd-HHmmss-SSS"));
		Files.move(f.toPath(), taken.toPath());
		return taken.getPath();
	}

	@Override
	public BaseAction preAction() throws Exception
	{
		_actionFilePath = takeTriggerFile(_actionFilePath);
		_nAck.setTakenFile(_actionFilePath);
		_isPreActionSuccess = true;
		return this;
	}

	@Override
	public abstract BaseAction doAction() throws Exception;

	@Override
	public BaseAction postAction() throws Exception
	{
		_t.info("postAction", _actionFilePath + (_isActionSuccess ? " done" : " failed"));
		return this;
	}

	/** Writes the SUCCESS ack of this action. */
	protected void ackSuccess(String subAction, String message) throws IOException
	{
		_nAck.newAction()
			.setKV("sub-action", subAction)
			.setKV("renamed-trigger-file-name", new File(_actionFilePath).getName())
			.setKV("status", "SUCCESS")
			.setKV("status-message", message)
		.markAsComplete();
	}

	/** Writes the ERROR ack of this action. */
	protected void ackError(String subAction, Exception e) throws IOException
	{
		_nAck.newAction()
			.setKV("sub-action", subAction)
			.setKV("status", "ERROR")
			.setKV("status-message", e.getMessage())
		.markAsComplete();
	}

	/** Checks preAction() ran, as the doAction() of every action asks. */
	protected void throwIfNotTaken()
	{
		if (!_isPreActionSuccess)
			throw new IllegalStateException("Please call preAction() successfully before calling this doAction()!");
	}
}
