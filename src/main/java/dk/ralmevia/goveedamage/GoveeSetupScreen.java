/*
 * Builds an editor for per-device light actions. It loads the saved device list and shows one
 * selected device at a time, with color, duration, trigger and idle-rainbow controls, then writes
 * changes back through GoveeConfig. The in-memory action holds the selected device's settings. The
 * toggle buttons change it directly, while the number fields are read only when save runs.
 * Switching device, Save and Test all save first, and Test then flashes the chosen color on a
 * background task before restoring the light's earlier state.
 */
package dk.ralmevia.goveedamage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class GoveeSetupScreen extends class_437 {
    private final class_437 parent;
    /**
     * Immutable snapshot from loadDevices; it is empty when nothing is saved, which each handler
     * checks before indexing.
     */
    private List<GoveeDevice> devices = List.of();
    /**
     * Index into devices, kept in range by loadDevices and by the wraparound in select.
     */
    private int selectedIndex;
    /**
     * Settings being edited for the selected device; updateFields replaces them from config and
     * save rebuilds them from the fields.
     */
    private GoveeDeviceAction action = GoveeDeviceAction.defaultFor("");

    private class_342 redField;
    private class_342 greenField;
    private class_342 blueField;
    private class_342 durationField;

    private class_4185 damageButton;
    private class_4185 lowHealthButton;
    private class_4185 deathButton;
    private class_4185 rainbowButton;

    public GoveeSetupScreen(class_437 parent) {
        super(class_2561.method_43470("Govee Setup"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Devices are loaded before the widgets are built so that updateFields at the end has a
        // list to read from.
        loadDevices();

        int centerX = field_22789 / 2;
        int top = 38;
        int fieldY = 92;

        method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> select(-1)).method_46434(centerX - 150, top, 28, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> select(1)).method_46434(centerX + 122, top, 28, 20).method_46431());

        class_327 textRenderer = class_310.method_1551().field_1772;
        redField = numberField(textRenderer, centerX - 110, fieldY, 55, "255");
        greenField = numberField(textRenderer, centerX - 25, fieldY, 55, "0");
        blueField = numberField(textRenderer, centerX + 60, fieldY, 55, "0");
        durationField = numberField(textRenderer, centerX - 45, 132, 90, "450");

        method_37063(redField);
        method_37063(greenField);
        method_37063(blueField);
        method_37063(durationField);

        damageButton = method_37063(class_4185.method_46430(class_2561.method_43473(), button -> toggle(GoveeTrigger.DAMAGE)).method_46434(centerX - 150, 172, 95, 20).method_46431());
        lowHealthButton = method_37063(class_4185.method_46430(class_2561.method_43473(), button -> toggle(GoveeTrigger.LOW_HEALTH)).method_46434(centerX - 47, 172, 95, 20).method_46431());
        deathButton = method_37063(class_4185.method_46430(class_2561.method_43473(), button -> toggle(GoveeTrigger.DEATH)).method_46434(centerX + 55, 172, 95, 20).method_46431());
        // Only flips the in-memory flag; it is written out on the next save.
        rainbowButton = method_37063(class_4185.method_46430(class_2561.method_43473(), button -> {
            action = action.withIdleRainbow(!action.idleRainbow());
            updateTriggerButtons();
        }).method_46434(centerX - 75, 204, 150, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Save"), button -> save()).method_46434(centerX - 150, field_22790 - 52, 70, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Test"), button -> {
            // Saving first makes the test use the values currently typed in the fields rather than
            // the last stored ones.
            save();
            testSelected();
        }).method_46434(centerX - 72, field_22790 - 52, 70, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419()).method_46434(centerX + 80, field_22790 - 52, 70, 20).method_46431());

        // Runs after all buttons exist, so updateTriggerButtons can set their labels.
        updateFields();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int centerX = field_22789 / 2;
        class_327 textRenderer = class_310.method_1551().field_1772;
        context.method_27534(textRenderer, field_22785, centerX, 14, 0xFFFFFF);

        // With no devices, only the title and this hint are drawn on top of the widgets.
        if (devices.isEmpty()) {
            context.method_27534(textRenderer, class_2561.method_43470("No devices saved. Run /setup scan first."), centerX, 68, 0xFF5555);
            return;
        }

        GoveeDevice device = devices.get(selectedIndex);
        context.method_27534(textRenderer, class_2561.method_43470(device.describe()), centerX, 64, 0xFFFFFF);

        context.method_27535(textRenderer, class_2561.method_43470("R"), centerX - 110, 80, 0xFF7777);
        context.method_27535(textRenderer, class_2561.method_43470("G"), centerX - 25, 80, 0x77FF77);
        context.method_27535(textRenderer, class_2561.method_43470("B"), centerX + 60, 80, 0x7777FF);
        context.method_27534(textRenderer, class_2561.method_43470("Duration ms"), centerX, 120, 0xFFFFFF);
        context.method_27534(textRenderer, class_2561.method_43470("Triggers"), centerX, 160, 0xFFFFFF);
        context.method_27534(textRenderer, class_2561.method_43470("Idle"), centerX, 196, 0xFFFFFF);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    private class_342 numberField(class_327 textRenderer, int x, int y, int width, String value) {
        class_342 field = new class_342(textRenderer, x, y, width, 20, class_2561.method_43473());
        field.method_1880(5);
        field.method_1852(value);
        return field;
    }

    private void loadDevices() {
        GoveeConfig config = GoveeConfig.load();
        List<GoveeDevice> loaded = new ArrayList<>();
        for (String ip : config.deviceIps) {
            loaded.add(config.deviceForIp(ip));
        }
        // If the list shrank since the last load, the index is pulled back to the last entry, or
        // to 0 when the list is empty.
        devices = List.copyOf(loaded);
        if (selectedIndex >= devices.size()) {
            selectedIndex = Math.max(0, devices.size() - 1);
        }
    }

    private void select(int delta) {
        // Saves the current device before moving so its edits are not lost when updateFields
        // reloads the next one.
        save();
        if (devices.isEmpty()) {
            return;
        }
        // floorMod wraps both ways; for example, index 0 with delta -1 and three devices gives 2.
        selectedIndex = Math.floorMod(selectedIndex + delta, devices.size());
        updateFields();
    }

    private void toggle(GoveeTrigger trigger) {
        action = action.withTrigger(trigger, !action.enabledFor(trigger));
        updateTriggerButtons();
    }

    private void updateFields() {
        if (devices.isEmpty()) {
            return;
        }
        GoveeConfig config = GoveeConfig.load();
        GoveeDevice device = devices.get(selectedIndex);
        // Reloads config each time so the fields show what is stored, not leftover edits from
        // another device.
        action = config.actionFor(device.ip());
        redField.method_1852(Integer.toString(action.red()));
        greenField.method_1852(Integer.toString(action.green()));
        blueField.method_1852(Integer.toString(action.blue()));
        durationField.method_1852(Integer.toString(action.durationMillis()));
        updateTriggerButtons();
    }

    private void updateTriggerButtons() {
        // The buttons are null until the widgets are built, so any earlier call just skips
        // relabeling.
        if (damageButton == null) {
            return;
        }
        damageButton.method_25355(toggleText("Damage", action.damage()));
        lowHealthButton.method_25355(toggleText("Low HP", action.lowHealth()));
        deathButton.method_25355(toggleText("Death", action.death()));
        rainbowButton.method_25355(toggleText("Idle rainbow", action.idleRainbow()));
    }

    private class_2561 toggleText(String label, boolean enabled) {
        return class_2561.method_43470((enabled ? "[x] " : "[ ] ") + label);
    }

    private void save() {
        if (devices.isEmpty()) {
            return;
        }
        GoveeDevice device = devices.get(selectedIndex);
        // Colors clamp to 0–255 and duration to 50–10000 ms. Unparsable text falls back to 255/0/0
        // and 450 ms, which matches the field defaults. The trigger and rainbow flags are carried
        // over from the current action.
        action = new GoveeDeviceAction(
            device.ip(),
            parse(redField.method_1882(), 255, 0, 255),
            parse(greenField.method_1882(), 0, 0, 255),
            parse(blueField.method_1882(), 0, 0, 255),
            parse(durationField.method_1882(), 450, 50, 10000),
            action.damage(),
            action.lowHealth(),
            action.death(),
            action.idleRainbow()
        );
        GoveeConfig.saveAction(action);
        GoveeDamageFlashMod.reload();
    }

    private void testSelected() {
        if (devices.isEmpty()) {
            return;
        }
        GoveeDevice device = devices.get(selectedIndex);
        // Copied to a local so the background task keeps these values even if action is replaced
        // while it runs.
        GoveeDeviceAction testAction = action;
        GoveeConfig config = GoveeConfig.load();
        // Idle rainbow is paused for the flash length plus one second, so 450 ms gives 1450 ms,
        // leaving time for the restore step.
        GoveeDamageFlashMod.pauseIdleRainbow(action.durationMillis() + 1000L);
        // The network calls and the sleep run off the calling thread, so the screen does not wait
        // for the flash duration.
        CompletableFuture.runAsync(() -> {
            GoveeLanClient client = new GoveeLanClient();
            // Status is read before anything is changed so the light can be put back afterwards.
            Optional<DeviceState> state = client.queryStatus(device.ip(), config.statusTimeout());
            client.turn(device.ip(), true);
            client.brightness(device.ip(), 100);
            client.color(device.ip(), testAction.red(), testAction.green(), testAction.blue());
            sleepQuietly(testAction.durationMillis());
            if (state.isPresent()) {
                restoreKnownState(client, device.ip(), state.get());
            } else {
                // Without a known earlier state, the light is simply switched off.
                client.turn(device.ip(), false);
            }
        });
    }

    private void restoreKnownState(GoveeLanClient client, String ip, DeviceState state) {
        // A light that was on gets its brightness back, then its color temperature if one was
        // reported, or otherwise its RGB color when present.
        if (state.on()) {
            client.brightness(ip, state.brightness());
            if (state.hasColorTemperature()) {
                client.colorTemperature(ip, state.colorTemperatureKelvin());
            } else if (state.color() != null) {
                client.color(ip, state.color().r(), state.color().g(), state.color().b());
            }
        } else {
            client.turn(ip, false);
        }
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag; the restore step after the sleep still runs.
            Thread.currentThread().interrupt();
        }
    }

    private int parse(String value, int fallback, int min, int max) {
        try {
            int parsed = Integer.parseInt(value.trim());
            // Clamps into range: for example, parse("300", 255, 0, 255) returns 255, and " 42 "
            // returns 42 after trimming.
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
