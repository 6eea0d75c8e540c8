// Stand-in for the Paper API type org.bukkit.util.Transformation: only the members this project calls.
package org.bukkit.util;

import java.util.Objects;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The transformation of a display entity: translation, left rotation, scale, right rotation. */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /**
     * A null argument throws NullPointerException here, where Bukkit's constructor throws
     * IllegalArgumentException.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(Objects.requireNonNull(translation, "translation"));
        this.leftRotation = new Quaternionf(Objects.requireNonNull(leftRotation, "leftRotation"));
        this.scale = new Vector3f(Objects.requireNonNull(scale, "scale"));
        this.rightRotation = new Quaternionf(Objects.requireNonNull(rightRotation, "rightRotation"));
    }

    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }

    public Quaternionf getLeftRotation() {
        return new Quaternionf(leftRotation);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }

    public Quaternionf getRightRotation() {
        return new Quaternionf(rightRotation);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Transformation that && translation.equals(that.translation)
                && leftRotation.equals(that.leftRotation) && scale.equals(that.scale)
                && rightRotation.equals(that.rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation{translation=" + translation + ", leftRotation=" + leftRotation + ", scale=" + scale
                + ", rightRotation=" + rightRotation + "}";
    }
}
