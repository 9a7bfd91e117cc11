// Stand-in for the Paper server API: a command that plugin.yml declares, with its usage line.
package org.bukkit.command;

public record Command(String name, String usage) {
}
