/*
 * Holds a named worker's slot capacity and its count of filled slots; only the name is validated,
 * by both the constructor and the setter.
 */
package tenx.nprep.core;

import tenx.common.utils.Snippets;

public class NWorkerState {
	public NWorkerState(String name, int maxSlots, int filledSlots) {

		setName(name);
		setMaxSlots(maxSlots);
		setFilledSlots(filledSlots);


	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		Snippets.ThrowIfNullOrEmptyString(name, "name cannot be null or empty!");
		this._name = name;
	}

	public int getMaxSlots() {
		return _maxSlots;
	}

	/**
	 * No check ties this to the filled count, so either value may be negative or exceed the other.
	 */
	public void setMaxSlots(int maxSlots) {
		this._maxSlots = maxSlots;
	}

	public int getFilledSlots() {
		return _filledSlots;
	}

	public void setFilledSlots(int filledSlots) {
		this._filledSlots = filledSlots;
	}

	private String _name;
	private int _maxSlots;
	private int _filledSlots;

}
