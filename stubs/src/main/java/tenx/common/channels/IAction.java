// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.channels;

/**
 * One action a trigger file names: preAction() takes the trigger file, doAction() does the work
 * and writes its ack, postAction() ends it.
 */
public interface IAction
{
	IAction preAction() throws Exception;

	IAction doAction() throws Exception;

	IAction postAction() throws Exception;
}
