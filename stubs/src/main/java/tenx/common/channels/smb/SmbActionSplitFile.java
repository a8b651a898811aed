// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels.smb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseAction;
import tenx.common.utils.Snippets;
import tenx.common.utils.file.FileUtilities;

/**
 * The smb-split-file action: its trigger file holds {"file":..., "lines":N, "to":folder (optional,
 * default the file's folder)}; the file is split into parts of N lines, <base>.part<i>.<ext>.
 */
public class SmbActionSplitFile extends BaseAction
{
	public SmbActionSplitFile(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	@Override
	public SmbActionSplitFile doAction() throws Exception
	{
		String my_name = "doAction";
		throwIfNotTaken();
		try
		{
			JsonNode root = new ObjectMapper().readTree(FileUtilities.readFileAsString(_actionFilePath));
			Snippets.ThrowIfNotTextualValueNode(root.path("file"), "REQUIRED element file was not found or was set to a non-textual value!");
			Snippets.ThrowIfNotNumericValueNode(root.path("lines"), "REQUIRED element lines was not found or was set to a non-numeric value!");
			File file = new File(root.path("file").asText());
			int lines = root.path("lines").asInt();
			if (lines < 1)
				throw new IllegalArgumentException("lines must be at least 1!");
			File to = root.path("to").isTextual() ? new File(root.path("to").asText()) : file.getAbsoluteFile().getParentFile();
			to.mkdirs();
			String base = FileUtilities.getBaseName(file.getName());
			String ext = FileUtilities.getFileExtension(file.getName());
			ext = ext == null || ext.isEmpty() ? "" : "." + ext;
			int parts = 0;
			try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
			{
				String line = in.readLine();
				while (line != null)
				{
					parts++;
					File part = new File(to, base + ".part" + parts + ext);
					try (BufferedWriter out = Files.newBufferedWriter(part.toPath(), StandardCharsets.UTF_8))
					{
						for (int n = 0; n < lines && line != null; n++, line = in.readLine())
						{
							out.write(line);
							out.newLine();
						}
					}
				}
			}
			ackSuccess("SPLIT", parts + " part(s) in " + to.getPath());
		}
		catch (Exception e)
		{
			ackError(my_name, e);
			throw e;
		}
		_isActionSuccess = true;
		return this;
	}
}
