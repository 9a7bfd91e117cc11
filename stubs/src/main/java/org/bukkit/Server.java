/*
 * Stand-in for the Paper server, the plug-in's host: not the real program. It loads one plug-in
 * jar through its plugin.yml, gives it a data folder under the run directory and enables it, then
 * takes one typed line an action, acting as players and the console (see README.md), until `stop`
 * or the end of input disables the plug-in.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    final Map<String, Player> players = new LinkedHashMap<>();
    final List<Entity> entities = new ArrayList<>();
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final File runDirectory;
    private final PrintStream out;
    private JavaPlugin plugin;

    public Server(File runDirectory, PrintStream out) {
        this.runDirectory = runDirectory;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"), System.out);
        server.load(new File(args[0]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            server.execute(line);
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, options) ->
                commands.put(name, new Command(name, String.valueOf(options.get("usage")).replace("<command>", name))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(new File(runDirectory, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    public void stop() {
        // Only onDisable runs, so the plug-in's scheduled tasks and listeners stay registered. The
        // host cancels and unregisters them when it disables a plug-in.
        plugin.onDisable();
    }

    public void execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    if (players.containsKey(words[1])) {
                        throw new IllegalArgumentException(words[1] + " is online already");
                    }
                    // No PlayerJoinEvent is fired here, unlike the host, which fires one when a
                    // player joins.
                    players.put(words[1], new Player(words[1], location(words, 2)));
                }
                case "move" -> player(words[1]).teleport(location(words, 2));
                case "hit" -> damage(player(words[2]), player(words[1]), words[3]);
                case "shoot" -> damage(player(words[2]), new Projectile(player(words[1])), words[3]);
                case "damage" -> damage(player(words[1]), null, words[2]);
                case "health" -> player(words[1]).setHealth(Double.parseDouble(words[2]));
                // Health drops to 0 with no PlayerDeathEvent, unlike the host, which fires one
                // when a player dies.
                case "die" -> player(words[1]).setHealth(0.0D);
                case "respawn" -> {
                    Player player = player(words[1]);
                    if (!player.isDead()) {
                        throw new IllegalArgumentException(words[1] + " is not dead");
                    }
                    // Respawning only restores health: no PlayerRespawnEvent is fired, unlike the
                    // host.
                    player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
                }
                case "quit" -> {
                    Player player = player(words[1]);
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    players.remove(words[1]);
                    player.remove();
                }
                // tick runs its ticks back to back, and wait sleeps 50 ms after each one. The host
                // spaces every tick about 50 ms apart.
                case "tick" -> runTicks(Integer.parseInt(words[1]), 0L);
                case "wait" -> runTicks((int) Math.round(Double.parseDouble(words[1]) * 20.0D), 50L);
                case "show" -> show();
                default -> command(words);
            }
        } catch (Exception e) {
            out.println("error in '" + line.trim() + "': " + e);
        }
    }

    private void damage(Player target, Entity damager, String amount) {
        double damage = Double.parseDouble(amount);
        if (target.isDead()) {
            throw new IllegalArgumentException(target.getName() + " is dead");
        }
        pluginManager.callEvent(damager == null ? new EntityDamageEvent(target) : new EntityDamageByEntityEvent(damager, target));
        target.setHealth(Math.max(0.0D, target.getHealth() - damage));
    }

    private void runTicks(int ticks, long pauseMillis) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            Thread.sleep(pauseMillis);
        }
    }

    /** Prints, for every player, each entity that player can see, or that they see nothing. */
    private void show() {
        entities.removeIf(entity -> !entity.isValid());
        for (Player viewer : players.values()) {
            List<Entity> seen = entities.stream()
                    .filter(entity -> entity.getWorld() == viewer.getWorld() && viewer.canSee(entity))
                    .toList();
            if (seen.isEmpty()) {
                out.println(viewer.getName() + " sees nothing");
            }
            seen.forEach(entity -> out.println(viewer.getName() + " sees " + entity));
        }
    }

    private void command(String[] words) {
        Command command = commands.get(words[0]);
        if (command == null) {
            throw new IllegalArgumentException("unknown word " + words[0]);
        }
        if (!plugin.onCommand(out::println, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            out.println(command.usage());
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    private Location location(String[] words, int from) {
        World world = worlds.computeIfAbsent(words[from], name -> new World(name, this));
        return new Location(world, Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]),
                Double.parseDouble(words[from + 3]), 0.0F, 0.0F);
    }
}
