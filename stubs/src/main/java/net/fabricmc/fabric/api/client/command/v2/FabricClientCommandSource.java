package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/**
 * Stand-in for Fabric API's client command source: feedback goes to the chat.
 */
public interface FabricClientCommandSource {
    /**
     * Fabric's source also has sendError, getClient and getPlayer.
     */
    void sendFeedback(class_2561 message);
}
