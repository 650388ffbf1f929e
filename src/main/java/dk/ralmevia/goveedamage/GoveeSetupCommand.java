/*
 * Registers the client command "setup" and its subcommands. Each handler returns 1 when it accepts
 * the input and 0 when it rejects it. Handlers that use the network run in
 * CompletableFuture.runAsync and report later through feedback, while ip, language and help finish
 * on the calling thread. Device lists come from configuredDevices, which uses saved IPs or a LAN
 * scan. scan and autoSetup save what they find and then call GoveeDamageFlashMod.reload.
 * sendTestFlash records each device's state before flashing and restores it afterwards.
 */
package dk.ralmevia.goveedamage;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class GoveeSetupCommand {
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");

    private GoveeSetupCommand() {
    }

    public static void register() {
        // "setup" on its own runs autoSetup. "sprog" leads to the same language handler with other
        // suggestions, and any word is still passed to GoveeLanguage.fromInput. "ip" takes
        // greedyString, so the rest of the line, spaces included, is one argument.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("setup")
                        .executes(context -> autoSetup(context.getSource()))
                        .then(ClientCommandManager.literal("scan")
                                .executes(context -> scan(context.getSource())))
                        .then(ClientCommandManager.literal("test")
                                .executes(context -> test(context.getSource())))
                        .then(ClientCommandManager.literal("red")
                                .executes(context -> solid(context.getSource(), 255, 0, 0, "redDone")))
                        .then(ClientCommandManager.literal("white")
                                .executes(context -> solid(context.getSource(), 255, 255, 255, "whiteDone")))
                        .then(ClientCommandManager.literal("rainbow")
                                .then(ClientCommandManager.literal("on")
                                        .executes(context -> rainbow(context.getSource(), true)))
                                .then(ClientCommandManager.literal("off")
                                        .executes(context -> rainbow(context.getSource(), false))))
                        .then(ClientCommandManager.literal("on")
                                .executes(context -> power(context.getSource(), true)))
                        .then(ClientCommandManager.literal("off")
                                .executes(context -> power(context.getSource(), false)))
                        .then(ClientCommandManager.literal("status")
                                .executes(context -> status(context.getSource())))
                        .then(ClientCommandManager.literal("language")
                                .then(ClientCommandManager.argument("language", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            for (GoveeLanguage language : GoveeLanguage.values()) {
                                                builder.suggest(language.key);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> language(context.getSource(), StringArgumentType.getString(context, "language")))))
                        .then(ClientCommandManager.literal("sprog")
                                .then(ClientCommandManager.argument("language", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            builder.suggest("engelsk");
                                            builder.suggest("svensk");
                                            builder.suggest("tysk");
                                            builder.suggest("fransk");
                                            builder.suggest("japansk");
                                            builder.suggest("russisk");
                                            builder.suggest("kinesisk");
                                            builder.suggest("finsk");
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> language(context.getSource(), StringArgumentType.getString(context, "language")))))
                        .then(ClientCommandManager.literal("ip")
                                .then(ClientCommandManager.argument("ips", StringArgumentType.greedyString())
                                        .executes(context -> manualIps(context.getSource(), StringArgumentType.getString(context, "ips")))))
                        .then(ClientCommandManager.literal("help")
                                .executes(context -> help(context.getSource())))
        ));
    }

    private static int autoSetup(FabricClientCommandSource source) {
        // Sent before the async work starts. The returned 1 only means the task began, and the
        // result is reported later.
        feedback(source, tr("scanning"), class_124.field_1054);
        CompletableFuture.runAsync(() -> {
            GoveeConfig config = GoveeConfig.load();
            List<GoveeDevice> devices = new GoveeLanClient().discover(config.scanTimeout()).stream()
                    .filter(device -> config.acceptsSku(device.sku()))
                    .toList();
            if (devices.isEmpty()) {
                feedback(source, tr("noDevicesFull"), class_124.field_1061);
                feedback(source, tr("manualIpHint"), class_124.field_1080);
                return;
            }
            // Saves, reloads, then flashes using a config loaded again after the save.
            GoveeConfig.saveDeviceIps(devices);
            GoveeDamageFlashMod.reload();
            // sendTestFlash blocks this pool thread for at least 800 ms plus the status waits, so
            // the success messages only appear after the devices are restored.
            sendTestFlash(devices, GoveeConfig.load());
            feedback(source, tr("savedDevices", devices.size(), describe(devices)), class_124.field_1060);
            feedback(source, tr("testSentAuto"), class_124.field_1060);
        });
        return 1;
    }

    private static int scan(FabricClientCommandSource source) {
        feedback(source, tr("scanning"), class_124.field_1054);
        CompletableFuture.runAsync(() -> {
            GoveeConfig config = GoveeConfig.load();
            List<GoveeDevice> devices = new GoveeLanClient().discover(config.scanTimeout()).stream()
                    .filter(device -> config.acceptsSku(device.sku()))
                    .toList();
            if (devices.isEmpty()) {
                feedback(source, tr("noDevices"), class_124.field_1061);
            } else {
                // Unlike autoSetup, a scan saves the devices but does not flash them.
                GoveeConfig.saveDeviceIps(devices);
                GoveeDamageFlashMod.reload();
                feedback(source, tr("foundSaved", describe(devices)), class_124.field_1060);
            }
        });
        return 1;
    }

    private static int test(FabricClientCommandSource source) {
        feedback(source, tr("sendingTest"), class_124.field_1054);
        CompletableFuture.runAsync(() -> {
            List<GoveeDevice> devices = configuredDevices();
            if (devices.isEmpty()) {
                feedback(source, tr("noSaved"), class_124.field_1061);
                return;
            }
            sendTestFlash(devices, GoveeConfig.load());
            feedback(source, tr("testSentTo", describe(devices)), class_124.field_1060);
        });
        return 1;
    }

    private static int solid(FabricClientCommandSource source, int red, int green, int blue, String messageKey) {
        CompletableFuture.runAsync(() -> {
            List<GoveeDevice> devices = configuredDevices();
            if (devices.isEmpty()) {
                feedback(source, tr("noSaved"), class_124.field_1061);
                return;
            }
            GoveeDamageFlashMod.pauseIdleRainbow(10_000L);
            GoveeLanClient client = new GoveeLanClient();
            // Each device gets three commands in turn, and each command is sent twice 35 ms apart.
            // Three devices therefore spend about 3 × 3 × 35 = 315 ms just in those pauses.
            for (GoveeDevice device : devices) {
                client.turn(device.ip(), true);
                client.brightness(device.ip(), 100);
                client.color(device.ip(), red, green, blue);
            }
            // The translated color name is nested inside the solidDone message.
            feedback(source, tr("solidDone", tr(messageKey), describe(devices)), class_124.field_1060);
        });
        return 1;
    }

    private static int power(FabricClientCommandSource source, boolean on) {
        CompletableFuture.runAsync(() -> {
            List<GoveeDevice> devices = configuredDevices();
            if (devices.isEmpty()) {
                feedback(source, tr("noSaved"), class_124.field_1061);
                return;
            }
            GoveeDamageFlashMod.pauseIdleRainbow(3_000L);
            GoveeLanClient client = new GoveeLanClient();
            for (GoveeDevice device : devices) {
                client.turn(device.ip(), on);
            }
            feedback(source, tr("powerDone", on ? tr("on") : tr("off"), describe(devices)), class_124.field_1060);
        });
        return 1;
    }

    private static int status(FabricClientCommandSource source) {
        feedback(source, tr("statusAsk"), class_124.field_1054);
        CompletableFuture.runAsync(() -> {
            GoveeConfig config = GoveeConfig.load();
            List<GoveeDevice> devices = configuredDevices();
            if (devices.isEmpty()) {
                feedback(source, tr("noSaved"), class_124.field_1061);
                return;
            }
            GoveeLanClient client = new GoveeLanClient();
            for (GoveeDevice device : devices) {
                // Devices are queried one after another. A silent device uses up the full
                // statusTimeout before the next one is asked.
                Optional<DeviceState> state = client.queryStatus(device.ip(), config.statusTimeout());
                if (state.isPresent()) {
                    DeviceState value = state.get();
                    feedback(source, tr("statusOk", device.describe(), value.on() ? tr("on") : tr("off"), value.brightness()),
                            class_124.field_1060);
                } else {
                    feedback(source, tr("statusNoReply", device.describe()), class_124.field_1061);
                }
            }
        });
        return 1;
    }

    private static int manualIps(FabricClientCommandSource source, String ips) {
        // A single invalid entry rejects the whole input, and 0 tells the dispatcher the command
        // failed.
        List<String> parsedIps = parseIps(ips);
        if (parsedIps.isEmpty()) {
            feedback(source, tr("invalidIps"), class_124.field_1061);
            return 0;
        }
        GoveeConfig.saveManualIps(String.join(",", parsedIps));
        GoveeDamageFlashMod.reload();
        // The list shown is read back from a fresh load, not from parsedIps.
        feedback(source, tr("savedIps", String.join(", ", GoveeConfig.load().deviceIps)), class_124.field_1060);
        feedback(source, tr("runTest"), class_124.field_1080);
        return 1;
    }

    private static int language(FabricClientCommandSource source, String input) {
        Optional<GoveeLanguage> language = GoveeLanguage.fromInput(input);
        if (language.isEmpty()) {
            feedback(source, tr("languageUnknown", GoveeLanguage.commandList()), class_124.field_1061);
            return 0;
        }
        GoveeConfig.saveLanguage(language.get());
        // The confirmation uses the newly chosen language directly instead of tr.
        feedback(source, language.get().text("languageSet", language.get().displayName), class_124.field_1060);
        return 1;
    }

    private static int rainbow(FabricClientCommandSource source, boolean enabled) {
        // When no valid IP is saved, configuredDevices scans until scanTimeout, so this runs off
        // the calling thread too.
        CompletableFuture.runAsync(() -> {
            // Loaded once. Each device's action is built from this copy, and reload runs once
            // after all the saves.
            GoveeConfig config = GoveeConfig.load();
            List<GoveeDevice> devices = configuredDevices();
            if (devices.isEmpty()) {
                feedback(source, tr("rainbowNoDevices"), class_124.field_1061);
                return;
            }
            for (GoveeDevice device : devices) {
                GoveeConfig.saveAction(config.actionFor(device.ip()).withIdleRainbow(enabled));
            }
            GoveeDamageFlashMod.reload();
            feedback(source, tr("rainbowDone", enabled ? tr("enabled") : tr("disabled"), describe(devices)), class_124.field_1060);
        });
        return 1;
    }

    private static int help(FabricClientCommandSource source) {
        // Prints the keys help0 through help8, nine lines in all.
        for (int index = 0; index <= 8; index++) {
            feedback(source, tr("help" + index), class_124.field_1075);
        }
        return 1;
    }

    // Messages are delivered on the client thread.
    private static void feedback(FabricClientCommandSource source, String message, class_124 color) {
        class_310 client = class_310.method_1551();
        client.execute(() -> source.sendFeedback(class_2561.method_43470("[Govee] " + message).method_27692(color)));
    }

    private static String tr(String key, Object... args) {
        // Calls GoveeConfig.load for every message to get the current language.
        return GoveeConfig.load().language.text(key, args);
    }

    private static String describe(List<GoveeDevice> devices) {
        // Joins the descriptions with ", ". An empty list gives "".
        return devices.stream()
                .map(GoveeDevice::describe)
                .reduce((left, right) -> left + ", " + right)
                .orElse("");
    }

    // Uses saved IPs when present, otherwise falls back to a LAN scan.
    private static List<GoveeDevice> configuredDevices() {
        GoveeConfig config = GoveeConfig.load();
        List<String> validIps = config.deviceIps.stream()
                .filter(GoveeSetupCommand::isIpv4)
                .toList();
        if (!validIps.isEmpty()) {
            return validIps.stream().map(config::deviceForIp).toList();
        }
        return new GoveeLanClient().discover(config.scanTimeout()).stream()
                .filter(device -> config.acceptsSku(device.sku()))
                .toList();
    }

    private static List<String> parseIps(String ips) {
        List<String> parsedIps = new ArrayList<>();
        for (String part : ips.split("[,\\s]+")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (!isIpv4(trimmed)) {
                return List.of();
            }
            parsedIps.add(trimmed);
        }
        return List.copyOf(parsedIps);
    }

    private static boolean isIpv4(String value) {
        return IPV4_PATTERN.matcher(value).matches();
    }

    /**
     * Expects a non-empty list; every caller checks this first.
     */
    private static void sendTestFlash(List<GoveeDevice> devices, GoveeConfig config) {
        GoveeLanClient client = new GoveeLanClient();
        // Entry i belongs to devices.get(i), and the restore loop relies on this matching order.
        List<Optional<DeviceState>> originalStates = new ArrayList<>();
        for (GoveeDevice device : devices) {
            GoveeDeviceAction action = config.actionFor(device.ip());
            // Queried before any change, so what is restored is the state before the flash. Each
            // query can wait up to statusTimeout.
            originalStates.add(client.queryStatus(device.ip(), config.statusTimeout()));
            client.turn(device.ip(), true);
            client.brightness(device.ip(), 100);
            client.color(device.ip(), action.red(), action.green(), action.blue());
        }

        // The flash lasts as long as the longest durationMillis, with at least 800 ms. Durations
        // 500 and 600 give 800, and 1200 and 3000 give 3000. The 2500 is only used for an empty
        // list.
        int duration = devices.stream()
                .map(device -> config.actionFor(device.ip()).durationMillis())
                .max(Integer::compareTo)
                .orElse(2500);
        sleepQuietly(Math.max(800, duration));

        for (int index = 0; index < devices.size(); index++) {
            GoveeDevice device = devices.get(index);
            Optional<DeviceState> state = originalStates.get(index);
            if (state.isPresent()) {
                restoreKnownState(client, device.ip(), state.get());
            } else {
                // A device that gave no status reply is switched off.
                client.turn(device.ip(), false);
            }
        }
    }

    private static void restoreKnownState(GoveeLanClient client, String ip, DeviceState state) {
        // No turn-on command is sent here, because the flash already switched the device on.
        if (state.on()) {
            client.brightness(ip, state.brightness());
            // A color temperature takes precedence over RGB. When neither applies, only brightness
            // is sent.
            if (state.hasColorTemperature()) {
                client.colorTemperature(ip, state.colorTemperatureKelvin());
            } else if (state.color() != null) {
                client.color(ip, state.color().r(), state.color().g(), state.color().b());
            }
        } else {
            client.turn(ip, false);
        }
    }

    private static void sleepQuietly(long millis) {
        // An interrupt ends the wait early, which shortens the flash.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
