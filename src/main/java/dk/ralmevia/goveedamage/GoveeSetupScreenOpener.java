/*
 * Opens the setup screen, with no parent, at the end of a client tick after openNextTick asks for
 * it, using one tick listener.
 */
package dk.ralmevia.goveedamage;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

public final class GoveeSetupScreenOpener {
    private static boolean registered;
    private static boolean pending;

    private GoveeSetupScreenOpener() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!pending) {
                return;
            }
            pending = false;
            client.method_1507(new GoveeSetupScreen(null));
        });
    }

    public static void openNextTick() {
        class_310 client = class_310.method_1551();
        // The flag is set on the client thread; the tick listener then clears it and opens the
        // screen once.
        client.execute(() -> pending = true);
    }
}
