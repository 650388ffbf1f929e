package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's client entrypoint; the stand-in launcher calls it at client start.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
