// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels.smb;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseAction;
import tenx.common.channels.IAction;
import tenx.common.channels.IChannel;
import tenx.common.channels.NAck;
import tenx.common.json.JobJson;
import tenx.common.utils.logs.Tracer;

/**
 * The smb channel: a watched folder (a local or mounted share). Each file in it is a trigger file
 * whose name begins with its action's name and a dot (smb-schedule.daily.json); files are taken in
 * name order, dot files and folders are left alone.
 */
public class SmbChannel implements IChannel
{
	private final JobJson _job;
	private final HashMap<String, Class<? extends IAction>> _actions;
	private final String _appName;
	private final String _folder;
	private final Tracer _t;

	public SmbChannel(JobJson job, HashMap<String, Class<? extends IAction>> actions, String appName)
	{
		_job = job;
		_actions = actions;
		_appName = appName;
		_folder = job.asObject().path("folder").asText();
		_t = new Tracer(appName, "SmbChannel");
	}

	@Override
	public int process() throws Exception
	{
		File folder = new File(_folder);
		if (!folder.isDirectory())
			throw new IllegalArgumentException(_folder + " is not a folder!");
		File[] files = folder.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
		Arrays.sort(files);
		for (File f : files)
			take(f);
		return files.length;
	}

	private void take(File trigger) throws Exception
	{
		String my_name = "take";
		String name = trigger.getName();
		String actionName = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
		ActionState state = new ActionState()
			.setState(ActionState.ACTION_FILE_PATH, trigger.getPath())
			.setState(ActionState.ACTION_NAME, actionName)
			.setState(ActionState.CHANNEL_FOLDER, _folder)
			.setState(ActionState.RING_ID, _job.getGroupId())
			.setState(ActionState.RING_BACKLOG_WRITER, _job.getJobId());
		Class<? extends IAction> cls = _actions.get(actionName);
		if (cls == null)
		{
			NAck ack = new NAck(_folder, actionName, trigger.getPath());
			String taken = BaseAction.takeTriggerFile(trigger.getPath());
			ack.setTakenFile(taken);
			ack.newAction()
				.setKV("sub-action", "take")
				.setKV("status", "ERROR")
				.setKV("status-message", actionName + " is not a known action!")
			.markAsComplete();
			_t.warn(my_name, name + ": " + actionName + " is not a known action!");
			return;
		}
		try
		{
			IAction action = cls.getConstructor(ActionState.class, String.class).newInstance(state, _appName);
			action.preAction();
			action.doAction();
			action.postAction();
		}
		catch (InvocationTargetException e)
		{
			_t.error(my_name, name + ": " + e.getCause());
		}
		catch (Exception e)
		{
			_t.error(my_name, name + ": " + e);
		}
	}
}
