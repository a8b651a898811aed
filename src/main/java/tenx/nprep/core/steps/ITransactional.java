package tenx.nprep.core.steps;

/**
 * GoogleSheetFetchStep and IfStep return false from isTransactional, leave commit and abort empty,
 * and throw NotImplementedException from rollback.
 */
public interface ITransactional {
	
	/*
	 * The step performs a logical action and commits changes to backing data store.
	 * I.e., changes are persisted to durable storage and are available across app
	 * threads.
	 */
	void commit() throws Exception;

	/*
	 * The step performs a logical action, but hasn't yet committed yet it; rather,
	 * changes are kept 'pending', and are not available across inter-process
	 * boundaries (e.g., mysql, sql server transactions are a good example). The
	 * method must be exception-safe.
	 */
	void abort() throws Exception;

	/*
	 * Assume the step was already aborted by clients (the abort was finished).
	 * Undo any backend changes that may have been take in the perfomrance of the
	 * step. Need to be a bit be careful with this one, i.e., can't handle commit
	 * errors. An example would be if a prior Fetch had been started, but the
	 * prefetch-copy stages were not performed (existing lock undo).
	 */
	void rollback();

	/*
	 * Whether a step is transactional or not!
	 */
	boolean isTransactional();
}
