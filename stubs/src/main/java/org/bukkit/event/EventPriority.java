// Stand-in for the Paper server API: the priorities in use, called in this order (MONITOR last).
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    MONITOR
}
