// Stand-in for a Paper server's block data (CraftBlockData): a block material and its state properties, in memory.
package standin.server.world;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.Switch;
import org.bukkit.block.data.type.TrapDoor;

/**
 * A material and its properties (name to value, e.g. {@code open=false}). The kind of data follows
 * the material as on a Paper server: doors are {@link Door}, trapdoors {@link TrapDoor}, fence gates
 * {@link Gate}, levers and buttons {@link Switch}, plain pressure plates {@link Powerable}, barrels
 * {@link Openable}; each starts with the properties of the block's default state.
 */
public class StandInBlockData implements BlockData, Cloneable {
    private final Material material;
    private TreeMap<String, String> properties;

    protected StandInBlockData(Material material, Map<String, String> defaults) {
        this.material = Objects.requireNonNull(material, "material");
        this.properties = new TreeMap<>(defaults);
    }

    /** The default data of a block material. */
    public static StandInBlockData of(Material material) {
        if (material == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        String name = material.name();
        if (name.endsWith("_TRAPDOOR")) {
            return new TrapDoorData(material);
        }
        if (name.endsWith("_DOOR")) {
            return new DoorData(material);
        }
        if (name.endsWith("_FENCE_GATE")) {
            return new GateData(material);
        }
        if (material == Material.LEVER || name.endsWith("_BUTTON")) {
            return new SwitchData(material);
        }
        // Weighted pressure plates fall through to plain data with no properties here, unlike
        // Paper, where they carry an analogue power level.
        if (name.endsWith("_PRESSURE_PLATE") && !name.endsWith("WEIGHTED_PRESSURE_PLATE")) {
            return new PowerableData(material, Map.of("powered", "false"));
        }
        if (material == Material.BARREL) {
            return new OpenableData(material, Map.of("facing", "north", "open", "false"));
        }
        // Any other block gets no properties at all, unlike Paper, where stairs, slabs and the
        // like start with their state properties.
        return new StandInBlockData(material, Map.of());
    }

    /**
     * The data of a text such as {@code minecraft:oak_door[open=true,facing=east]}: the material's
     * default data with the given properties set.
     */
    public static StandInBlockData parse(String data) {
        if (data == null || data.isBlank()) {
            throw new IllegalArgumentException("Block data cannot be empty");
        }
        String text = data.trim();
        int bracket = text.indexOf('[');
        String materialName = bracket < 0 ? text : text.substring(0, bracket);
        Material material = Material.matchMaterial(materialName);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        StandInBlockData result = of(material);
        if (bracket >= 0) {
            if (!text.endsWith("]")) {
                throw new IllegalArgumentException("Could not parse data: " + data);
            }
            String body = text.substring(bracket + 1, text.length() - 1).trim();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    int equals = pair.indexOf('=');
                    if (equals <= 0) {
                        throw new IllegalArgumentException("Could not parse data: " + data);
                    }
                    // Names and values are not checked against the block, unlike Paper, which
                    // rejects an unknown property or value.
                    result.properties.put(pair.substring(0, equals).trim().toLowerCase(Locale.ROOT),
                            pair.substring(equals + 1).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return result;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder text = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (!first) {
                    text.append(',');
                }
                first = false;
                text.append(entry.getKey()).append('=').append(entry.getValue());
            }
            text.append(']');
        }
        return text.toString();
    }

    /** The value of a property, or null. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /** Sets a property. */
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /** Whether an openable block is open. */
    public boolean isOpen() {
        return "true".equals(properties.get("open"));
    }

    public void setOpen(boolean open) {
        if (properties.containsKey("open")) {
            properties.put("open", Boolean.toString(open));
        }
    }

    public boolean isPowered() {
        return "true".equals(properties.get("powered"));
    }

    public void setPowered(boolean powered) {
        if (properties.containsKey("powered")) {
            properties.put("powered", Boolean.toString(powered));
        }
    }

    @Override
    public StandInBlockData clone() {
        try {
            StandInBlockData copy = (StandInBlockData) super.clone();
            copy.properties = new TreeMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlockData that && material == that.material && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, properties);
    }

    @Override
    public String toString() {
        return "StandInBlockData{" + getAsString() + "}";
    }

    /** A block that opens: a barrel. */
    static class OpenableData extends StandInBlockData implements Openable {
        OpenableData(Material material, Map<String, String> defaults) {
            super(material, defaults);
        }
    }

    /** A block that only takes redstone power: a plain pressure plate. */
    static class PowerableData extends StandInBlockData implements Powerable {
        PowerableData(Material material, Map<String, String> defaults) {
            super(material, defaults);
        }
    }

    static final class DoorData extends StandInBlockData implements Door {
        DoorData(Material material) {
            super(material, Map.of("facing", "north", "half", "lower", "hinge", "left", "open", "false", "powered", "false"));
        }
    }

    static final class TrapDoorData extends StandInBlockData implements TrapDoor {
        TrapDoorData(Material material) {
            super(material, Map.of("facing", "north", "half", "bottom", "open", "false", "powered", "false",
                    "waterlogged", "false"));
        }
    }

    static final class GateData extends StandInBlockData implements Gate {
        GateData(Material material) {
            super(material, Map.of("facing", "north", "in_wall", "false", "open", "false", "powered", "false"));
        }
    }

    static final class SwitchData extends StandInBlockData implements Switch {
        SwitchData(Material material) {
            super(material, Map.of("face", "wall", "facing", "north", "powered", "false"));
        }
    }
}
