/*
 * Runs at the end of each class_310 tick, tracks field_1724 and calls the GoveeDamageFlashMod
 * flash methods when its state changes. The unique fields hold the previous tick's readings and a
 * tick count. They are reset when field_1724 is null or its UUID changes. Each tick compares the
 * new readings with the stored ones, then overwrites them.
 */
package dk.ralmevia.goveedamage.mixin;

import dk.ralmevia.goveedamage.GoveeDamageFlashMod;

import java.util.UUID;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    /**
     * NaN means no earlier reading, so the first tick after a reset cannot count as damage.
     */
    @Unique private float goveeDamageFlash$lastEffectiveHealth = Float.NaN;

    @Unique private UUID goveeDamageFlash$lastPlayerUuid;

    @Unique private int goveeDamageFlash$ticksWithPlayer;

    @Unique private boolean goveeDamageFlash$wasLowHealth;
    @Unique private boolean goveeDamageFlash$wasAlive = true;

    @Inject(method = "tick", at = @At("TAIL"))
    private void goveeDamageFlash$tick(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a
        // class_310.
        class_310 client = (class_310) (Object) this;
        if (client.field_1724 == null) {
            goveeDamageFlash$lastEffectiveHealth = Float.NaN;
            goveeDamageFlash$lastPlayerUuid = null;
            goveeDamageFlash$ticksWithPlayer = 0;
            goveeDamageFlash$wasLowHealth = false;
            goveeDamageFlash$wasAlive = true;
            return;
        }

        // Reset tracking whenever a different player entity appears (e.g. respawn or world change)
        UUID playerUuid = client.field_1724.method_5667();
        if (!playerUuid.equals(goveeDamageFlash$lastPlayerUuid)) {
            goveeDamageFlash$lastPlayerUuid = playerUuid;
            goveeDamageFlash$lastEffectiveHealth = Float.NaN;
            goveeDamageFlash$ticksWithPlayer = 0;
            goveeDamageFlash$wasLowHealth = false;
            goveeDamageFlash$wasAlive = true;
        }
        goveeDamageFlash$ticksWithPlayer++;

        // Health plus absorption; flashes are suppressed during the first 20 ticks with a player
        float effectiveHealth = client.field_1724.method_6032() + client.field_1724.method_6067();
        boolean alive = client.field_1724.method_5805();

        // Example: 20.0 last tick and 17.0 on tick 25 gives 17 < 19.999, so the damage flash
        // fires; drops under 0.001 are ignored.
        if (!Float.isNaN(goveeDamageFlash$lastEffectiveHealth)
            && goveeDamageFlash$ticksWithPlayer > 20
            && alive
            && effectiveHealth < goveeDamageFlash$lastEffectiveHealth - 0.001f) {
            GoveeDamageFlashMod.flashDamage();
        }

        // The low-health flash fires only when the value crosses to 6.0 or below, such as 7 then
        // 6; staying low does not repeat it.
        boolean lowHealth = alive && effectiveHealth <= 6.0f;
        if (lowHealth && !goveeDamageFlash$wasLowHealth && goveeDamageFlash$ticksWithPlayer > 20) {
            GoveeDamageFlashMod.flashLowHealth();
        }

        if (!alive && goveeDamageFlash$wasAlive && goveeDamageFlash$ticksWithPlayer > 20) {
            GoveeDamageFlashMod.flashDeath();
        }

        // These are saved last so the checks above compare against the previous tick.
        goveeDamageFlash$lastEffectiveHealth = effectiveHealth;
        goveeDamageFlash$wasLowHealth = lowHealth;
        goveeDamageFlash$wasAlive = alive;
    }
}
