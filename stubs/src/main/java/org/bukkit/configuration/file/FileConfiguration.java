// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
// YAML through snakeyaml; a dotted path walks nested maps.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Map<String, Object> values = new LinkedHashMap<String, Object>();
    /** dotted path -> default value */
    private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
    private final Options options = new Options();

    public static FileConfiguration load(File file) {
        FileConfiguration config = new FileConfiguration();
        if (file.exists())
            try (Reader in = new FileReader(file)) {
                Map<String, Object> values = new Yaml().load(in);
                if (values != null)
                    config.values = values;
            } catch (IOException e) {
                // Bukkit's loadConfiguration logs an unreadable file and returns an empty
                // configuration; this stub throws instead.
                throw new IllegalStateException("Cannot read " + file, e);
            }
        return config;
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public boolean getBoolean(String path) {
        // Bukkit falls back to the path's default when the stored value is not a Boolean; this
        // stub gives false.
        return get(path) instanceof Boolean b && b;
    }

    public int getInt(String path) {
        // A stored value that is not a Number gives 0 here, where Bukkit returns the default's
        // int.
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\."))
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value != null ? value : defaults.get(path);
    }

    @SuppressWarnings("unchecked")
    private void set(String path, Object value) {
        Map<String, Object> map = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(map.get(keys[i]) instanceof Map))
                map.put(keys[i], new LinkedHashMap<String, Object>());
            map = (Map<String, Object>) map.get(keys[i]);
        }
        map.put(keys[keys.length - 1], value);
    }

    public Options options() {
        return options;
    }

    /** writes the header as # lines, then the values, with the missing defaults where copyDefaults is set */
    public void save(File file) throws IOException {
        if (options.copyDefaults)
            for (Map.Entry<String, Object> entry : defaults.entrySet())
                set(entry.getKey(), get(entry.getKey()));
        StringBuilder text = new StringBuilder();
        if (options.header != null)
            for (String line : options.header.split("\n"))
                text.append("# ").append(line).append('\n');
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        text.append(new Yaml(dump).dump(values));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    public class Options {
        private String header;
        private boolean copyDefaults;

        public Options header(String header) {
            this.header = header;
            return this;
        }

        public Options copyDefaults(boolean copyDefaults) {
            this.copyDefaults = copyDefaults;
            return this;
        }
    }
}
