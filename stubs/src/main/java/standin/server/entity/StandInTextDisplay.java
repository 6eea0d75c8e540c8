// Stand-in for a Paper server's text display entity (CraftTextDisplay): a floating text.
package standin.server.entity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

/** A floating text (holograms) and how it is drawn. */
public final class StandInTextDisplay extends StandInDisplay implements TextDisplay {
    private volatile String text;
    private volatile boolean shadowed;
    private volatile boolean seeThrough;
    private volatile boolean defaultBackground;
    /**
     * Null until set, whereas Paper reports the default background colour for a new text display.
     */
    private volatile Color backgroundColor;
    private volatile TextAlignment alignment = TextAlignment.CENTER;

    public StandInTextDisplay(Location location) {
        super(EntityType.TEXT_DISPLAY, location);
    }

    /** The text (legacy formatted), or null. */
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    public boolean isShadowed() {
        return shadowed;
    }

    @Override
    public void setShadowed(boolean shadow) {
        this.shadowed = shadow;
    }

    public boolean isSeeThrough() {
        return seeThrough;
    }

    @Override
    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }

    public boolean isDefaultBackground() {
        return defaultBackground;
    }

    @Override
    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }

    public TextAlignment getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }
}
