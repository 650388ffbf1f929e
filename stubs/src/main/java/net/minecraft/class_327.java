package net.minecraft;

/**
 * Stand-in for Minecraft's TextRenderer (class_327): a text console needs no font.
 */
public class class_327 {
}
