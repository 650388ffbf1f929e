/*
 * A per-device response: which color to flash, for how long, which triggers flash it and whether
 * it joins the idle rainbow. Records are immutable, so each with method returns a copy differing
 * in one field.
 */
package dk.ralmevia.goveedamage;

public record GoveeDeviceAction(
        String ip,
        int red,
        int green,
        int blue,
        int durationMillis,
        boolean damage,
        boolean lowHealth,
        boolean death,
        boolean idleRainbow
) {
    /**
     * Used whenever the config has no entry for an IP: red for 450 ms on damage only, with the
     * idle rainbow on.
     */
    public static GoveeDeviceAction defaultFor(String ip) {
        return new GoveeDeviceAction(ip, 255, 0, 0, 450, true, false, false, true);
    }

    /**
     * The switch has no default branch, so adding a trigger constant fails to compile until it is
     * handled here and in withTrigger.
     */
    public boolean enabledFor(GoveeTrigger trigger) {
        return switch (trigger) {
            case DAMAGE -> damage;
            case LOW_HEALTH -> lowHealth;
            case DEATH -> death;
        };
    }

    public GoveeDeviceAction withColor(int red, int green, int blue) {
        return new GoveeDeviceAction(ip, red, green, blue, durationMillis, damage, lowHealth, death, idleRainbow);
    }

    public GoveeDeviceAction withDuration(int durationMillis) {
        return new GoveeDeviceAction(ip, red, green, blue, durationMillis, damage, lowHealth, death, idleRainbow);
    }

    public GoveeDeviceAction withTrigger(GoveeTrigger trigger, boolean enabled) {
        return switch (trigger) {
            case DAMAGE -> new GoveeDeviceAction(ip, red, green, blue, durationMillis, enabled, lowHealth, death, idleRainbow);
            case LOW_HEALTH -> new GoveeDeviceAction(ip, red, green, blue, durationMillis, damage, enabled, death, idleRainbow);
            case DEATH -> new GoveeDeviceAction(ip, red, green, blue, durationMillis, damage, lowHealth, enabled, idleRainbow);
        };
    }

    public GoveeDeviceAction withIdleRainbow(boolean enabled) {
        return new GoveeDeviceAction(ip, red, green, blue, durationMillis, damage, lowHealth, death, enabled);
    }
}
