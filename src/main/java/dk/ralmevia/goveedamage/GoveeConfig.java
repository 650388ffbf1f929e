/*
 * Loads the mod's settings from a properties file in the Fabric config directory into final public
 * fields, writing a default file when none exists. Every value is read with a fallback, and
 * integers are floored at 1 or clamped to a range, so a malformed entry yields a usable value
 * instead of an exception. Per-device settings live under keys of the form "device.<ip>." and are
 * read only for IPs listed in deviceIps. The static save methods each re-read the file over the
 * defaults, change some keys and write the whole set back; a loaded instance never changes, so
 * saved edits apply only to the next load().
 */
package dk.ralmevia.goveedamage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

public final class GoveeConfig {
    private static final String FILE_NAME = "govee-damage-flash.properties";

    public final boolean enabled;
    public final GoveeLanguage language;
    public final boolean autoDiscover;
    public final boolean scanOnStart;
    /**
     * Comma-separated in the file, trimmed, with empty entries dropped; it also decides which IPs
     * get per-device actions, names and SKUs.
     */
    public final List<String> deviceIps;
    public final int scanMillis;
    public final int statusMillis;
    public final int flashMillis;
    public final int cooldownMillis;
    public final int idleRainbowStepMillis;
    public final int idleRainbowBrightness;
    public final int rediscoverSeconds;
    public final int redBrightness;
    public final boolean restoreOriginalState;
    public final boolean restoreFallbackOnUnknown;
    public final int fallbackBrightness;
    public final int fallbackRed;
    public final int fallbackGreen;
    public final int fallbackBlue;
    /**
     * Empty means every SKU is accepted; see acceptsSku.
     */
    public final List<String> targetSkus;
    /**
     * Holds only IPs listed in deviceIps; any other IP gets the default action through actionFor.
     */
    public final Map<String, GoveeDeviceAction> actions;
    public final Map<String, String> deviceNames;
    public final Map<String, String> deviceSkus;

    /**
     * deviceIps is assigned before loadActions and loadMetadata because they take it as their IP
     * list, and Java rejects reading a final field before it is assigned.
     */
    private GoveeConfig(Properties properties) {
        this.enabled = bool(properties, "enabled", true);
        // An unrecognised language value falls back to English instead of failing.
        this.language = GoveeLanguage.fromInput(properties.getProperty("language", "english")).orElse(GoveeLanguage.ENGLISH);
        this.autoDiscover = bool(properties, "autoDiscover", true);
        this.scanOnStart = bool(properties, "scanOnStart", true);
        this.deviceIps = csv(properties.getProperty("deviceIps", ""));
        // Zero or negative values become 1, and a non-number uses the 1200 ms default.
        this.scanMillis = positiveInt(properties, "scanMillis", 1200);
        this.statusMillis = positiveInt(properties, "statusMillis", 250);
        this.flashMillis = positiveInt(properties, "flashMillis", 450);
        this.cooldownMillis = positiveInt(properties, "cooldownMillis", 700);
        // Clamped to 100..5000 ms, so a configured 20 becomes 100 and 9000 becomes 5000.
        this.idleRainbowStepMillis = clamp(intValue(properties, "idleRainbowStepMillis", 3000), 100, 5000);
        this.idleRainbowBrightness = clamp(intValue(properties, "idleRainbowBrightness", 45), 1, 100);
        this.rediscoverSeconds = positiveInt(properties, "rediscoverSeconds", 300);
        this.redBrightness = clamp(intValue(properties, "redBrightness", 100), 1, 100);
        this.restoreOriginalState = bool(properties, "restoreOriginalState", true);
        this.restoreFallbackOnUnknown = bool(properties, "restoreFallbackOnUnknown", true);
        this.fallbackBrightness = clamp(intValue(properties, "fallbackBrightness", 40), 1, 100);
        this.fallbackRed = clamp(intValue(properties, "fallbackRed", 255), 0, 255);
        this.fallbackGreen = clamp(intValue(properties, "fallbackGreen", 255), 0, 255);
        this.fallbackBlue = clamp(intValue(properties, "fallbackBlue", 255), 0, 255);
        this.targetSkus = csv(properties.getProperty("targetSkus", ""));
        this.actions = loadActions(properties, deviceIps);
        this.deviceNames = loadMetadata(properties, deviceIps, "name");
        this.deviceSkus = loadMetadata(properties, deviceIps, "sku");
    }

