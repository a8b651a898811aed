// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common;

import java.security.SecureRandom;

/**
 * A random id shared between an object and its owner, so that only the owner may call certain
 * members.
 */
public class ObjectToken {
	private static final SecureRandom RANDOM = new SecureRandom();
	private long _id;

	public void generateToken() {
		_id = RANDOM.nextLong();
	}

	public long id() {
		return _id;
	}
}
