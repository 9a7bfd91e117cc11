// Stand-in for the Paper server API: a world, known by its name, that holds players and spawned entities.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public final class World {
    private final String name;
    private final Server server;

    World(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public List<Player> getPlayers() {
        return server.players.values().stream().filter(player -> player.getWorld() == this).toList();
    }

    /** The plug-in spawns text displays alone, so that is the one kind this stand-in makes. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = type.cast(new TextDisplay(location));
        function.accept(entity);
        server.entities.add(entity);
        return entity;
    }

    @Override
    public String toString() {
        return name;
    }
}
