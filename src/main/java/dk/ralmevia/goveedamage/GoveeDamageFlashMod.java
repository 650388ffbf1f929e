/*
 * Client entry point: at start it loads the config, starts a flash controller and registers the
 * setup command and screen opener. The static methods forward triggers and rainbow pauses to the
 * current controller and do nothing before one exists. reload stops the old controller before
 * building the new one, so tasks queued under old settings do not run alongside the new ones.
 */
package dk.ralmevia.goveedamage;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GoveeDamageFlashMod implements ClientModInitializer {
    public static final String MOD_ID = "govee_damage_flash";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static GoveeFlashController controller;

    @Override
    public void onInitializeClient() {
        reload();
        GoveeSetupCommand.register();
        GoveeSetupScreenOpener.register();
        LOGGER.info("Govee Damage Flash loaded");
    }

    public static void reload() {
        GoveeConfig config = GoveeConfig.load();
        if (controller != null) {
            controller.stop();
        }
        controller = new GoveeFlashController(config);
        controller.start();
    }

    public static void pauseIdleRainbow(long millis) {
        // Reading the field once into a local keeps the check and the call on the same instance
        // even if reload swaps it meanwhile.
        GoveeFlashController activeController = controller;
        if (activeController != null) {
            activeController.pauseIdleRainbow(millis);
        }
    }

    public static void flashDamage() {
        flash(GoveeTrigger.DAMAGE);
    }

    public static void flashLowHealth() {
        flash(GoveeTrigger.LOW_HEALTH);
    }

    public static void flashDeath() {
        flash(GoveeTrigger.DEATH);
    }

    private static void flash(GoveeTrigger trigger) {
        GoveeFlashController activeController = controller;
        if (activeController != null) {
            activeController.flash(trigger);
        }
    }

}
