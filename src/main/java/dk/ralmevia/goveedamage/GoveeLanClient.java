/*
 * Talks to LAN lights by sending small JSON datagrams over UDP. discover sends a scan to
 * SCAN_ADDRESS and gathers replies until a deadline. queryStatus sends devStatus to one address
 * and waits for that device's answer. The turn, brightness and color methods send commands and
 * read no reply. Every reply arrives on LISTEN_PORT, so both reading methods hold the static
 * LISTEN_LOCK for as long as their socket is open, which makes them take turns across all
 * instances. Each incoming packet goes through message, which pulls out its "msg" object, and then
 * parseScan or parseStatus builds the result, using defaults for missing fields.
 */
package dk.ralmevia.goveedamage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ports are fixed constants; scans go out to SCAN_PORT of the multicast group, or of the address
 * that the system property govee_damage_flash.scanAddress names, commands to COMMAND_PORT, and
 * every reply is read on LISTEN_PORT.
 */
public final class GoveeLanClient {
    private static final String MULTICAST_IP = "239.255.255.250";
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final String SCAN_ADDRESS = System.getProperty("govee_damage_flash.scanAddress", MULTICAST_IP);
    private static final int SCAN_PORT = 4001;
    private static final int LISTEN_PORT = 4002;
    private static final int COMMAND_PORT = 4003;
    /**
     * DatagramSocket.receive throws away the part of a datagram beyond this many bytes.
     */
    private static final int BUFFER_SIZE = 4096;
    /** Held while a socket is open on LISTEN_PORT, by every GoveeLanClient. */
    private static final ReentrantLock LISTEN_LOCK = new ReentrantLock();

    public List<GoveeDevice> discover(Duration timeout) {
        // Keyed by IP, so a device that answers twice is kept once. The later reply replaces the
        // earlier one, while the device keeps its place from its first reply.
        Map<String, GoveeDevice> devices = new LinkedHashMap<>();
        // The lock is taken before the try so that finally only unlocks a lock this thread holds.
        // The deadline is computed after the lock is acquired, so time spent waiting for the lock
        // does not use up the timeout.
        LISTEN_LOCK.lock();
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        try (DatagramSocket socket = listenSocket()) {
            send(socket, SCAN_ADDRESS, SCAN_PORT, "{\"msg\":{\"cmd\":\"scan\",\"data\":{\"account_topic\":\"reserve\"}}}");
            while (System.currentTimeMillis() < deadline) {
                // The remaining time is recomputed on each pass. Math.max keeps it at 1 or more,
                // because setSoTimeout treats 0 as "wait forever" and rejects negative values.
                // Example: with a 2000 ms timeout and 1500 ms already used, the next wait is 500
                // ms.
                int waitMillis = Math.max(1, (int) (deadline - System.currentTimeMillis()));
                socket.setSoTimeout(waitMillis);
                try {
                    DatagramPacket packet = receive(socket);
                    // Packets that are not valid scan replies are skipped, and the loop keeps
                    // waiting until the deadline.
                    parseScan(packet).ifPresent(device -> devices.put(device.ip(), device));
                } catch (SocketTimeoutException ignored) {
                    // A timeout means the deadline passed with no further packet.
                    break;
                }
            }
        } catch (IOException exception) {
            // Devices collected before the failure are still returned, because the map lives
            // outside the try.
            GoveeDamageFlashMod.LOGGER.warn("Govee LAN discovery failed", exception);
        } finally {
            LISTEN_LOCK.unlock();
        }
        return new ArrayList<>(devices.values());
    }

    /**
     * Returns the first devStatus reply that parses and comes from ip. The sender's address is
     * compared as dotted text, so ip must be a literal address for a reply to match.
     */
    public Optional<DeviceState> queryStatus(String ip, Duration timeout) {
        LISTEN_LOCK.lock();
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        try (DatagramSocket socket = listenSocket()) {
            // The request is sent from the bound listen socket, so it leaves from LISTEN_PORT.
            send(socket, ip, COMMAND_PORT, "{\"msg\":{\"cmd\":\"devStatus\",\"data\":{}}}");
            while (System.currentTimeMillis() < deadline) {
                int waitMillis = Math.max(1, (int) (deadline - System.currentTimeMillis()));
                socket.setSoTimeout(waitMillis);
                try {
                    DatagramPacket packet = receive(socket);
                    if (packet.getAddress().getHostAddress().equals(ip)) {
                        Optional<DeviceState> state = parseStatus(packet);
                        if (state.isPresent()) {
                            // Returning here still runs finally and the try-with-resources close,
                            // so the lock is released and the socket closed.
                            return state;
                        }
                    }
                } catch (SocketTimeoutException ignored) {
                    break;
                }
            }
        } catch (IOException exception) {
            GoveeDamageFlashMod.LOGGER.debug("Could not query Govee state for {}", ip, exception);
        } finally {
            LISTEN_LOCK.unlock();
        }
        return Optional.empty();
    }

    public void turn(String ip, boolean on) {
        sendCommand(ip, "{\"msg\":{\"cmd\":\"turn\",\"data\":{\"value\":" + (on ? 1 : 0) + "}}}");
    }

    public void brightness(String ip, int brightness) {
        // Clamped to 1..100: 0 becomes 1 and 150 becomes 100.
        sendCommand(ip, "{\"msg\":{\"cmd\":\"brightness\",\"data\":{\"value\":" + clamp(brightness, 1, 100) + "}}}");
    }

