/*
 * Drives the lights from game triggers and an idle rainbow. Every network call runs on one daemon
 * scheduler thread, so flashes, restores, rainbow ticks and discovery never overlap and most
 * fields need no locking; only the rainbow pause is set from other threads, hence volatile and
 * synchronized. flash queues flashNow, which colors each device enabled for the trigger, schedules
 * a restore of its prior state after its duration and pauses the rainbow. The device list merges
 * configured IPs with the latest discovery, rescanned when empty or stale. stop calls shutdownNow,
 * so a controller is not restarted; reload builds a new one.
 */
package dk.ralmevia.goveedamage;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class GoveeFlashController {
    private final GoveeConfig config;
    private final GoveeLanClient client = new GoveeLanClient();
    /**
     * A daemon thread so pending tasks never keep the game process alive on exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Govee Damage Flash LAN");
        thread.setDaemon(true);
        return thread;
    });
    private final CopyOnWriteArrayList<GoveeDevice> discoveredDevices = new CopyOnWriteArrayList<>();
    /**
     * Each flash takes the next number; a delayed restore runs only if no later flash has started,
     * so an older restore cannot cover a newer flash, for example a 2000 ms flash superseded by
     * another 800 ms later.
     */
    private final AtomicLong flashSequence = new AtomicLong();

    /**
     * Starting at the epoch makes the first check stale, so with autodiscovery on, the first flash
     * or tick scans even when manual IPs exist.
     */
    private Instant lastDiscovery = Instant.EPOCH;
    private long lastFlashMillis;
    private volatile long pauseIdleRainbowUntilMillis;
    private int rainbowHue;
    /**
     * Limits the no-devices warning to once until devices are found again.
     */
    private boolean warnedNoDevices;

    public GoveeFlashController(GoveeConfig config) {
        this.config = config;
    }

    /**
     * Both tasks share the single thread, so the startup scan runs before the first rainbow tick,
     * which comes one step after start.
     */
    public void start() {
        if (config.enabled && config.autoDiscover && config.scanOnStart) {
            executor.execute(this::refreshDevices);
        }
        if (config.enabled) {
            executor.scheduleAtFixedRate(
                    this::idleRainbowTick,
                    config.idleRainbowStepMillis,
                    config.idleRainbowStepMillis,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    public void stop() {
        executor.shutdownNow();
    }

    /**
     * Taking the max keeps a longer pause already requested; synchronized makes the
     * read-and-update atomic across callers.
     */
    public synchronized void pauseIdleRainbow(long millis) {
        pauseIdleRainbowUntilMillis = Math.max(pauseIdleRainbowUntilMillis, System.currentTimeMillis() + millis);
    }

    public void flash(GoveeTrigger trigger) {
        if (!config.enabled) {
            return;
        }
        executor.execute(() -> flashNow(trigger));
    }

    private void flashNow(GoveeTrigger trigger) {
        long now = System.currentTimeMillis();
        // lastFlashMillis starts at 0, so the first flash always passes. Triggers within
        // cooldownMillis of the last flash that reached a device are dropped, not queued.
        if (now - lastFlashMillis < config.cooldownMillis) {
            return;
        }

        List<GoveeDevice> devices = devices();
        // A rescan runs on this thread before any light is changed, so it delays the flash by the
        // scan time.
        if (config.autoDiscover && shouldRediscover(devices)) {
            refreshDevices();
            devices = devices();
        }

        if (devices.isEmpty()) {
            if (!warnedNoDevices) {
                warnedNoDevices = true;
                GoveeDamageFlashMod.LOGGER.warn("No Govee LAN devices found. Add deviceIps in the config or check LAN Control/firewall.");
            }
            return;
        }
        warnedNoDevices = false;

        long sequence = flashSequence.incrementAndGet();
        int maxDuration = 0;
        for (GoveeDevice device : devices) {
            GoveeDeviceAction action = config.actionFor(device.ip());
            if (!action.enabledFor(trigger)) {
                continue;
            }

            maxDuration = Math.max(maxDuration, action.durationMillis());
            // The status is read before the color changes so the restore has the prior state; an
            // empty result leads to the fallback color, or to nothing if that is off.
            Optional<DeviceState> state = config.restoreOriginalState
                    ? client.queryStatus(device.ip(), config.statusTimeout())
                    : Optional.empty();

            client.turn(device.ip(), true);
            client.brightness(device.ip(), config.redBrightness);
            client.color(device.ip(), action.red(), action.green(), action.blue());

            // Rainbow devices are not restored; the next rainbow tick after the pause recolors
            // them.
            if (!action.idleRainbow()) {
                executor.schedule(() -> restoreDevice(sequence, device.ip(), state), action.durationMillis(), TimeUnit.MILLISECONDS);
            }
        }
        if (maxDuration > 0) {
            // A trigger that no device has enabled starts no cooldown, so the low-health trigger
            // that follows damage on the same tick still flashes.
            lastFlashMillis = now;
            // Holds off the rainbow at least until the longest flash ends, plus 250 ms. For
            // example, 450 ms pauses it for 700 ms, and a longer pause already asked for stays. If
            // no device has this trigger enabled, the pause is unchanged.
            pauseIdleRainbow(maxDuration + 250L);
        }
    }

    /**
     * Also runs the rediscovery check, so rescans happen while idle, not only on triggers.
     */
    private void idleRainbowTick() {
        if (System.currentTimeMillis() < pauseIdleRainbowUntilMillis) {
            return;
        }

        List<GoveeDevice> devices = devices();
        if (config.autoDiscover && shouldRediscover(devices)) {
            refreshDevices();
            devices = devices();
        }
        if (devices.isEmpty()) {
            return;
        }

        Rgb color = hsvToRgb(rainbowHue, 1.0F, 1.0F);
        // Steps 8 degrees, wrapping from 352 back to 0, so one cycle is 45 ticks, or 135 s at the
        // default 3000 ms step; the hue advances even when no device joins the rainbow.
        rainbowHue = (rainbowHue + 8) % 360;

        for (GoveeDevice device : devices) {
            GoveeDeviceAction action = config.actionFor(device.ip());
            if (!action.idleRainbow()) {
                continue;
            }
            client.turn(device.ip(), true);
            client.brightness(device.ip(), config.idleRainbowBrightness);
            client.color(device.ip(), color.r(), color.g(), color.b());
        }
    }

    /**
     * Skips the restore if a later flash has started, as flashSequence is then ahead.
     */
    private void restoreDevice(long sequence, String ip, Optional<DeviceState> state) {
        if (sequence != flashSequence.get()) {
            return;
        }

        if (state.isPresent()) {
            restoreKnownState(ip, state.get());
        } else if (config.restoreFallbackOnUnknown) {
            client.brightness(ip, config.fallbackBrightness);
            client.color(ip, config.fallbackRed, config.fallbackGreen, config.fallbackBlue);
        }
    }

    /**
     * A light that was off is turned off again; one that was on gets its color temperature back
     * when kelvin is above zero, otherwise its color.
     */
    private void restoreKnownState(String ip, DeviceState state) {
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

    /**
     * An empty list always rescans, so with no devices every flash and tick scans; otherwise only
     * after rediscoverSeconds, 300 s by default.
     */
    private boolean shouldRediscover(List<GoveeDevice> devices) {
        if (devices.isEmpty()) {
            return true;
        }
        Duration age = Duration.between(lastDiscovery, Instant.now());
        return age.compareTo(config.rediscoverAfter()) > 0;
    }

    /**
     * The list is replaced even by an empty result, dropping earlier finds, while configured IPs
     * still come through devices(); lastDiscovery updates either way.
     */
    private void refreshDevices() {
        List<GoveeDevice> devices = client.discover(config.scanTimeout()).stream()
                .filter(device -> config.acceptsSku(device.sku()))
                .toList();
        discoveredDevices.clear();
        discoveredDevices.addAll(devices);
        lastDiscovery = Instant.now();
        if (!devices.isEmpty()) {
            String found = devices.stream().map(GoveeDevice::describe).reduce((left, right) -> left + ", " + right).orElse("");
            GoveeDamageFlashMod.LOGGER.info("Discovered Govee LAN devices: {}", found);
        }
    }

    /**
     * Configured IPs come first in config order, and a discovered device with the same IP is
     * skipped, so stored names and SKUs win.
     */
    private List<GoveeDevice> devices() {
        Map<String, GoveeDevice> devicesByIp = new LinkedHashMap<>();
        for (String ip : config.deviceIps) {
            devicesByIp.put(ip, config.deviceForIp(ip));
        }
        for (GoveeDevice device : discoveredDevices) {
            devicesByIp.putIfAbsent(device.ip(), device);
        }
        return new ArrayList<>(devicesByIp.values());
    }

    /**
     * Standard sector conversion of hue in degrees: hue 120 gives huePrime 2.0 and x 0, so (0,
     * 255, 0); hue 30 gives x 0.5, so (255, 128, 0) after rounding.
     */
    private Rgb hsvToRgb(int hue, float saturation, float value) {
        float chroma = value * saturation;
        float huePrime = hue / 60.0F;
        float x = chroma * (1.0F - Math.abs((huePrime % 2.0F) - 1.0F));
        float red = 0.0F;
        float green = 0.0F;
        float blue = 0.0F;

        if (huePrime < 1.0F) {
            red = chroma;
            green = x;
        } else if (huePrime < 2.0F) {
            red = x;
            green = chroma;
        } else if (huePrime < 3.0F) {
            green = chroma;
            blue = x;
        } else if (huePrime < 4.0F) {
            green = x;
            blue = chroma;
        } else if (huePrime < 5.0F) {
            red = x;
            blue = chroma;
        } else {
            red = chroma;
            blue = x;
        }

        // Lifts all channels for lower value; with saturation and value 1, as the rainbow passes,
        // it is 0.
        float match = value - chroma;
        return new Rgb(
                Math.round((red + match) * 255.0F),
                Math.round((green + match) * 255.0F),
                Math.round((blue + match) * 255.0F)
        );
    }

}
