// Stand-in for the Paper server API: what the server hands to listeners.
package org.bukkit.event;

public abstract class Event {
}
