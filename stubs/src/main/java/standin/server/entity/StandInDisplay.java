// Stand-in for a Paper server's display entity (CraftDisplay): view range, billboard and transformation.
package standin.server.entity;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** What the text, item and block displays share. */
public abstract class StandInDisplay extends StandInEntity implements Display {
    private volatile float viewRange = 1.0F;
    private volatile Billboard billboard = Billboard.FIXED;
    private volatile Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(),
            new Vector3f(1.0F, 1.0F, 1.0F), new Quaternionf());

    protected StandInDisplay(EntityType type, Location location) {
        super(type, location);
    }

    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setViewRange(float range) {
        this.viewRange = range;
    }

    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    /**
     * Returns the very object last set, whereas Paper builds a new Transformation from the
     * entity's data on each call.
     */
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        if (transformation == null) {
            throw new IllegalArgumentException("Transformation cannot be null");
        }
        this.transformation = transformation;
    }
}
