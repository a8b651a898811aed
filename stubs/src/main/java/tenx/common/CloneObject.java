// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

/**
 * Deep copies through serialization.
 */
public final class CloneObject {
	private CloneObject() {
	}

	public static Object deepCopy(Object o) {
		return SerializationUtils.clone((Serializable) o);
	}
}
