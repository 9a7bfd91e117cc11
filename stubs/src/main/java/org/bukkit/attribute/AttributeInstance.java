// Stand-in for the Paper server API: an attribute's value on one entity.
package org.bukkit.attribute;

public final class AttributeInstance {
    private final double value;

    public AttributeInstance(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
