// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels.email;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.search.FlagTerm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseAction;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.file.FileUtilities;

/**
 * The imap-download-attachment action: its trigger file holds {"host", "port", "user",
 * "password.xkcd" (encrypted), "to" (folder), optional "folder" (default INBOX) and "ssl"
 * (default false)}. The attachments of the folder's unread mails are saved into "to" under their
 * own file names, and those mails are marked as read.
 */
public class ImapDownloadAttachment extends BaseAction
{
	public ImapDownloadAttachment(ActionState state, String appName) throws Exception
	{
		super(state, appName);
	}

	@Override
	public ImapDownloadAttachment doAction() throws Exception
	{
		String my_name = "doAction";
		throwIfNotTaken();
		try
		{
			JsonNode root = new ObjectMapper().readTree(FileUtilities.readFileAsString(_actionFilePath));
			for (String field : new String[] { "host", "user", "password.xkcd", "to" })
				Snippets.ThrowIfNotTextualValueNode(root.path(field), "REQUIRED element " + field + " was not found or was set to a non-textual value!");
			Snippets.ThrowIfNotNumericValueNode(root.path("port"), "REQUIRED element port was not found or was set to a non-numeric value!");
			String protocol = root.path("ssl").asBoolean(false) ? "imaps" : "imap";
			String password = CryptoUtilities.decrypt(root.path("password.xkcd").asText(), CryptoUtilities.getCryptoProperties());
			File to = new File(root.path("to").asText());
			to.mkdirs();
			List<String> saved = new ArrayList<String>();
			Store store = Session.getInstance(new Properties()).getStore(protocol);
			store.connect(root.path("host").asText(), root.path("port").asInt(), root.path("user").asText(), password);
			try
			{
				Folder folder = store.getFolder(root.path("folder").asText("INBOX"));
				folder.open(Folder.READ_WRITE);
				try
				{
					for (Message m : folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)))
					{
						save(m, to, saved);
						m.setFlag(Flags.Flag.SEEN, true);
					}
				}
				finally
				{
					folder.close(false);
				}
			}
			finally
			{
				store.close();
			}
			_nAck.newAction()
				.setKV("sub-action", "DOWNLOADED")
				.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_actionFilePath))
				.setKV("files", String.join(",", saved))
				.setKV("status", "SUCCESS")
				.setKV("status-message", saved.size() + " attachment(s) saved in " + to.getPath())
			.markAsComplete();
		}
		catch (Exception e)
		{
			ackError(my_name, e);
			throw e;
		}
		_isActionSuccess = true;
		return this;
	}

	private static void save(Part part, File to, List<String> saved) throws Exception
	{
		if (part.isMimeType("multipart/*"))
		{
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				save(mp.getBodyPart(i), to, saved);
		}
		else if (part instanceof MimeBodyPart && part.getFileName() != null)
		{
			File file = new File(to, new File(part.getFileName()).getName());
			((MimeBodyPart) part).saveFile(file);
			saved.add(file.getPath());
		}
	}
}