    /**
     * The file is loaded on top of the defaults, so any key it lacks keeps its default value. When
     * the file is missing, the defaults are written out as a template; a read error is only
     * logged.
     */
    public static GoveeConfig load() {
        Path path = path();
        Properties properties = defaults();
        if (Files.notExists(path)) {
            saveDefaults(path, properties);
        } else {
            try (InputStream input = Files.newInputStream(path)) {
                properties.load(input);
            } catch (IOException exception) {
                GoveeDamageFlashMod.LOGGER.warn("Could not read {}, using defaults", path, exception);
            }
        }
        return new GoveeConfig(properties);
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /**
     * Records discovered devices: IPs are joined in stream order with duplicates removed, so two
     * devices sharing an IP give one entry, and autoDiscover stays on.
     */
    public static void saveDeviceIps(List<GoveeDevice> devices) {
        String ips = devices.stream().map(GoveeDevice::ip).distinct().collect(Collectors.joining(","));
        saveDeviceIps(ips, true, devices);
    }

    /**
     * Spaces are turned into commas before splitting, so "a b,,c" is stored as "a,b,c".
     * Autodiscovery is switched off and no per-device keys are written.
     */
    public static void saveManualIps(String ips) {
        String normalizedIps = String.join(",", csv(ips.replace(' ', ',')));
        saveDeviceIps(normalizedIps, false, List.of());
    }

    /**
     * Overwrites all eight per-device keys for the action's IP but does not add that IP to
     * deviceIps, so the action is read back only if the IP is listed there.
     */
    public static void saveAction(GoveeDeviceAction action) {
        Path path = path();
        Properties properties = readProperties(path);
        writeAction(properties, action);
        write(path, properties);
    }

    public static void saveLanguage(GoveeLanguage language) {
        Path path = path();
        Properties properties = readProperties(path);
        properties.setProperty("language", language.key);
        write(path, properties);
    }

    /**
     * Builds a default on each call; unlisted IPs flash red for 450 ms on damage only and join the
     * idle rainbow.
     */
    public GoveeDeviceAction actionFor(String ip) {
        return actions.getOrDefault(ip, GoveeDeviceAction.defaultFor(ip));
    }

    /**
     * Uses an empty device id, the SKU "manual" when none is stored and an empty name, which
     * GoveeDevice.describe treats as no model to show.
     */
    public GoveeDevice deviceForIp(String ip) {
        return new GoveeDevice(ip, "", deviceSkus.getOrDefault(ip, "manual"), deviceNames.getOrDefault(ip, ""));
    }

    /**
     * Forces enabled on and replaces deviceIps wholesale; device keys of IPs that drop out stay in
     * the file but are no longer read.
     */
    private static void saveDeviceIps(String ips, boolean keepAutoDiscover, List<GoveeDevice> devices) {
        Path path = path();
        Properties properties = readProperties(path);
        properties.setProperty("enabled", "true");
        properties.setProperty("deviceIps", ips);
        properties.setProperty("autoDiscover", Boolean.toString(keepAutoDiscover));
        for (GoveeDevice device : devices) {
            String prefix = devicePrefix(device.ip());
            // Blank names and SKUs are skipped so an earlier stored value is kept rather than
            // erased.
            if (device.name() != null && !device.name().isBlank()) {
                properties.setProperty(prefix + "name", device.name());
            }
            if (device.sku() != null && !device.sku().isBlank()) {
                properties.setProperty(prefix + "sku", device.sku());
            }
            // The red key serves as the marker that an action was already saved, so existing
            // per-device choices survive a rescan.
            if (!properties.containsKey(prefix + "red")) {
                writeAction(properties, GoveeDeviceAction.defaultFor(device.ip()));
            }
        }
        write(path, properties);
    }

    public Duration scanTimeout() {
        return Duration.ofMillis(scanMillis);
    }

    public Duration statusTimeout() {
        return Duration.ofMillis(statusMillis);
    }

    public Duration rediscoverAfter() {
        return Duration.ofSeconds(rediscoverSeconds);
    }

    /**
     * Compares trimmed values case-insensitively, so a target "abc1" accepts " ABC1 ". A blank SKU
     * is rejected only when the target list is non-empty.
     */
    public boolean acceptsSku(String sku) {
        if (targetSkus.isEmpty()) {
            return true;
        }
        if (sku == null || sku.isBlank()) {
            return false;
        }
        String normalized = sku.trim().toUpperCase(Locale.ROOT);
        return targetSkus.stream().anyMatch(target -> normalized.equals(target.toUpperCase(Locale.ROOT)));
    }

    /**
     * Mirrors the constructor's fallbacks; these are the values written to a new file.
     */
    private static Properties defaults() {
        Properties properties = new Properties();
        properties.setProperty("enabled", "true");
        properties.setProperty("language", "english");
        properties.setProperty("autoDiscover", "true");
        properties.setProperty("scanOnStart", "true");
        properties.setProperty("deviceIps", "");
        properties.setProperty("targetSkus", "");
        properties.setProperty("scanMillis", "1200");
        properties.setProperty("statusMillis", "250");
        properties.setProperty("flashMillis", "450");
        properties.setProperty("cooldownMillis", "700");
        properties.setProperty("idleRainbowStepMillis", "3000");
        properties.setProperty("idleRainbowBrightness", "45");
        properties.setProperty("rediscoverSeconds", "300");
        properties.setProperty("redBrightness", "100");
        properties.setProperty("restoreOriginalState", "true");
        properties.setProperty("restoreFallbackOnUnknown", "true");
        properties.setProperty("fallbackBrightness", "40");
        properties.setProperty("fallbackRed", "255");
        properties.setProperty("fallbackGreen", "255");
        properties.setProperty("fallbackBlue", "255");
        return properties;
    }

    /**
     * Used by the save methods; on a read error it returns the defaults plus whatever was read,
     * and the caller then writes that over the file, as the warning says.
     */
    private static Properties readProperties(Path path) {
        Properties properties = defaults();
        if (Files.exists(path)) {
            try (InputStream input = Files.newInputStream(path)) {
                properties.load(input);
            } catch (IOException exception) {
                GoveeDamageFlashMod.LOGGER.warn("Could not read {}, overwriting with updated setup config", path, exception);
            }
        }
        return properties;
    }

    /**
     * Each field falls back to the default action's value, and duration is clamped to 50..10000
     * ms, so a stored 5 becomes 50.
     */
    private static Map<String, GoveeDeviceAction> loadActions(Properties properties, List<String> ips) {
        Map<String, GoveeDeviceAction> actions = new LinkedHashMap<>();
        for (String ip : ips) {
            String prefix = devicePrefix(ip);
            GoveeDeviceAction fallback = GoveeDeviceAction.defaultFor(ip);
            actions.put(ip, new GoveeDeviceAction(
                    ip,
                    clamp(intValue(properties, prefix + "red", fallback.red()), 0, 255),
                    clamp(intValue(properties, prefix + "green", fallback.green()), 0, 255),
                    clamp(intValue(properties, prefix + "blue", fallback.blue()), 0, 255),
                    clamp(intValue(properties, prefix + "durationMillis", fallback.durationMillis()), 50, 10_000),
                    bool(properties, prefix + "trigger.damage", fallback.damage()),
                    bool(properties, prefix + "trigger.lowHealth", fallback.lowHealth()),
                    bool(properties, prefix + "trigger.death", fallback.death()),
                    bool(properties, prefix + "idleRainbow", fallback.idleRainbow())
            ));
        }
        return Map.copyOf(actions);
    }

    /**
     * Blank values are left out so callers' getOrDefault fallbacks apply.
     */
    private static Map<String, String> loadMetadata(Properties properties, List<String> ips, String field) {
        Map<String, String> metadata = new LinkedHashMap<>();
        for (String ip : ips) {
            String value = properties.getProperty(devicePrefix(ip) + field, "");
            if (!value.isBlank()) {
                metadata.put(ip, value);
            }
        }
        return Map.copyOf(metadata);
    }

    private static void writeAction(Properties properties, GoveeDeviceAction action) {
        String prefix = devicePrefix(action.ip());
        properties.setProperty(prefix + "red", Integer.toString(action.red()));
        properties.setProperty(prefix + "green", Integer.toString(action.green()));
        properties.setProperty(prefix + "blue", Integer.toString(action.blue()));
        properties.setProperty(prefix + "durationMillis", Integer.toString(action.durationMillis()));
        properties.setProperty(prefix + "trigger.damage", Boolean.toString(action.damage()));
        properties.setProperty(prefix + "trigger.lowHealth", Boolean.toString(action.lowHealth()));
        properties.setProperty(prefix + "trigger.death", Boolean.toString(action.death()));
        properties.setProperty(prefix + "idleRainbow", Boolean.toString(action.idleRainbow()));
    }

    /**
     * Keys look like "device.<ip>.red"; the dots inside an IP are just part of the key string.
     */
    private static String devicePrefix(String ip) {
        return "device." + ip + ".";
    }

    private static void saveDefaults(Path path, Properties properties) {
        write(path, properties);
    }

    /**
     * Creates the config directory if needed. Failures are only logged, so callers cannot tell
     * whether a save reached disk.
     */
    private static void write(Path path, Properties properties) {
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "Govee Damage Flash config");
            }
        } catch (IOException exception) {
            GoveeDamageFlashMod.LOGGER.warn("Could not write config at {}", path, exception);
        }
    }

    /**
     * Boolean.parseBoolean treats anything other than "true", ignoring case, as false, so "yes"
     * reads as false rather than the fallback.
     */
    private static boolean bool(Properties properties, String key, boolean fallback) {
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(fallback)));
    }

    private static int positiveInt(Properties properties, String key, int fallback) {
        return Math.max(1, intValue(properties, key, fallback));
    }

    /**
     * The value is trimmed first, so " 300 " parses as 300; text such as "3s", or a number beyond
     * int range, yields the fallback.
     */
    private static int intValue(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * For example, clamp(300, 1, 100) returns 100 and clamp(-5, 0, 255) returns 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * " a, ,b " gives [a, b], and an empty string gives an empty list because its single empty
     * part is skipped; the result is unmodifiable.
     */
    private static List<String> csv(String value) {
        List<String> values = new ArrayList<>();
        for (String part : value.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return List.copyOf(values);
    }
}
