// Stand-in for the Paper server API: a text display. It draws nothing: only what `show` prints is kept.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    private Component text = Component.empty();
    private boolean seeThrough;
    private boolean shadowed;
    private boolean defaultBackground;
    private byte textOpacity = -1;

    public TextDisplay(Location location) {
        super(location);
    }

    public enum TextAlignment {
        CENTER
    }

    public void text(Component text) {
        this.text = text;
    }

    /**
     * Ignored, unlike Paper, which stores the alignment.
     */
    public void setAlignment(TextAlignment alignment) {
    }

    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }

    public void setTextOpacity(byte textOpacity) {
        this.textOpacity = textOpacity;
    }

    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    /**
     * Dropped, unlike Paper, which sets it as the display's background colour.
     */
    public void setBackgroundColor(Color color) {
    }

    /**
     * Ignored, unlike Paper, which wraps the text at this width.
     */
    public void setLineWidth(int width) {
    }

    /** One line for `show`: the text is plain, line breaks as \n, and each glyph outside ASCII as U+XXXX. */
    @Override
    public String toString() {
        StringBuilder plain = new StringBuilder();
        appendPlain(text, plain);
        return "text_display #" + id + " at " + getLocation()
                + (getVehicle() != null ? " riding #" + getVehicle().id : "")
                + " see-through=" + seeThrough + " shadow=" + shadowed + " background=" + defaultBackground
                + " opacity=" + (textOpacity & 0xFF) + " view-range=" + viewRange
                + " teleport-ticks=" + teleportDuration + ": \"" + plain + "\"";
    }

    private static void appendPlain(Component component, StringBuilder out) {
        if (component instanceof TextComponent textComponent) {
            textComponent.content().codePoints().forEach(c -> out.append(
                    c == '\n' ? "\\n" : c < 128 ? Character.toString(c) : String.format("U+%04X", c)));
        }
        component.children().forEach(child -> appendPlain(child, out));
    }
}
