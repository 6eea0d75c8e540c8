// Stand-in for the Paper API type org.bukkit.configuration.file.YamlConfiguration: only the members this project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration kept as YAML, read and written with SnakeYAML: nested maps become sections,
 * comments above a key and after a value are kept (when {@code options().parseComments()}),
 * and {@link ConfigurationSerializable} objects are written as maps naming their class under
 * {@code "=="} and made again on load.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());
    private static final int INDENT = 2;
    private static final int WIDTH = 80;

    private final DumperOptions dumperOptions;
    private final LoaderOptions loaderOptions;
    private final ConfigConstructor constructor;
    private final ConfigRepresenter representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Indent and width stay fixed at 2 and 80 for every save, whereas Bukkit's saveToString
        // reads them from options().indent() and options().width() each time.
        dumperOptions.setIndent(INDENT);
        dumperOptions.setWidth(WIDTH);
        dumperOptions.setAllowUnicode(true);
        loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        constructor = new ConfigConstructor(loaderOptions);
        representer = new ConfigRepresenter(dumperOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        dumperOptions.setProcessComments(options().parseComments());
        MappingNode node = toNodeTree(this);
        node.setBlockComments(commentLines(saveHeader(options().getHeader()), CommentType.BLOCK));
        node.setEndComments(commentLines(options().getFooter(), CommentType.BLOCK));
        StringWriter writer = new StringWriter();
        if (node.getBlockComments().isEmpty() && node.getEndComments().isEmpty() && node.getValue().isEmpty()) {
            return "";
        }
        if (node.getValue().isEmpty()) {
            node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        }
        yaml.serialize(node, writer);
        return writer.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        loaderOptions.setProcessComments(options().parseComments());
        MappingNode node;
        try (Reader reader = new StringReader(contents.startsWith("\uFEFF") ? contents.substring(1) : contents)) {
            Node rawNode = yaml.compose(reader);
            if (rawNode != null && !(rawNode instanceof MappingNode)) {
                throw new InvalidConfigurationException("Top level is not a Map.");
            }
            node = (MappingNode) rawNode;
        } catch (YAMLException | IOException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        map.clear();
        options().setHeader(List.of());
        options().setFooter(List.of());
        if (node != null) {
            try {
                splitHeader(node);
                options().setHeader(loadHeader(commentStrings(node.getBlockComments())));
                options().setFooter(commentStrings(node.getEndComments()));
                fromNodeTree(node, this);
            } catch (YAMLException | ClassCastException exception) {
                throw new InvalidConfigurationException(exception.getMessage(), exception);
            }
        }
    }

    /** A configuration of the file's values; empty (and the error logged) if it can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file reads as an empty configuration
        } catch (IOException | InvalidConfigurationException exception) {
            logger().log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    /** A configuration of what the reader gives; empty (and the error logged) if it can't be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("Stream cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }

    /** The running server's logger, or this class's own when no server runs. */
    private static Logger logger() {
        return Bukkit.getServer() != null ? Bukkit.getLogger() : LOGGER;
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node key = tuple.getKeyNode();
            String keyString = String.valueOf(constructor.construct(key));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) {
                value = anchor.getRealNode();
            }
            if (value instanceof MappingNode mapping && !hasSerializedTypeKey(mapping)) {
                fromNodeTree(mapping, section.createSection(keyString));
            } else {
                section.set(keyString, constructor.construct(value));
            }
            section.setComments(keyString, commentStrings(key.getBlockComments()));
            if (value instanceof MappingNode || value instanceof SequenceNode) {
                section.setInlineComments(keyString, commentStrings(key.getInLineComments()));
            } else {
                section.setInlineComments(keyString, commentStrings(value.getInLineComments()));
            }
        }
    }

    private static boolean hasSerializedTypeKey(MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode scalar
                    && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(scalar.getValue())) {
                return true;
            }
        }
        return false;
    }

    private MappingNode toNodeTree(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection child
                    ? toNodeTree(child)
                    : representer.represent(entry.getValue());
            key.setBlockComments(commentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) {
                key.setInLineComments(inline);
            } else {
                value.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Moves the comments above the first key, up to its last blank line, to the document: the header. */
    private static void splitHeader(MappingNode node) {
        if (node.getBlockComments() != null || node.getValue().isEmpty()) {
            return;
        }
        Node keyNode = node.getValue().getFirst().getKeyNode();
        List<CommentLine> comments = keyNode.getBlockComments();
        if (comments == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getCommentType() == CommentType.BLANK_LINE) {
                index = i;
            }
        }
        if (index != -1) {
            node.setBlockComments(new ArrayList<>(comments.subList(0, index + 1)));
            keyNode.setBlockComments(new ArrayList<>(comments.subList(index + 1, comments.size())));
        }
    }

    /** The header without the blank line that parts it from the first key. */
    private static List<String> loadHeader(List<String> header) {
        List<String> list = new ArrayList<>(header);
        // Only a trailing null is removed here; Bukkit removes the header's last line whatever it
        // holds and also strips leading null lines.
        if (!list.isEmpty() && list.getLast() == null) {
            list.removeLast();
        }
        return list;
    }

    /** The header with a blank line after it, so that it stays apart from the first key's comments. */
    private static List<String> saveHeader(List<String> header) {
        List<String> list = new ArrayList<>(header);
        if (!list.isEmpty()) {
            list.add(null);
        }
        return list;
    }

    private static List<String> commentStrings(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                if (comment.getCommentType() == CommentType.BLANK_LINE) {
                    lines.add(null);
                } else {
                    String line = comment.getValue();
                    lines.add(line.startsWith(" ") ? line.substring(1) : line);
                }
            }
        }
        return lines;
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null) {
                lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                lines.add(new CommentLine(null, null, comment.isEmpty() ? comment : " " + comment, type));
            }
        }
        return lines;
    }

    /** Builds values from nodes; a map naming a serializable class becomes an object of it. */
    private static final class ConfigConstructor extends SafeConstructor {
        ConfigConstructor(LoaderOptions options) {
            super(options);
            ConstructYamlMap mapConstruct = new ConstructYamlMap();
            yamlConstructors.put(Tag.MAP, new ConstructYamlMap() {
                @Override
                public Object construct(Node node) {
                    if (node.isTwoStepsConstruction()) {
                        throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                    }
                    Map<?, ?> raw = (Map<?, ?>) mapConstruct.construct(node);
                    if (raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                        Map<String, Object> typed = new LinkedHashMap<>(raw.size());
                        for (Map.Entry<?, ?> entry : raw.entrySet()) {
                            typed.put(entry.getKey().toString(), entry.getValue());
                        }
                        try {
                            return ConfigurationSerialization.deserializeObject(typed);
                        } catch (IllegalArgumentException exception) {
                            throw new YAMLException("Could not deserialize object", exception);
                        }
                    }
                    return raw;
                }

                @Override
                public void construct2ndStep(Node node, Object object) {
                    throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                }
            });
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }

        Object construct(Node node) {
            return constructObject(node);
        }
    }

    /** Writes sections as maps and serializable objects as maps naming their class. */
    private static final class ConfigRepresenter extends Representer {
        ConfigRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class, new RepresentSection());
            multiRepresenters.put(ConfigurationSerializable.class, new RepresentSerializable());
        }

        private final class RepresentSection implements Represent {
            @Override
            public Node representData(Object data) {
                return representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false), DumperOptions.FlowStyle.AUTO);
            }
        }

        private final class RepresentSerializable implements Represent {
            @Override
            public Node representData(Object data) {
                ConfigurationSerializable serializable = (ConfigurationSerializable) data;
                Map<String, Object> values = new LinkedHashMap<>();
                values.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                        ConfigurationSerialization.getAlias(serializable.getClass()));
                values.putAll(serializable.serialize());
                return representMapping(Tag.MAP, values, DumperOptions.FlowStyle.AUTO);
            }
        }
    }
}
