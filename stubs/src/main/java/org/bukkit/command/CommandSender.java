// Stand-in for the Paper server API: who ran a command, and gets its answers.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
