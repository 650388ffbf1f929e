/*
 * A test-only client entrypoint that calls openNextTick during client initialisation, so the
 * screen opens without any command.
 */
package example.opener;

import dk.ralmevia.goveedamage.GoveeSetupScreenOpener;

import net.fabricmc.api.ClientModInitializer;

/**
 * Another mod, for the tests: its client entrypoint opens the setup screen through the public call.
 */
public final class OpenSetupScreenMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        GoveeSetupScreenOpener.openNextTick();
    }
}
