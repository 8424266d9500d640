// Stand-in of the Paper API (org.bukkit.configuration.file.YamlConfiguration): only what GhostSMP calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML; an ItemStack is a map tagged {@code ==: org.bukkit.inventory.ItemStack}. */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        this.yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toPlain(this);
        return values.isEmpty() ? "" : yaml.dump(values);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;

        try {
            // Comments in the text are not kept, so loading and then saving writes the file
            // without them; Paper keeps the header and key comments.
            loaded = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        // The old values are cleared before the top-level check, so text that is not a map leaves
        // this configuration empty, while Paper fails before clearing and keeps the old values.
        map.clear();

        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> values)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        fill(this, values);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();

        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();

        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private static void fill(MemorySection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());

            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey(TYPE_KEY)) {
                fill((MemorySection) section.createSection(key), child);
            } else {
                section.set(key, fromPlain(entry.getValue()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object fromPlain(Object value) {
        // Only ItemStack is rebuilt: a map tagged with another type comes back unchanged, and
        // MemorySection.set then makes it a section that keeps its == entry, while Paper
        // deserializes any registered ConfigurationSerializable type.
        if (value instanceof Map<?, ?> map && ITEM_STACK.equals(map.get(TYPE_KEY))) {
            return ItemStack.deserialize((Map<String, Object>) map);
        } else if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(element -> result.add(fromPlain(element)));
            return result;
        }
        return value;
    }

    private static Map<String, Object> toPlain(MemorySection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) -> result.put(key, toPlain(value)));
        return result;
    }

    private static Object toPlain(Object value) {
        if (value instanceof MemorySection section) {
            return toPlain(section);
        } else if (value instanceof ItemStack stack) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(TYPE_KEY, ITEM_STACK);
            result.putAll(stack.serialize());
            return result;
        } else if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(element -> result.add(toPlain(element)));
            return result;
        } else if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((key, element) -> result.put(key, toPlain(element)));
            return result;
        }
        return value;
    }
}