    public void color(String ip, int red, int green, int blue) {
        // Each channel is clamped to 0..255, for example 300 becomes 255. colorTemInKelvin is sent
        // as 0 next to the RGB value.
        sendCommand(ip, "{\"msg\":{\"cmd\":\"colorwc\",\"data\":{\"color\":{\"r\":"
                + clamp(red, 0, 255) + ",\"g\":" + clamp(green, 0, 255) + ",\"b\":" + clamp(blue, 0, 255)
                + "},\"colorTemInKelvin\":0}}}");
    }

    public void colorTemperature(String ip, int kelvin) {
        // Kelvin is clamped to 1000..12000, so 15000 becomes 12000. RGB is sent as all zeros.
        sendCommand(ip, "{\"msg\":{\"cmd\":\"colorwc\",\"data\":{\"color\":{\"r\":0,\"g\":0,\"b\":0},\"colorTemInKelvin\":"
                + clamp(kelvin, 1000, 12000) + "}}}");
    }

    // Each command is sent twice, 35 ms apart.
    private void sendCommand(String ip, String json) {
        // This socket binds an ephemeral port, not LISTEN_PORT, so it needs no lock.
        try (DatagramSocket socket = new DatagramSocket()) {
            send(socket, ip, COMMAND_PORT, json);
            // If the thread is interrupted the pause ends early, but the second send still
            // happens.
            sleepQuietly(35);
            send(socket, ip, COMMAND_PORT, json);
        } catch (IOException exception) {
            GoveeDamageFlashMod.LOGGER.debug("Could not send Govee LAN command to {}", ip, exception);
        }
    }

    /**
     * Created unbound so SO_REUSEADDR can be set before bind. The system hands each unicast
     * datagram to only one of the sockets bound to a port, so discover and queryStatus hold
     * LISTEN_LOCK while theirs is open, and take turns on LISTEN_PORT.
     */
    private static DatagramSocket listenSocket() throws SocketException {
        DatagramSocket socket = new DatagramSocket(null);
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(LISTEN_PORT));
        } catch (SocketException exception) {
            socket.close();
            throw exception;
        }
        return socket;
    }

    private static void send(DatagramSocket socket, String ip, int port, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // getByName can also resolve host names. Its UnknownHostException is an IOException, which
        // every caller catches.
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), port);
        socket.send(packet);
    }

    private static DatagramPacket receive(DatagramSocket socket) throws IOException {
        // A new buffer for each receive, so a packet that was returned is not overwritten by a
        // later read.
        byte[] buffer = new byte[BUFFER_SIZE];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return packet;
    }

    private static Optional<GoveeDevice> parseScan(DatagramPacket packet) {
        JsonObject msg = message(packet).orElse(null);
        if (msg == null || !"scan".equals(string(msg, "cmd"))) {
            return Optional.empty();
        }
        JsonObject data = object(msg, "data");
        if (data == null) {
            return Optional.empty();
        }
        String ip = string(data, "ip");
        // When the reply has no ip field, the datagram's sender address is used.
        if (ip == null || ip.isBlank()) {
            ip = packet.getAddress().getHostAddress();
        }
        String name = string(data, "deviceName");
        // Falls back to "name". The result can still be null, as can device and sku.
        if (name == null || name.isBlank()) {
            name = string(data, "name");
        }
        return Optional.of(new GoveeDevice(ip, string(data, "device"), string(data, "sku"), name));
    }

    private static Optional<DeviceState> parseStatus(DatagramPacket packet) {
        JsonObject msg = message(packet).orElse(null);
        if (msg == null || !"devStatus".equals(string(msg, "cmd"))) {
            return Optional.empty();
        }
        JsonObject data = object(msg, "data");
        if (data == null) {
            return Optional.empty();
        }
        // Missing onOff counts as on. Only exactly 1 means on: 0 and 2 both give off.
        boolean on = intValue(data, "onOff", 1) == 1;
        // Missing brightness gives 100, and 0 is raised to 1.
        int brightness = clamp(intValue(data, "brightness", 100), 1, 100);
        int kelvin = intValue(data, "colorTemInKelvin", 0);
        // color stays null when the reply has no color object. A channel missing inside that
        // object defaults to 255.
        Rgb color = null;
        JsonObject colorJson = object(data, "color");
        if (colorJson != null) {
            color = new Rgb(clamp(intValue(colorJson, "r", 255), 0, 255),
                    clamp(intValue(colorJson, "g", 255), 0, 255),
                    clamp(intValue(colorJson, "b", 255), 0, 255));
        }
        return Optional.of(new DeviceState(on, brightness, color, kelvin));
    }

    private static Optional<JsonObject> message(DatagramPacket packet) {
        try {
            // Only the received length is decoded, not the whole 4096-byte buffer.
            String json = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            // A syntax error, or a root that is not an object, throws a RuntimeException. The
            // catch turns that into an empty result.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonObject msg = object(root, "msg");
            return Optional.ofNullable(msg);
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Number and boolean primitives are returned as their text.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            // A string that is not a number, such as "abc", gives the fallback.
            return element.getAsInt();
        } catch (NumberFormatException | UnsupportedOperationException exception) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
