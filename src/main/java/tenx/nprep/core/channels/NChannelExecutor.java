/*
 * Routes channel work for this application through a channel executor subclass. The constructor
 * hands the executor JSON and the app name unchanged to the base class. The only override,
 * getChannel, replaces how the input channel is obtained. It passes the inherited _job and
 * _appName together with this package's action-name table to ChannelFactory, so trigger actions
 * are looked up in that table.
 */
package tenx.nprep.core.channels;

import tenx.common.channels.ChannelFactory;
import tenx.common.channels.ChennelExecutor;
import tenx.common.channels.IChannel;

public class NChannelExecutor extends ChennelExecutor
{




	//===========================================================================================
	/// Constants
	//===========================================================================================



	//===========================================================================================
	/// Statics
	//===========================================================================================


	//===========================================================================================
	/// Members
	//===========================================================================================


	//===========================================================================================
	/// Constructors
	//===========================================================================================
	public NChannelExecutor (String channelExecutorJson, String appName) throws Exception
	{
		super(channelExecutorJson, appName);
	}



	//===========================================================================================
	/// Methods
	//===========================================================================================
	@Override
	public IChannel getChannel () throws Exception
	{
		// The NPREP_CHANNEL_ACTION_MAP argument decides which IAction class handles each action
		// name. Any action added to that map becomes reachable through this channel without
		// changes here.
		return ChannelFactory.getInputChannel(_job, NprepChannelActionsMap.NPREP_CHANNEL_ACTION_MAP, _appName);
	}
}
