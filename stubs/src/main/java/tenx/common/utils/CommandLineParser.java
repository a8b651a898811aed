// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Command-line style arguments as a map: "-name value" and "--name value" give name=value,
 * "name=value" and "-name=value" too; a "-name" followed by another option or by nothing gives
 * name=true. Empty tokens are skipped; a value without a name before it is an error.
 */
public class CommandLineParser {
	private final Map<String, String> _arguments = new LinkedHashMap<String, String>();

	public CommandLineParser(String[] args) {
		String pending = null;
		for (String arg : args) {
			if (arg == null || arg.isEmpty()) {
				continue;
			}
			if (arg.startsWith("-") && arg.length() > 1 && !Character.isDigit(arg.charAt(1))) {
				if (pending != null) {
					_arguments.put(pending, "true");
				}
				String name = arg.replaceFirst("^--?", "");
				int eq = name.indexOf('=');
				if (eq > 0) {
					_arguments.put(name.substring(0, eq), name.substring(eq + 1));
					pending = null;
				} else {
					pending = name;
				}
			} else if (pending != null) {
				_arguments.put(pending, arg);
				pending = null;
			} else if (arg.indexOf('=') > 0) {
				_arguments.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else {
				throw new IllegalArgumentException("Argument '" + arg + "' has no -name before it!");
			}
		}
		if (pending != null) {
			_arguments.put(pending, "true");
		}
	}

	public Map<String, String> getArguments() {
		return _arguments;
	}
}
