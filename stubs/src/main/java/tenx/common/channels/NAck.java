// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The acks of one trigger file: each markAsComplete() appends one JSON line to
 * <watched folder>/acks/<taken trigger file name>.ack, where the user reads it.
 */
public class NAck
{
	public static final String ACKS_FOLDER = "acks";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final String _folder;
	private final String _actionName;
	private final String _triggerFileName;
	private String _takenFilePath;

	public NAck(String channelFolder, String actionName, String triggerFilePath)
	{
		_folder = channelFolder;
		_actionName = actionName;
		_triggerFileName = new File(triggerFilePath).getName();
		_takenFilePath = triggerFilePath;
	}

	/** The trigger file's path once the channel has taken it. */
	public void setTakenFile(String path)
	{
		_takenFilePath = path;
	}

	public String getAckFilePath()
	{
		return new File(new File(_folder, ACKS_FOLDER), new File(_takenFilePath).getName() + ".ack").getPath();
	}

	public Action newAction()
	{
		return new Action();
	}

	/** One ack record. */
	public class Action
	{
		private final Map<String, String> _kv = new LinkedHashMap<String, String>();

		Action()
		{
			_kv.put("time", DateTime.now().toString());
			_kv.put("action", _actionName);
			_kv.put("trigger-file-name", _triggerFileName);
		}

		public Action setKV(String key, String value)
		{
			_kv.put(key, value);
			return this;
		}

		public void markAsComplete() throws IOException
		{
			File ack = new File(getAckFilePath());
			ack.getParentFile().mkdirs();
			Files.write(ack.toPath(), (MAPPER.writeValueAsString(_kv) + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}
}
