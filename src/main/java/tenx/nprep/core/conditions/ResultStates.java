package tenx.nprep.core.conditions;

/**
 * Node state, kept apart from Result's void flag. A READY node may hold a void result.
 */
public enum ResultStates{
	VOID, //when the Result object is null or new
	READY, //when the result is valid and ready to use
	DISCARD // when the instructions are to discard the queue for current cycles of evaluation
}
