/*
 * The plug-in's main class, named in plugin.yml. Enabling saves the default config.yml, creates the
 * PlayerHealthBarManager and starts it; disabling closes it. The mobhealthbar reload command
 * re-reads config.yml and applies it through reloadSettings.
 */
package com.server.mobhealthbar;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class MobHealthBarPlugin extends JavaPlugin {
    private PlayerHealthBarManager manager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        manager = new PlayerHealthBarManager(this);
        manager.start();
    }

    @Override
    public void onDisable() {
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * Only "reload" is accepted; any other or missing argument returns false, so the server
     * answers with the usage from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        reloadConfig();
        manager.reloadSettings();
        sender.sendMessage("MobHealthBar config reloaded.");
        return true;
    }
}
