// Stand-in for the Paper server API: a display entity. It draws nothing: only what `show` prints is kept.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public abstract class Display extends Entity {
    float viewRange = 1.0F;
    int teleportDuration;

    Display(Location location) {
        super(UUID.randomUUID(), location);
    }

    public enum Billboard {
        CENTER
    }

    public void setBillboard(Billboard billboard) {
    }

    public void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public void setTeleportDuration(int teleportDuration) {
        this.teleportDuration = teleportDuration;
    }

    public void setInterpolationDelay(int ticks) {
    }

    public void setInterpolationDuration(int ticks) {
    }

    public void setTransformation(Transformation transformation) {
    }
}
