/*
 * Traces an entity back to the online Player responsible for it. It follows projectile shooters,
 * tamed-animal owners, area effect cloud sources, evoker fang owners and primed TNT sources. The
 * public method starts the recursion with an empty visited set. The private one returns null on a
 * null entity or on a UUID it has already seen, so reference loops end.
 */
package org.bralevan.axoprotectionblock.util;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.projectiles.ProjectileSource;

public final class EntityOwnerResolver {
    private EntityOwnerResolver() {
    }

    public static Player resolvePlayer(Entity entity) {
        return resolvePlayer(entity, new HashSet<>());
    }

    private static Player resolvePlayer(Entity entity, Set<UUID> visited) {
        if (entity == null || !visited.add(entity.getUniqueId())) {
            return null;
        }
        if (entity instanceof Player player) {
            return player;
        }
        // A non-entity shooter, such as a block source, gives null. An entity shooter is followed
        // further, so an arrow fired by a skeleton resolves to null.
        if (entity instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player player) {
                return player;
            }
            if (shooter instanceof Entity shooterEntity) {
                return resolvePlayer(shooterEntity, visited);
            }
            return null;
        }
        // An owner that is not an online Player object fails this test, so the method goes on to
        // the remaining checks and ends at null.
        if (entity instanceof Tameable tameable && tameable.getOwner() instanceof Player player) {
            return player;
        }
        if (entity instanceof AreaEffectCloud cloud) {
            ProjectileSource source = cloud.getSource();
            if (source instanceof Player player) {
                return player;
            }
            if (source instanceof Entity sourceEntity) {
                return resolvePlayer(sourceEntity, visited);
            }
            return null;
        }
        if (entity instanceof EvokerFangs fangs) {
            return resolvePlayer(fangs.getOwner(), visited);
        }
        if (entity instanceof TNTPrimed primedTnt) {
            return resolvePlayer(primedTnt.getSource(), visited);
        }
        return null;
    }
}
