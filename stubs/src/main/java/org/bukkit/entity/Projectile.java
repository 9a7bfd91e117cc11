// Stand-in for the Paper server API: a projectile, such as an arrow, and who shot it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private final ProjectileSource shooter;

    public Projectile(Player shooter) {
        super(UUID.randomUUID(), shooter.getLocation());
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
