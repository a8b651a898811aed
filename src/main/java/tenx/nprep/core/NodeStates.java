/*
 * Seven named node states, with no fields or methods of their own.
 */
package tenx.nprep.core;

public enum  NodeStates {
	INITIALIZED, CREATED, BOUND, UNBOUND, DELETED, LOCKED, UNLOCKED;
}
