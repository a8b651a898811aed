// Stand-in for Amazon S3: copies the object out of the local folder that stands for its bucket (setting common.s3.local.folder).
package tenx.common.channels.s3;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseAction;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.file.FileUtilities;

/**
 * The s3-download-file action: its trigger file holds {"bucket":..., "key":..., "to":folder}; the
 * object <common.s3.local.folder>/<bucket>/<key> is copied to <to>/<last part of key>.
 */
public class S3ActionDownloadFile extends BaseAction
{
	public S3ActionDownloadFile(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	@Override
	public S3ActionDownloadFile doAction() throws Exception
	{
		String my_name = "doAction";
		throwIfNotTaken();
		try
		{
			JsonNode root = new ObjectMapper().readTree(FileUtilities.readFileAsString(_actionFilePath));
			for (String field : new String[] { "bucket", "key", "to" })
				Snippets.ThrowIfNotTextualValueNode(root.path(field), "REQUIRED element " + field + " was not found or was set to a non-textual value!");
			String bucket = root.path("bucket").asText();
			String key = root.path("key").asText();
			String s3Folder = AppConfig.getString("common.s3.local.folder");
			Snippets.ThrowIfNullOrEmptyString(s3Folder, "Setting common.s3.local.folder is not set!");
			File object = new File(new File(s3Folder, bucket), key);
			if (!object.isFile())
				throw new IllegalArgumentException("s3://" + bucket + "/" + key + " does not exist!");
			File to = new File(root.path("to").asText());
			to.mkdirs();
			File target = new File(to, object.getName());
			Files.copy(object.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ackSuccess("DOWNLOADED", target.getPath());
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
