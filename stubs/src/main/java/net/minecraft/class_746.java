package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's client player (class_746): a UUID, health and absorption.
 */
public class class_746 {
    /**
     * Random here; Minecraft's comes from the game profile.
     */
    private final UUID uuid = UUID.randomUUID();
    float health = 20.0F;
    float absorption;

    public UUID method_5667() {
        return uuid;
    }

    public float method_6032() {
        return health;
    }

    public float method_6067() {
        return absorption;
    }

    public boolean method_5805() {
        return health > 0.0F;
    }
}
