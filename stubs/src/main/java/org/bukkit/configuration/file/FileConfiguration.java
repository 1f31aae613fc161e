// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the server's YAML configuration. Dotted paths reach nested keys, a key missing from
 * the file is looked up in the defaults, and any value is given as text.
 */
public class FileConfiguration
{
    private final Map<String, Object> values;
    private Map<String, Object> defaults = new LinkedHashMap<>();
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    private FileConfiguration(Map<String, Object> values)
    {
        this.values = values == null ? new LinkedHashMap<>() : values;
    }

    /**
     * Reads the file, or gives an empty configuration when there is none yet.
     */
    public static FileConfiguration loadConfiguration(File file) throws IOException
    {
        if (!file.exists())
        {
            return new FileConfiguration(null);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
        {
            return new FileConfiguration(new Yaml().load(reader));
        }
    }

    public void setDefaults(InputStream in)
    {
        Map<String, Object> loaded = new Yaml().load(in);
        defaults = loaded == null ? new LinkedHashMap<>() : loaded;
    }

    public FileConfigurationOptions options()
    {
        return options;
    }

    public String getString(String path)
    {
        Object value = find(values, path);
        if (value == null)
        {
            value = find(defaults, path);
        }
        return value == null ? null : value.toString();
    }

    /**
     * Writes the values as YAML; with copyDefaults on, the default keys missing from them are
     * written as well.
     */
    public void save(File file) throws IOException
    {
        if (options.copyDefaults())
        {
            copyMissing(defaults, values);
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
        {
            new Yaml(dumper).dump(values, writer);
        }
    }

    private static Object find(Map<String, Object> section, String path)
    {
        Object value = section;
        for (String key : path.split("\\."))
        {
            if (!(value instanceof Map))
            {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> to)
    {
        for (Map.Entry<String, Object> entry : from.entrySet())
        {
            Object present = to.get(entry.getKey());
            if (present == null)
            {
                to.put(entry.getKey(), entry.getValue());
            }
            else if (present instanceof Map && entry.getValue() instanceof Map)
            {
                copyMissing((Map<String, Object>) entry.getValue(), (Map<String, Object>) present);
            }
        }
    }
}
