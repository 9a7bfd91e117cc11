// Stand-in for the Paper server API: an online player, 1.8 blocks tall, with 20 max health and the entities hidden from them.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements ProjectileSource {
    private final String name;
    private final Set<Entity> hidden = new HashSet<>();
    private double health = 20.0D;

    /** Offline-mode ids: a player who joins again has the same UUID. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getHeight() {
        return 1.8D;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public boolean isDead() {
        return health <= 0.0D;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return new AttributeInstance(20.0D);
    }

    public boolean canSee(Entity entity) {
        return !hidden.contains(entity);
    }

    public void showEntity(JavaPlugin plugin, Entity entity) {
        hidden.remove(entity);
    }

    public void hideEntity(JavaPlugin plugin, Entity entity) {
        hidden.add(entity);
    }
}
