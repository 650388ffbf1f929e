package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

/**
 * Stand-in for Fabric API's client command registration; the stand-in launcher fires it once with
 * the client's dispatcher. No registry access is handed on.
 */
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback listener : listeners) {
            listener.register(dispatcher, registryAccess);
        }
    });

    /**
     * Typed Object, not Fabric's CommandRegistryAccess; the launcher passes null.
     */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
