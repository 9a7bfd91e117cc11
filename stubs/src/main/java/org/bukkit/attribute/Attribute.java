// Stand-in for the Paper server API: the one attribute the plug-in reads.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
