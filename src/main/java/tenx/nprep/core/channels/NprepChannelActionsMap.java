/*
 * Holds one static lookup table from action name to the IAction class that handles it.
 * NChannelExecutor passes the table to ChannelFactory. The table is filled once, in the static
 * initializer, when the class loads, so every reader sees all eight entries. Three names map to
 * this package's subclasses: ScheduleAction, PauseAction and ResumeAction. The rest map to the
 * shared SMB, S3 and IMAP action classes.
 */
package tenx.nprep.core.channels;

import java.util.HashMap;

import tenx.common.channels.IAction;
import tenx.common.channels.email.ImapDownloadAttachment;
import tenx.common.channels.s3.S3ActionDownloadFile;
import tenx.common.channels.smb.SmbActionAddChannelJob;
import tenx.common.channels.smb.SmbActionAddJob;
import tenx.common.channels.smb.SmbActionSplitFile;

public class NprepChannelActionsMap
{
	//===========================================================================================
	/// Constants
	//===========================================================================================



	//===========================================================================================
	/// Statics
	//===========================================================================================
	// To be used by NChannelExecutor
	public static final HashMap<String, Class<? extends IAction> > NPREP_CHANNEL_ACTION_MAP;


	//===========================================================================================
	/// Members
	//===========================================================================================



	//===========================================================================================
	/// Constructors
	//===========================================================================================



	//===========================================================================================
	/// Methods
	//===========================================================================================
	static
	{
		// The map is created inside the static block, before the puts, so the final field is
		// assigned exactly once. Keys are matched as exact strings, and putting a key twice would
		// keep only the later class.
		NPREP_CHANNEL_ACTION_MAP =  new HashMap<String, Class<? extends IAction> >();

		// Actions for the trigger files, keyed by action name
		NPREP_CHANNEL_ACTION_MAP.put("smb-schedule", ScheduleAction.class );
		// Pause and resume both read a trigger file that holds either a workflow JSON or one queue
		// JSON. They then act on the matching scheduled jobs.
		NPREP_CHANNEL_ACTION_MAP.put("smb-pause", PauseAction.class );
		NPREP_CHANNEL_ACTION_MAP.put("smb-resume", ResumeAction.class );
		// The entries from here on reuse library actions as they are, with no application-specific
		// subclass.
		NPREP_CHANNEL_ACTION_MAP.put("smb-add-job", SmbActionAddJob.class );
		NPREP_CHANNEL_ACTION_MAP.put("smb-add-channel-job", SmbActionAddChannelJob.class );
		NPREP_CHANNEL_ACTION_MAP.put("s3-download-file", S3ActionDownloadFile.class );
		NPREP_CHANNEL_ACTION_MAP.put("smb-split-file", SmbActionSplitFile.class );
		NPREP_CHANNEL_ACTION_MAP.put("imap-download-attachment", ImapDownloadAttachment.class );
	}
}
