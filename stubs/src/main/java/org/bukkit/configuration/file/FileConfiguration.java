// Stand-in for the Bukkit API (not the real one): only what PlayTimeV2 and the stand-in host call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

// The values of a plug-in's config.yml over the defaults in its jar, read with dotted paths
public class FileConfiguration {

	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private final Options options = new Options();
	private boolean copyDefaults;

	public class Options {
		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
		this.values = values;
		this.defaults = defaults;
	}

	public Options options() {
		return options;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	/**
	 * A value found only in the jar's defaults wins over def here, and getInt(path, def) does the
	 * same; Bukkit returns def whenever the path is not set in the file.
	 */
	public String getString(String path, String def) {
		Object value = get(path);
		return value == null ? def : value.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public long getLong(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public int getInt(String path, int def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	// Writes the values, with the defaults copied in when options().copyDefaults(true) was set
	public void save(File file) throws IOException {
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try (Writer writer = Files.newBufferedWriter(file.toPath())) {
			new Yaml(dumper).dump(copyDefaults ? merge(defaults, values) : values, writer);
		}
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object section, String path) {
		for (String key : path.split("\\.")) {
			if (!(section instanceof Map)) {
				return null;
			}
			section = ((Map<?, ?>) section).get(key);
		}
		return section;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
		Map<String, Object> result = new LinkedHashMap<>(base);
		for (Map.Entry<String, Object> entry : over.entrySet()) {
			Object old = result.get(entry.getKey());
			result.put(entry.getKey(), old instanceof Map && entry.getValue() instanceof Map
					? merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue()) : entry.getValue());
		}
		return result;
	}
}
