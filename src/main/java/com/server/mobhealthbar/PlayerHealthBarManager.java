/*
 * Shows a health bar (and optionally a name and a number) above players, using text display
 * entities that only chosen viewers can see. Damage events record per-target triggers in a
 * UUID-keyed PlayerState map: a shared "any damage" expiry and per-attacker expiries. A repeating
 * scheduler task walks the online players and decides whether each needs a bar. If so, it spawns
 * or reuses a bar display and an optional number display riding on it, rewrites text only when
 * values change, and shows or hides each display per viewer. reloadSettings reads the config and
 * tears down existing displays, start registers the listener and the timer, and close stops the
 * timer and removes every display.
 */
package com.server.mobhealthbar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.entity.TeleportFlag;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class PlayerHealthBarManager implements Listener, AutoCloseable {
    private static final int BAR_STEPS = 16; // glyphs: U+0998 (empty) down to U+0988 (16/16)
    /**
     * The glyph for a bar is found by subtracting the filled step count from this code point, so
     * more health gives a lower code point.
     */
    private static final int EMPTY_GLYPH_CODE_POINT = 0x0998;

    private static final Key HEALTH_BAR_FONT = Key.key("mobhealthbar", "hud");
    private static final Key DIGITS_FONT = Key.key("mobhealthbar", "digits");
    /**
     * Resolved once when the class loads; the first constant name is tried and the second is used
     * when the enum lacks it.
     */
    private static final Attribute MAX_HEALTH_ATTRIBUTE = resolveMaxHealthAttribute();

    private final JavaPlugin plugin;
    /**
     * Entries come from damage events, or from update when alwaysVisible is set. They are dropped
     * on quit, when no trigger is active, or when the player is no longer online.
     */
    private final Map<UUID, PlayerState> states = new HashMap<>();
    /**
     * Null whenever no timer is scheduled; startUpdateTask and stopUpdateTask keep it that way.
     */
    private BukkitTask updateTask;

    private boolean enabled;
    private boolean showToAttacker;
    private boolean alwaysVisible;
    private boolean showOnAnyDamage;
    private boolean showNumbers;
    private boolean showName;
    private double heightOffset;
    private boolean roundUp;
    private boolean seeThrough;
    private boolean shadow;
    private boolean background;
    private int textOpacity;
    private double viewRange;
    private int hideAfterMillis;
    private int updateIntervalTicks;
    private int teleportDurationTicks;

    /**
     * When the config has the feature enabled, reloadSettings already schedules the timer here;
     * start's later call replaces it, because startUpdateTask cancels any running task first.
     */
    public PlayerHealthBarManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reloadSettings();
    }

    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        if (enabled) {
            startUpdateTask();
        }
    }

    /**
     * Re-reads every option and clamps it: height to -2..5, opacity to 0..255, view range to
     * 0..512, and interval to at least 1 tick. For example, hide-after-seconds 5 becomes 5000 ms,
     * while 0 or a negative value becomes 0, which expiryFrom treats as never expiring.
     */
    public void reloadSettings() {
        // The old interval and enabled flag are captured so the timer is restarted only when one
        // of them changed.
        int previousInterval = updateIntervalTicks;
        boolean wasEnabled = enabled;
        enabled = plugin.getConfig().getBoolean("player-health.enabled", false);
        showToAttacker = plugin.getConfig().getBoolean("player-health.show-to-attacker", true);
        alwaysVisible = plugin.getConfig().getBoolean("player-health.always-visible", false);
        showOnAnyDamage = plugin.getConfig().getBoolean("player-health.show-on-any-damage", false);
        showNumbers = plugin.getConfig().getBoolean("player-health.show-numbers", true);
        showName = plugin.getConfig().getBoolean("player-health.show-name", true);
        heightOffset = Math.max(-2.0D, Math.min(5.0D, plugin.getConfig().getDouble("player-health.height", 0.5D)));
        roundUp = plugin.getConfig().getBoolean("health.round-up", true);
        seeThrough = plugin.getConfig().getBoolean("display.see-through", false);
        shadow = plugin.getConfig().getBoolean("display.shadow", true);
        background = plugin.getConfig().getBoolean("display.background", false);
        textOpacity = clamp(plugin.getConfig().getInt("display.text-opacity", 255), 0, 255);
        viewRange = Math.max(0.0D, Math.min(512.0D, plugin.getConfig().getDouble("display.view-range", 32.0D)));
        hideAfterMillis = Math.max(0, plugin.getConfig().getInt("visibility.hide-after-seconds", 5)) * 1000;
        updateIntervalTicks = Math.max(1, plugin.getConfig().getInt("update.interval-ticks", 1));
        teleportDurationTicks = Math.max(0, plugin.getConfig().getInt("display.teleport-duration-ticks", 3));

        // Appearance options such as see-through, shadow and view range are applied only when a
        // display spawns. Existing displays are therefore removed so the next update spawns them
        // again with the new settings; states and their triggers are kept.
        for (PlayerState state : states.values()) {
            removeDisplays(state);
        }

        // Disabling also clears the states, so recorded triggers are lost.
        if (!enabled) {
            removeAllDisplays();
            stopUpdateTask();
        } else if (!wasEnabled || previousInterval != updateIntervalTicks || updateTask == null || updateTask.isCancelled()) {
            startUpdateTask();
        }
    }

    @Override
    public void close() {
        // The timer is stopped first so that no update can spawn displays again while they are
        // being removed.
        stopUpdateTask();
        removeAllDisplays();
        states.clear();
    }

    /**
     * At MONITOR priority with ignoreCancelled, only damage that other handlers let through is
     * recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageEvent event) {
        if (!enabled || !(event.getEntity() instanceof Player target)) {
            return;
        }

        long now = System.currentTimeMillis();
        // A state is created for every damaged player even when neither trigger applies; the next
        // update drops it again unless a trigger is active or alwaysVisible is set.
        PlayerState state = states.computeIfAbsent(target.getUniqueId(), ignored -> new PlayerState(target));
        if (showOnAnyDamage) {
            state.anyDamageUntil = expiryFrom(now);
        }
        if (showToAttacker && event instanceof EntityDamageByEntityEvent byEntity) {
            Player attacker = resolvePlayerAttacker(byEntity);
            // Hurting yourself, for example with your own arrow, does not make you a viewer of
            // your own bar.
            if (attacker != null && attacker != target) {
                state.attackerViewers.put(attacker.getUniqueId(), expiryFrom(now));
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID quitId = event.getPlayer().getUniqueId();
        PlayerState own = states.remove(quitId);
        if (own != null) {
            removeDisplays(own);
        }
        for (PlayerState state : states.values()) {
            state.attackerViewers.remove(quitId);
        }
    }

    private void startUpdateTask() {
        stopUpdateTask();
        if (!enabled) {
            return;
        }
        // The first run happens after 1 tick, then once every updateIntervalTicks.
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::update, 1L, updateIntervalTicks);
    }

    private void stopUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * Runs once per timer tick. Each online target passes through a death check, a trigger check
     * and a viewer check before its displays are updated. A second pass then drops states for
     * players who are no longer online.
     */
    private void update() {
        long now = System.currentTimeMillis();
        for (Player target : Bukkit.getOnlinePlayers()) {
            PlayerState state = states.get(target.getUniqueId());
            // The state keeps the Player object it was created with; it is swapped for the
            // currently online instance so that removeDisplays and world lookups use the live one.
            if (state != null && state.player != target) {
                state.player = target;
            }
            // Dead players lose their displays but keep their state, so triggers that are still
            // active bring the bar back after respawn.
            if (target.isDead()) {
                if (state != null) {
                    removeDisplays(state);
                }
                continue;
            }

            // With no active trigger, the whole state is discarded. hasActiveTrigger also prunes
            // expired attacker entries while it checks.
            if (!alwaysVisible && (state == null || !state.hasActiveTrigger(now, showOnAnyDamage, showToAttacker))) {
                if (state != null) {
                    removeDisplays(state);
                    states.remove(target.getUniqueId());
                }
                continue;
            }

            // With nobody near enough who may see the bar, the displays are removed but the state
            // stays, so the bar returns when an eligible viewer comes into range.
            if (!hasEligibleViewer(target, state, now)) {
                if (state != null) {
                    removeDisplays(state);
                }
                continue;
            }

            // A null state can only reach this point when alwaysVisible is set.
            if (state == null) {
                state = new PlayerState(target);
                states.put(target.getUniqueId(), state);
            }
            updatePlayerDisplay(target, state, now);
        }

        // The explicit iterator allows removal during the walk; this catches states whose player
        // the loop above never visited.
        Iterator<Map.Entry<UUID, PlayerState>> iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerState> entry = iterator.next();
            if (Bukkit.getPlayer(entry.getKey()) == null) {
                removeDisplays(entry.getValue());
                iterator.remove();
            }
        }
    }

    /**
     * Stops at the first viewer in range who passes isEligibleViewer; the target never counts as
     * their own viewer.
     */
    private boolean hasEligibleViewer(Player target, PlayerState state, long now) {
        for (Player viewer : target.getWorld().getPlayers()) {
            if (viewer == target || !withinRange(target.getLocation(), viewer.getLocation())) {
                continue;
            }
            if (isEligibleViewer(viewer, state, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * alwaysVisible and an active any-damage trigger let every viewer in range see the bar;
     * otherwise only an attacker with an unexpired entry can. For example, an attacker who hit at
     * t=1000 with a 5 s window has expiry 6000: they are still eligible at now=6000 and not at
     * 6001.
     */
    private boolean isEligibleViewer(Player viewer, PlayerState state, long now) {
        if (alwaysVisible) {
            return true;
        }
        if (state == null) {
            return false;
        }
        if (showOnAnyDamage && state.anyDamageUntil >= now) {
            return true;
        }
        if (!showToAttacker) {
            return false;
        }
        Long expiry = state.attackerViewers.get(viewer.getUniqueId());
        return expiry != null && expiry >= now;
    }

    /**
     * Both locations must be in the same world. A viewRange of 0 means no distance limit, and
     * otherwise squared distances are compared; for example, a range of 32 allows distanceSquared
     * up to 1024.
     */
    private boolean withinRange(Location target, Location viewer) {
        if (target.getWorld() == null || !target.getWorld().equals(viewer.getWorld())) {
            return false;
        }
        return viewRange == 0.0D || target.distanceSquared(viewer) <= viewRange * viewRange;
    }

    private void updatePlayerDisplay(Player target, PlayerState state, long now) {
        Location displayLocation = getPlayerDisplayLocation(target);

        // If the attribute is missing, current health stands in as the maximum, which gives a full
        // bar. A maximum of zero or less is forced to 1 to avoid dividing by zero.
        double maxHealth = target.getAttribute(MAX_HEALTH_ATTRIBUTE) != null
                ? target.getAttribute(MAX_HEALTH_ATTRIBUTE).getValue()
                : target.getHealth();
        if (maxHealth <= 0.0D) {
            maxHealth = 1.0D;
        }
        double currentHealth = Math.max(0.0D, target.getHealth());
        double ratio = Math.max(0.0D, Math.min(1.0D, currentHealth / maxHealth));
        // Example: 7 of 20 HP gives a ratio of 0.35, times 16 is 5.6, which rounds to 6 filled
        // steps. The ratio clamp keeps the result within 0..16.
        int filledSteps = (int) Math.round(ratio * BAR_STEPS);

        // A missing or invalid bar is spawned again, and the cached values are reset so its text
        // is always written on the first pass.
        if (state.barDisplay == null || !state.barDisplay.isValid()) {
            state.barDisplay = spawnWorldDisplay(target, displayLocation, false);
            state.lastFilledSteps = -1;
            state.lastPlayerName = null;
            state.lastShowName = false;
        }

        String playerName = target.getName();
        if (state.barDisplay != null) {
            // The text is rebuilt only when the step count, the name or the showName setting
            // changed, which avoids pushing identical text every tick.
            if (state.lastFilledSteps != filledSteps
                    || !playerName.equals(state.lastPlayerName)
                    || state.lastShowName != showName) {
                // For example, 6 filled steps select code point 0x0998 - 6 = 0x0992, and a full
                // bar of 16 selects 0x0988.
                String glyph = new String(Character.toChars(EMPTY_GLYPH_CODE_POINT - filledSteps));
                Component bar = Component.text(glyph).font(HEALTH_BAR_FONT).color(NamedTextColor.WHITE);
                Component display = Component.empty();
                // With the name shown, the name and two line breaks come before the bar; without
                // it, a single line break does. The bar is always followed by a line break and a
                // space.
                if (showName) {
                    display = display.append(Component.text(playerName).color(NamedTextColor.WHITE))
                            .append(Component.newline())
                            .append(Component.newline());
                } else {
                    display = display.append(Component.newline());
                }
                display = display.append(bar)
                        .append(Component.newline())
                        .append(Component.text(" "));
                state.barDisplay.text(display);
                state.lastFilledSteps = filledSteps;
                state.lastPlayerName = playerName;
                state.lastShowName = showName;
            }
            trackPlayerDisplay(state.barDisplay, displayLocation);
        }

        if (showNumbers) {
            // Example: 6.5 HP shows as 7 when rounding up and as 6 with floor.
            int roundedHp = roundUp ? (int) Math.ceil(currentHealth) : (int) Math.floor(currentHealth);

            if (state.numberDisplay == null || !state.numberDisplay.isValid()) {
                state.numberDisplay = spawnWorldDisplay(target, displayLocation, true);
                // Integer.MIN_VALUE never equals a real rounded HP value, so a freshly spawned
                // number display always receives its text.
                state.lastRoundedHp = Integer.MIN_VALUE;
            }
            if (state.numberDisplay != null) {
                if (state.lastRoundedHp != roundedHp) {
                    state.numberDisplay.text(Component.text("\n\n\n" + roundedHp)
                            .font(DIGITS_FONT)
                            .color(NamedTextColor.WHITE));
                    state.lastRoundedHp = roundedHp;
                }
                // The number display rides the bar as a passenger, so it follows the bar's
                // teleports and is never tracked on its own.
                ensurePassenger(state.barDisplay, state.numberDisplay);
            }
        } else if (state.numberDisplay != null) {
            hideFromAll(target, state.numberDisplay);
            state.numberDisplay.remove();
            state.numberDisplay = null;
            state.lastRoundedHp = Integer.MIN_VALUE;
        }

        // Runs after both displays exist and have their text, so newly eligible viewers are shown
        // up-to-date entities.
        syncViewerVisibility(target, state, now);
    }

    private Location getPlayerDisplayLocation(Player target) {
        // The result sits at the feet Y plus the player's height plus the offset; for example, a
        // height of 1.8 and an offset of 0.5 put it 2.3 blocks above the feet, keeping the
        // player's yaw and pitch.
        Location base = target.getLocation();
        return new Location(base.getWorld(), base.getX(), base.getY() + target.getHeight() + heightOffset,
                base.getZ(), base.getYaw(), base.getPitch());
    }

    /**
     * Appearance comes from the settings at spawn time and is not updated later. The new display
     * is hidden from every player in the world at once, so only syncViewerVisibility decides who
     * sees it.
     */
    private TextDisplay spawnWorldDisplay(Player target, Location spawnAt, boolean digits) {
        TextDisplay display = target.getWorld().spawn(spawnAt, TextDisplay.class, text -> {
            text.setBillboard(Display.Billboard.CENTER);
            text.setAlignment(TextDisplay.TextAlignment.CENTER);
            text.setSeeThrough(seeThrough);
            text.setTextOpacity((byte) textOpacity);
            text.setShadowed(shadow);
            text.setDefaultBackground(background);
            if (!background) {
                text.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            }
            text.setLineWidth(512);
            // The entity's view range is derived from the configured range divided by 64, with a
            // floor of 1. For example, 32 gives 1.0 and 512 gives 8.0, and an unlimited range (0)
            // also uses 8.
            text.setViewRange(viewRange == 0.0D ? 8.0f : (float) Math.max(1.0D, viewRange / 64.0D));
            // Not persistent, so the displays are not saved with the chunk.
            text.setPersistent(false);
            text.setInvulnerable(true);
            text.setSilent(true);
            text.setGravity(false);
            text.setTeleportDuration(teleportDurationTicks);
            text.setInterpolationDelay(0);
            // The interpolation duration matches the teleport duration, so movement and
            // transformation changes are spread over the same number of ticks.
            text.setInterpolationDuration(teleportDurationTicks);
            if (digits) {
                // The digits display gets a 0.02 offset on z with its scale left at 1.
                text.setTransformation(new Transformation(
                        new Vector3f(0.0F, 0.0F, 0.02F),
                        new AxisAngle4f(),
                        new Vector3f(1.0F, 1.0F, 1.0F),
                        new AxisAngle4f()));
            }
        });
        hideFromAll(target, display);
        return display;
    }

    /**
     * A teleport is issued only when the display is in another world or more than 0.001 blocks
     * (the square root of 1e-6) away. Tiny differences therefore cause no packet, and larger moves
     * use the teleport duration for smoothing.
     */
    private void trackPlayerDisplay(TextDisplay display, Location target) {
        if (display == null || !display.isValid() || target.getWorld() == null) {
            return;
        }
        Location current = display.getLocation();
        if (current.getWorld() == null || !current.getWorld().equals(target.getWorld())
                || current.distanceSquared(target) > 1.0E-6D) {
            display.teleport(target, TeleportFlag.EntityState.RETAIN_PASSENGERS);
        }
    }

    private void ensurePassenger(TextDisplay bar, TextDisplay numbers) {
        if (bar == null || !bar.isValid() || numbers == null || !numbers.isValid()) {
            return;
        }
        // The mount is made only when neither side already reports the link.
        if (numbers.getVehicle() != bar && !bar.getPassengers().contains(numbers)) {
            bar.addPassenger(numbers);
        }
    }

    /**
     * Collects the viewers who are eligible right now and applies that set to both displays. It
     * then stores the set as visibleTo, which the next call uses to hide the bar from viewers who
     * dropped out.
     */
    private void syncViewerVisibility(Player target, PlayerState state, long now) {
        Set<UUID> eligibleNow = new HashSet<>();
        for (Player viewer : target.getWorld().getPlayers()) {
            if (viewer != target
                    && withinRange(target.getLocation(), viewer.getLocation())
                    && isEligibleViewer(viewer, state, now)) {
                eligibleNow.add(viewer.getUniqueId());
            }
        }

        boolean newlyShown = syncOneDisplay(target, state.barDisplay, state.visibleTo, eligibleNow);
        newlyShown |= syncOneDisplay(target, state.numberDisplay, state.visibleTo, eligibleNow);
        // When any viewer was newly shown a display, the number display is attached to the bar
        // again.
        if (newlyShown) {
            refreshNumberAttachment(state.barDisplay, state.numberDisplay);
        }

        // visibleTo is replaced only after both displays are synced, because both calls compare
        // against the same previous set.
        state.visibleTo.clear();
        state.visibleTo.addAll(eligibleNow);
    }

    /**
     * Walks the target's world. Eligible viewers who cannot see the display are shown it, and
     * everyone else who saw it last time or can still see it, including the target, is hidden from
     * it. Returns true only if at least one viewer was newly shown the display.
     */
    private boolean syncOneDisplay(Player target, TextDisplay display, Set<UUID> previous, Set<UUID> eligible) {
        if (display == null || !display.isValid()) {
            return false;
        }
        boolean newlyShown = false;
        for (Player viewer : target.getWorld().getPlayers()) {
            UUID id = viewer.getUniqueId();
            if (viewer != target && eligible.contains(id)) {
                if (!viewer.canSee(display)) {
                    viewer.showEntity(plugin, display);
                    newlyShown = true;
                }
            } else if (previous.contains(id) || viewer.canSee(display)) {
                viewer.hideEntity(plugin, display);
            }
        }
        return newlyShown;
    }

    private void refreshNumberAttachment(TextDisplay bar, TextDisplay numbers) {
        if (bar == null || !bar.isValid() || numbers == null || !numbers.isValid()) {
            return;
        }
        // If the number display already rides the bar, it is dismounted and mounted again;
        // otherwise it is simply mounted.
        if (numbers.getVehicle() == bar) {
            bar.removePassenger(numbers);
            bar.addPassenger(numbers);
        } else {
            bar.addPassenger(numbers);
        }
    }

    /**
     * Only players in the target's current world are covered.
     */
    private void hideFromAll(Player target, TextDisplay display) {
        for (Player viewer : target.getWorld().getPlayers()) {
            viewer.hideEntity(plugin, display);
        }
    }

    /**
     * Removes both entities and resets every cache to its initial value, so a later spawn writes
     * fresh text. The state itself stays in the map.
     */
    private void removeDisplays(PlayerState state) {
        if (state.barDisplay != null) {
            hideFromAll(state.player, state.barDisplay);
            state.barDisplay.remove();
            state.barDisplay = null;
        }
        if (state.numberDisplay != null) {
            hideFromAll(state.player, state.numberDisplay);
            state.numberDisplay.remove();
            state.numberDisplay = null;
        }
        state.visibleTo.clear();
        state.lastFilledSteps = -1;
        state.lastPlayerName = null;
        state.lastShowName = false;
        state.lastRoundedHp = Integer.MIN_VALUE;
    }

    private void removeAllDisplays() {
        for (PlayerState state : states.values()) {
            removeDisplays(state);
        }
        states.clear();
    }

    private long expiryFrom(long now) {
        // Example: with a 5000 ms window, a hit at now=1000 expires at 6000; a window of 0 never
        // expires.
        return hideAfterMillis == 0 ? Long.MAX_VALUE : now + hideAfterMillis;
    }

    /**
     * Direct hits by a player and projectiles shot by a player both count; any other damager
     * yields null.
     */
    private static Player resolvePlayerAttacker(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) return player;
        if (event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    private static Attribute resolveMaxHealthAttribute() {
        try {
            return Attribute.valueOf("MAX_HEALTH");
        } catch (IllegalArgumentException ignored) {
            return Attribute.valueOf("GENERIC_MAX_HEALTH");
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Per-target data: the live displays, the trigger expiries, and the last values written, which
     * are used to skip unchanged text.
     */
    private static final class PlayerState {
        private Player player;
        private TextDisplay barDisplay;
        private TextDisplay numberDisplay;
        /**
         * Starts at 0, so the any-damage trigger is inactive until the first damage.
         */
        private long anyDamageUntil;
        private int lastFilledSteps = -1;
        private String lastPlayerName;
        private boolean lastShowName;
        private int lastRoundedHp = Integer.MIN_VALUE;
        /**
         * Maps each attacker's UUID to the epoch milliseconds until which they may see this
         * target's bar.
         */
        private final Map<UUID, Long> attackerViewers = new HashMap<>();
        /**
         * Viewers who were shown the displays in the last visibility sync.
         */
        private final Set<UUID> visibleTo = new HashSet<>();

        private PlayerState(Player player) {
            this.player = player;
        }

        /**
         * Returns as soon as it finds an active trigger. Expired attacker entries met before that
         * point are removed as a side effect, while entries after the first active one are left
         * for a later call.
         */
        private boolean hasActiveTrigger(long now, boolean anyDamageEnabled, boolean attackerEnabled) {
            if (anyDamageEnabled && anyDamageUntil >= now) {
                return true;
            }
            if (!attackerEnabled) {
                return false;
            }
            for (Iterator<Long> iterator = attackerViewers.values().iterator(); iterator.hasNext(); ) {
                if (iterator.next() >= now) {
                    return true;
                }
                iterator.remove();
            }
            return false;
        }
    }
}
