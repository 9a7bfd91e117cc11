// Stand-in for the Paper server API: an entity with a place, a vehicle, passengers and validity.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.entity.TeleportFlag;
import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private static int lastId;

    final int id = ++lastId;
    private final UUID uniqueId;
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Entity vehicle;
    private boolean valid = true;

    Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** A passenger is where its vehicle is. */
    public Location getLocation() {
        return vehicle != null ? vehicle.getLocation() : location;
    }

    public World getWorld() {
        return getLocation().getWorld();
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        List.copyOf(passengers).forEach(this::removePassenger);
    }

    /** As on the host, an entity carrying passengers moves only when told to keep them. */
    public boolean teleport(Location to, TeleportFlag... flags) {
        if (!passengers.isEmpty()
                && !Arrays.asList(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS)) {
            return false;
        }
        location = to;
        return true;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean addPassenger(Entity passenger) {
        if (passenger.vehicle != null) {
            passenger.vehicle.removePassenger(passenger);
        }
        passenger.vehicle = this;
        return passengers.add(passenger);
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) {
            return false;
        }
        passenger.location = getLocation();
        passenger.vehicle = null;
        return true;
    }

    // The stand-in saves no chunks, deals no damage to entities, plays no sound and has no physics.
    public void setPersistent(boolean persistent) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setSilent(boolean silent) {
    }

    public void setGravity(boolean gravity) {
    }
}
