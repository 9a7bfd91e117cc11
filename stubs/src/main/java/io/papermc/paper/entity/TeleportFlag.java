// Stand-in for the Paper server API: flags that widen what a teleport may carry along.
package io.papermc.paper.entity;

public interface TeleportFlag {
    enum EntityState implements TeleportFlag {
        RETAIN_PASSENGERS
    }
}
