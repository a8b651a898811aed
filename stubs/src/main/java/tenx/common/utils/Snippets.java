// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.apache.commons.lang.NullArgumentException;
import org.joda.time.DateTime;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.utils.logs.Tracer;

/**
 * Argument and state checks. Every check throws an unchecked exception: IllegalArgumentException
 * (or its subclass NullArgumentException) for a bad argument, IllegalStateException for a bad state.
 */
public final class Snippets {
	private Snippets() {
	}

	public static boolean IsNull(Object o) {
		return o == null;
	}

	public static boolean IsStringNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isUUID(String s) {
		try {
			return s != null && UUID.fromString(s).toString().equalsIgnoreCase(s);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * True when both dates are in the same time zone; otherwise the message is logged and false
	 * returned.
	 */
	public static boolean IsSameTimezone(DateTime d1, DateTime d2, Tracer t, String message) {
		if (d1.getZone().getOffset(d1) == d2.getZone().getOffset(d1) && d1.getZone().equals(d2.getZone()))
			return true;
		if (t != null)
			t.warn("IsSameTimezone", message + " (" + d1.getZone() + " vs " + d2.getZone() + ")");
		return false;
	}

	public static void ThrowIfNull(Object o, String message) {
		if (o == null)
			throw new NullArgumentException(message);
	}

	public static void ThrowIfNullOrEmptyString(String s, String message) {
		if (s == null || s.isEmpty())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNullOrEmptyCollection(Collection<?> c, String message) {
		if (c == null || c.isEmpty())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfLessThan(int min, int value) {
		if (value < min)
			throw new IllegalArgumentException(value + " is less than the minimum " + min + "!");
	}

	public static void ThrowIfLocked(boolean isLocked) {
		if (isLocked)
			throw new IllegalStateException("The object is locked and cannot be changed!");
	}

	public static void ThrowIfNotInitialized(boolean isInitialized) {
		if (!isInitialized)
			throw new IllegalStateException("The object has not been initialized!");
	}

	public static void ThrowIfNotSupported(boolean isSupported, String message) {
		if (!isSupported)
			throw new UnsupportedOperationException(message);
	}

	public static void ThrowIfNotAcceptedType(String[] acceptedTypes, String type) {
		if (acceptedTypes != null && type != null)
			for (String t : acceptedTypes)
				if (t.equals(type))
					return;
		throw new IllegalArgumentException("'" + type + "' is not an accepted type!");
	}

	public static void ThrowIfNotTheSameType(String type1, String type2) {
		if (type1 == null ? type2 != null : !type1.equals(type2))
			throw new IllegalArgumentException("Types '" + type1 + "' and '" + type2 + "' are not the same!");
	}

	public static void ThrowIfNotARegexMatch(String regex, String value) {
		if (value == null || !value.matches(regex))
			throw new IllegalArgumentException("'" + value + "' does not match '" + regex + "'!");
	}

	public static void ThrowIfNotUuid(String s) {
		if (!isUUID(s))
			throw new IllegalArgumentException("'" + s + "' is not a valid UUID!");
	}

	public static void ThrowIfNotValidFilePath(String path) {
		if (path == null || !new File(path).isFile())
			throw new IllegalArgumentException("'" + path + "' is not a valid file path!");
	}

	public static void ThrowIfNotValidDirectoryPath(String path) {
		if (path == null || !new File(path).isDirectory())
			throw new IllegalArgumentException("'" + path + "' is not a valid directory path!");
	}

	public static void ThrowIfMissingNode(JsonNode node, String message) {
		if (node == null || node.isMissingNode() || node.isNull())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotObject(JsonNode node, String message) {
		if (node == null || !node.isObject())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotArrayNode(JsonNode node, String message) {
		if (node == null || !node.isArray())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotTextualValueNode(JsonNode node, String message) {
		if (node == null || !node.isTextual())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotNumericValueNode(JsonNode node, String message) {
		if (node == null || !node.isNumber())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotBooleanValueNode(JsonNode node, String message) {
		if (node == null || !node.isBoolean())
			throw new IllegalArgumentException(message);
	}
}
