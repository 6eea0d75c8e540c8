// Stand-in for a Paper server's mobs and projectiles the plug-in uses (CraftCreeper, CraftEnderman, CraftWither, CraftWitherSkull).
package standin.server.entity;

import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Wither;
import org.bukkit.projectiles.ProjectileSource;

/** The few mobs the stand-in spawns: they stand where they spawned and do nothing by themselves. */
public final class StandInMobs {
    private StandInMobs() {
    }

    public static final class StandInCreeper extends StandInLivingEntity implements Creeper {
        public StandInCreeper(Location location) {
            super(EntityType.CREEPER, location);
        }
    }

    /** An enderman (a monster of no own interface here). */
    public static final class StandInEnderman extends StandInLivingEntity implements Monster {
        public StandInEnderman(Location location) {
            super(EntityType.ENDERMAN, location);
        }
    }

    public static final class StandInWither extends StandInLivingEntity implements Wither {
        public StandInWither(Location location) {
            super(EntityType.WITHER, location);
        }
    }

    /** A wither's skull in flight, with who shot it (null if nobody). */
    public static final class StandInWitherSkull extends StandInEntity implements Projectile {
        private volatile ProjectileSource shooter;

        public StandInWitherSkull(Location location) {
            super(EntityType.WITHER_SKULL, location);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        public void setShooter(ProjectileSource shooter) {
            this.shooter = shooter;
        }
    }
}
