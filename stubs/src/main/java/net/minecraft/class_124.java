package net.minecraft;

/**
 * Stand-in for Minecraft's Formatting (class_124): the colours the mod uses.
 */
public enum class_124 {
    /** Yellow. */
    field_1054,
    /** Red. */
    field_1061,
    /** Grey. */
    field_1080,
    /** Green. */
    field_1060,
    /** Gold. */
    field_1075
}
