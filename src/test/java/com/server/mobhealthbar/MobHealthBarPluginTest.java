package com.server.mobhealthbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job runs through the plug-in's main class, loaded by the stand-in server as a user starts it. */
class MobHealthBarPluginTest {
    /**
     * A and B stand 3 blocks apart on x in world w, and ABC adds C 3 blocks from A on z.
     */
    private static final String AB = "join A w 0 64 0; join B w 3 64 0";
    private static final String ABC = AB + "; join C w 0 64 3";
    /**
     * ON leaves the player-health flow map open, so callers either close it with "}" or add more
     * keys first, as ALWAYS does.
     */
    private static final String ON = "player-health: {enabled: true";
    private static final String ALWAYS = ON + ", always-visible: true}";
    /**
     * What `show` prints when neither player sees a display, in join order, because the server
     * keeps its players in a LinkedHashMap.
     */
    private static final String NOTHING = "A sees nothing\nB sees nothing\n";

    @TempDir
    File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * The path is the data folder Server.load gives the plug-in, plugins/ plus its name, so a file
     * written here is the one the plug-in reads.
     */
    private void config(String yaml) throws Exception {
        File file = new File(dir, "plugins/MobHealthBar/config.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    /**
     * With null no file is written, so the plug-in starts from the default config it saves itself,
     * as the first test checks.
     */
    private void start(String yaml) throws Exception {
        if (yaml != null) {
            config(yaml);
        }
        // Each new Server points the static Bukkit gateway at itself, so a second start in one
        // test replaces the first server.
        server = new Server(dir, new PrintStream(out, true, UTF_8));
        // The compiled classes must include plugin.yml, so the tests need a build first.
        server.load(new File("target/classes"));
    }

    /** Runs typed lines split at "; " and returns what they printed, entity ids left out. */
    private String run(String lines) {
        out.reset();
        for (String line : lines.split("; ")) {
            server.execute(line);
        }
        // Drops ids such as "#7 ", so "text_display #7 at" reads "text_display at" and "riding #3
        // see-through" reads "riding see-through", which one test matches.
        return out.toString(UTF_8).replaceAll("#\\d+ ?", "");
    }

    /** The texts of the displays the viewer sees, in the order `show` lists them. */
    private static List<String> texts(String shown, String viewer) {
        // (?m) makes ^ and $ match at each line; the captured text keeps line breaks as a
        // backslash followed by n, as TextDisplay prints them.
        Matcher matcher = Pattern.compile("(?m)^" + viewer + " sees text_display .*: \"(.*)\"$").matcher(shown);
        return matcher.results().map(result -> result.group(1)).toList();
    }

    @Test
    void defaultConfigShowsNothingAndDisableRemovesEverything() throws Exception {
        start(null);
        assertTrue(new File(dir, "plugins/MobHealthBar/config.yml").isFile());
        // With no config file the defaults show nothing, even after a hit and plain damage.
        assertEquals(NOTHING, run(AB + "; hit A B 6; damage A 2; tick 3; show"));

        start(ALWAYS);
        assertEquals(2, texts(run(AB + "; tick 2; show"), "A").size());
        // Stopping disables the plug-in, and later ticks must not bring the displays back.
        server.stop();
        assertEquals(NOTHING, run("tick 5; show"));
    }

    @Test
    void attackersAloneSeeTheTargetsBar() throws Exception {
        start(ON + "}");
        String shown = run(ABC + "; hit A B 6; shoot C A 2; shoot B B 1; tick 2; show");
        // A hit B and C shot A, so A sees B's bar and C sees A's. B only shot itself and sees
        // none. The health texts are 20 - 6 - 1 = 13 for B and 20 - 2 = 18 for A.
        assertEquals(List.of("B\\n\\nU+098E\\n ", "\\n\\n\\n13"), texts(shown, "A"));
        assertEquals(List.of("A\\n\\nU+098A\\n ", "\\n\\n\\n18"), texts(shown, "C"));
        assertTrue(shown.contains("B sees nothing"));
    }

    @Test
    void anyDamageShowsTheBarToEveryoneInRange() throws Exception {
        start(ON + ", show-on-any-damage: true}");
        String shown = run(ABC + "; damage A 10; tick 1; show");
        // Damage with no damager shows A's bar, at 20 - 10 = 10, to B and C alike but not to A.
        assertEquals(List.of("A\\n\\nU+0990\\n ", "\\n\\n\\n10"), texts(shown, "B"));
        assertEquals(texts(shown, "B"), texts(shown, "C"));
        assertTrue(shown.contains("A sees nothing"));
    }

    @Test
    void alwaysVisibleShowsBarsWithNoDamage() throws Exception {
        start(ALWAYS);
        assertEquals(List.of("B\\n\\nU+0988\\n ", "\\n\\n\\n20"), texts(run(AB + "; tick 1; show"), "A"));
    }

    @Test
    void contentFollowsNameRoundingAndHealth() throws Exception {
        start(ON + ", always-visible: true, show-name: false}\nhealth: {round-up: false}");
        String shown = run(AB + "; health B 6.4; tick 1; show");
        // With show-name off, the first text lacks the name line. With round-up off, health 6.4
        // shows as 6.
        assertEquals(List.of("\\nU+0993\\n ", "\\n\\n\\n6"), texts(shown, "A"));
        // The display rides another entity, whose id run strips.
        assertTrue(shown.contains(" riding see-through"));

        config(ALWAYS);
        // After the reload the defaults return: the name is back and 6.4 rounds up to 7. Health
        // set directly, with no event, still reaches the bar on the next tick.
        assertEquals(List.of("B\\n\\nU+0993\\n ", "\\n\\n\\n7"), texts(run("mobhealthbar reload; tick 1; show"), "A"));
        assertEquals(List.of("B\\n\\nU+0988\\n ", "\\n\\n\\n20"), texts(run("health B 20; tick 1; show"), "A"));
    }

    @Test
    void viewersOutOfRangeOrInAnotherWorldSeeNothingUntilBack() throws Exception {
        start(ALWAYS);
        run(AB);
        // At x 40, A is 37 blocks from B and sees nothing, just as from another world; coming back
        // brings both displays again.
        assertEquals(NOTHING, run("move A w 40 64 0; tick 1; show"));
        assertEquals(NOTHING, run("move A other 3 64 0; tick 1; show"));
        assertEquals(2, texts(run("move A w 0 64 0; tick 1; show"), "A").size());
        // With B at y 70 the display sits at 72.30, which is 70 plus the stub player's 1.8 height
        // plus 0.5.
        assertTrue(run("move B w 5 70 0; tick 1; show").contains("at w 5.00 72.30 0.00"));
    }

    @Test
    void barGoesAfterHideAfterSeconds() throws Exception {
        start(ON + "}\nvisibility: {hide-after-seconds: 1}");
        assertEquals(2, texts(run(AB + "; hit A B 1; tick 1; show"), "A").size());
        // wait 1.2 runs 24 ticks with 50 ms sleeps, so about 1.2 s of real time passes, which is
        // past the one-second window.
        assertEquals(NOTHING, run("wait 1.2; show"));
    }

    @Test
    void deathRemovesTheBarAndRespawnBringsItBack() throws Exception {
        start(ON + "}");
        assertEquals(2, texts(run(AB + "; hit A B 5; tick 1; show"), "A").size());
        // Death clears the bar.
        assertEquals(NOTHING, run("die B; tick 1; show"));
        // After respawning at full health, B's bar shows again without a new hit.
        assertEquals(List.of("B\\n\\nU+0988\\n ", "\\n\\n\\n20"), texts(run("respawn B; tick 1; show"), "A"));
    }

    @Test
    void quitRemovesTheQuittersDisplaysAndDropsThemAsViewer() throws Exception {
        start(ON + "}");
        String shown = run(AB + "; hit A B 1; hit B A 1; tick 1; show");
        assertEquals(2, texts(shown, "A").size());
        assertEquals(2, texts(shown, "B").size());
        // Only B's line is left: A's displays are gone, and A is no longer counted as a viewer.
        assertEquals("B sees nothing\n", run("quit A; show"));
        // A rejoins with the same offline UUID, yet neither earlier hit brings a bar back. A now
        // prints after B because rejoining puts A last in the map.
        assertEquals("B sees nothing\nA sees nothing\n", run("join A w 0 64 0; tick 1; show"));
    }

    @Test
    void reloadAppliesTheChangedConfig() throws Exception {
        start(null);
        assertEquals(NOTHING, run(AB + "; hit A B 1; tick 1; show"));
        config(ALWAYS);
        String shown = run("mobhealthbar reload; tick 1; show");
        assertTrue(shown.contains("reloaded"));
        assertEquals(2, texts(shown, "A").size());
        config("player-health: {enabled: false}");
        // Disabling in the config removes the bars at once, with no tick. The reload message line
        // is cut before comparing.
        assertEquals(NOTHING, run("mobhealthbar reload; show").replaceAll("(?m)^.*reloaded.*\n", ""));
        // A bare command makes onCommand fail, so the server prints plugin.yml's usage with
        // <command> replaced.
        assertEquals("/mobhealthbar reload\n", run("mobhealthbar"));
    }

    @Test
    void appearanceSettingsReachTheSpawnedDisplay() throws Exception {
        start(ON + ", always-visible: true, height: 1}\ndisplay: {see-through: true, shadow: false,"
                + " background: true, text-opacity: 128, view-range: 128, teleport-duration-ticks: 7}");
        // Height 1 puts the display at 64 + 1.8 + 1 = 66.80, and view-range 128 arrives as 2.0,
        // that is 128 / 64.
        assertTrue(run(AB + "; tick 1; show").contains("at w 3.00 66.80 0.00 see-through=true shadow=false"
                + " background=true opacity=128 view-range=2.0 teleport-ticks=7"));
    }

    @Test
    void settingsAreClampedAtBothEnds() throws Exception {
        start(ALWAYS.replace("}", ", height: 99}") + "\ndisplay: {text-opacity: 999, view-range: 9999}");
        // Height 99 stops at 64 + 1.8 + 5 = 70.80, opacity stops at 255 and view-range at 8.0.
        assertTrue(run(AB + "; tick 1; show").contains("at w 3.00 70.80 0.00 see-through=false shadow=true"
                + " background=false opacity=255 view-range=8.0"));

        // view-range 0 has no distance limit, and a negative window becomes 0, which never expires.
        start(ON + ", height: -9}\ndisplay: {text-opacity: -5, view-range: 0}\nvisibility: {hide-after-seconds: -3}");
        // A stands about 997 blocks from B.
        String shown = run("join A w 1000 64 0; join B w 3 64 0; hit A B 1; tick 1; show");
        // Height -9 stops at 64 + 1.8 - 2 = 63.80, and opacity -5 stops at 0.
        assertTrue(shown.contains("at w 3.00 63.80 0.00 see-through=false shadow=true background=false opacity=0 view-range=8.0"));
        assertEquals(2, texts(shown, "A").size());
    }

    @Test
    void triggersLastUpToAndIncludingTheirExpiry() throws Exception {
        // PlayerState is private to the manager, so it is built by reflection with a null player,
        // which the expiry check must do without.
        Class<?> type = Class.forName("com.server.mobhealthbar.PlayerHealthBarManager$PlayerState");
        Constructor<?> constructor = type.getDeclaredConstructor(Player.class);
        constructor.setAccessible(true);
        Object state = constructor.newInstance((Object) null);
        Field attackers = type.getDeclaredField("attackerViewers");
        Field anyDamage = type.getDeclaredField("anyDamageUntil");
        Method active = type.getDeclaredMethod("hasActiveTrigger", long.class, boolean.class, boolean.class);
        attackers.setAccessible(true);
        anyDamage.setAccessible(true);
        active.setAccessible(true);
        Map<?, ?> viewers = (Map<?, ?>) attackers.get(state);
        ((Map<UUID, Long>) viewers).put(UUID.randomUUID(), 6000L);
        // The attacker entry and the any-damage window both expire at 6000.
        anyDamage.setLong(state, 6000L);

        // Each trigger still counts at 6000, its expiry time, and stops counting at 6001. By the
        // end, the lapsed attacker entry has been removed from the map.
        assertTrue((boolean) active.invoke(state, 6000L, true, false));
        assertFalse((boolean) active.invoke(state, 6001L, true, false));
        assertTrue((boolean) active.invoke(state, 6000L, false, true));
        assertFalse((boolean) active.invoke(state, 6001L, false, true));
        assertTrue(viewers.isEmpty());
    }
}
