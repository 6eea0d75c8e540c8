// Stand-in for the Paper API type org.bukkit.configuration.MemorySection: only the members this project calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A configuration section held in memory: an ordered map of keys to values (nested sections
 * are values too), each key with its comment lines.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, SectionPathData> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section: only a {@link Configuration} may be made this way. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = configuration;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        if (parent == null || path == null) {
            throw new IllegalArgumentException("Parent and path may not be null");
        }
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        if (root == null) {
            throw new IllegalArgumentException("Path may not be orphaned");
        }
        this.fullPath = createPath(parent, path);
    }

    /**
     * Keys come only from this section's own map, whatever the defaults hold, unlike Bukkit, which
     * also adds the defaults' keys first when options().copyDefaults() is true.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        mapChildrenKeys(result, this, deep);
        return result;
    }

    /**
     * Values come only from this section's own map, unlike Bukkit, which also puts in the
     * defaults' values first when options().copyDefaults() is true.
     */
    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        mapChildrenValues(result, this, deep);
        return result;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    /**
     * Only a value set in this section counts, unlike Bukkit, which also counts a value of the
     * defaults when options().copyDefaults() is true.
     */
    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        char separator = separator();
        int end = -1;
        int start;
        ConfigurationSection section = this;
        while ((end = path.indexOf(separator, start = end + 1)) != -1) {
            String currentPath = path.substring(start, end);
            if (!section.contains(currentPath, true)) {
                return def;
            }
            section = section.getConfigurationSection(currentPath);
            if (section == null) {
                return def;
            }
        }
        String key = path.substring(start);
        if (section == this) {
            SectionPathData result = map.get(key);
            return result == null ? def : result.data;
        }
        return section.get(key, def);
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        char separator = separator();
        int end = -1;
        int start;
        ConfigurationSection section = this;
        while ((end = path.indexOf(separator, start = end + 1)) != -1) {
            String node = path.substring(start, end);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            if (subSection == null) {
                if (value == null) {
                    return;
                }
                section = section.createSection(node);
            } else {
                section = subSection;
            }
        }
        String key = path.substring(start);
        if (section == this) {
            if (value == null) {
                map.remove(key);
            } else {
                SectionPathData entry = map.get(key);
                if (entry == null) {
                    map.put(key, new SectionPathData(value));
                } else {
                    entry.data = value;
                }
            }
        } else {
            section.set(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create section at empty path");
        }
        char separator = separator();
        int end = -1;
        int start;
        ConfigurationSection section = this;
        while ((end = path.indexOf(separator, start = end + 1)) != -1) {
            String node = path.substring(start, end);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            section = subSection == null ? section.createSection(node) : subSection;
        }
        String key = path.substring(start);
        if (section == this) {
            ConfigurationSection result = new MemorySection(this, key);
            SectionPathData entry = map.get(key);
            if (entry == null) {
                map.put(key, new SectionPathData(result));
            } else {
                entry.data = result;
            }
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean bool && bool);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number number ? number.doubleValue() : 0.0D);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number number ? number.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list at this path, its strings and primitive values as strings; empty when none. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        if (list == null) {
            return new ArrayList<>(0);
        }
        List<String> result = new ArrayList<>();
        for (Object object : list) {
            if (object instanceof String || isPrimitiveWrapper(object)) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    /** The list at this path, its numbers, numeric strings and chars as integers; empty when none. */
    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        if (list == null) {
            return new ArrayList<>(0);
        }
        List<Integer> result = new ArrayList<>();
        for (Object object : list) {
            if (object instanceof Integer integer) {
                result.add(integer);
            } else if (object instanceof String text) {
                try {
                    result.add(Integer.valueOf(text));
                } catch (NumberFormatException ignored) {
                    // not a number: left out, like Bukkit does
                }
            } else if (object instanceof Character character) {
                result.add((int) character);
            } else if (object instanceof Number number) {
                result.add(number.intValue());
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        Object def = getDefault(path);
        Object value = get(path, def instanceof ItemStack ? def : null);
        return value instanceof ItemStack itemStack ? itemStack : null;
    }

    /**
     * The section at this path. A section only the defaults have is created here (empty, its
     * values then read through the defaults), like Bukkit does.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        value = get(path, getDefault(path));
        return value instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        SectionPathData data = getSectionPathData(path);
        return data == null ? Collections.emptyList() : data.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        SectionPathData data = getSectionPathData(path);
        return data == null ? Collections.emptyList() : data.inlineComments;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        SectionPathData data = getSectionPathData(path);
        if (data != null) {
            data.comments = comments == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        SectionPathData data = getSectionPathData(path);
        if (data != null) {
            data.inlineComments = comments == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    private SectionPathData getSectionPathData(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        char separator = separator();
        int end = -1;
        int start;
        ConfigurationSection section = this;
        while ((end = path.indexOf(separator, start = end + 1)) != -1) {
            section = section.getConfigurationSection(path.substring(start, end));
            if (section == null) {
                return null;
            }
        }
        String key = path.substring(start);
        if (section == this) {
            return map.get(key);
        }
        return section instanceof MemorySection memorySection ? memorySection.getSectionPathData(key) : null;
    }

    /** The value at this path in the root's defaults, or null. */
    protected Object getDefault(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    private void mapChildrenKeys(Set<String> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection memorySection) {
            for (Map.Entry<String, SectionPathData> entry : memorySection.map.entrySet()) {
                output.add(createPath(section, entry.getKey(), this));
                if (deep && entry.getValue().data instanceof ConfigurationSection subSection) {
                    mapChildrenKeys(output, subSection, true);
                }
            }
        } else {
            for (String key : section.getKeys(deep)) {
                output.add(createPath(section, key, this));
            }
        }
    }

    private void mapChildrenValues(Map<String, Object> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection memorySection) {
            for (Map.Entry<String, SectionPathData> entry : memorySection.map.entrySet()) {
                String childPath = createPath(section, entry.getKey(), this);
                output.remove(childPath);
                output.put(childPath, entry.getValue().data);
                if (deep && entry.getValue().data instanceof ConfigurationSection subSection) {
                    mapChildrenValues(output, subSection, true);
                }
            }
        } else {
            for (Map.Entry<String, Object> entry : section.getValues(deep).entrySet()) {
                output.put(createPath(section, entry.getKey(), this), entry.getValue());
            }
        }
    }

    /** The full path of a key of this section, from the root. */
    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    /** The path of a key of this section, relative to {@code relativeTo}. */
    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        Configuration root = section.getRoot();
        if (root == null) {
            throw new IllegalStateException("Cannot create path without a root");
        }
        char separator = root.options().pathSeparator();
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo; parent = parent.getParent()) {
            if (builder.length() > 0) {
                builder.insert(0, separator);
            }
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key);
        }
        return builder.toString();
    }

    private static boolean isPrimitiveWrapper(Object input) {
        return input instanceof Integer || input instanceof Boolean || input instanceof Character
                || input instanceof Byte || input instanceof Short || input instanceof Double
                || input instanceof Long || input instanceof Float;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }

    /** A value with the comment lines above its key and after it. */
    protected static final class SectionPathData {
        Object data;
        List<String> comments = Collections.emptyList();
        List<String> inlineComments = Collections.emptyList();

        SectionPathData(Object data) {
            this.data = data;
        }
    }
}
