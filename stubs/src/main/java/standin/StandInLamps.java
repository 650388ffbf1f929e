package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for Govee lamps on the LAN API, each on its own loopback address. Scans are heard on
 * port 4001 of the scan address and answered from each lamp's address to the sender at port 4002;
 * commands are heard on port 4003 of each lamp's address, and devStatus is answered the same way.
 * Each message heard prints one line with the lamp and its state after it.
 *
 * <pre>java standin.StandInLamps [--scan 127.0.0.1] ip=127.0.0.2,sku=H6061[,name=Desk][,color=R:G:B|,kelvin=K] ...</pre>
 */
public final class StandInLamps implements AutoCloseable {
    private static final int SCAN_PORT = 4001;
    private static final int REPLY_PORT = 4002;
    private static final int COMMAND_PORT = 4003;

    public final List<Lamp> lamps = new ArrayList<>();
    /** Every line printed, in order. */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private final Consumer<String> out;

    public static void main(String[] args) throws Exception {
        boolean scanGiven = args.length > 1 && args[0].equals("--scan");
        StandInLamps lamps = new StandInLamps(scanGiven ? args[1] : "127.0.0.1",
                List.of(args).subList(scanGiven ? 2 : 0, args.length), System.out::println);
        System.out.println("Stand-in lamps: " + lamps.lamps.stream().map(lamp -> lamp + " " + lamp.state()).collect(Collectors.joining("; ")));
        Thread.currentThread().join();
    }

    public StandInLamps(String scanAddress, List<String> specs, Consumer<String> out) throws IOException {
        this.out = out;
        for (String spec : specs) {
            lamps.add(new Lamp(spec));
        }
        // Scans arrive on a unicast address here; real lamps listen for them on a multicast group.
        listen(new InetSocketAddress(scanAddress, SCAN_PORT), (socket, sender, message) -> {
            if ("scan".equals(message.get("cmd").getAsString())) {
                for (Lamp lamp : lamps) {
                    send(lamp.socket, sender, "scan", lamp.scanData());
                }
                print(scanAddress + " heard scan, answered for "
                        + lamps.stream().map(lamp -> lamp.ip).collect(Collectors.joining(", ")));
            }
        });
        for (Lamp lamp : lamps) {
            lamp.socket = listen(new InetSocketAddress(lamp.ip, COMMAND_PORT), (socket, sender, message) -> lamp.hear(sender, message));
        }
    }

    /**
     * Returns once every listening thread has ended, and with it the sockets' hold on their ports.
     */
    @Override
    public void close() throws InterruptedException {
        sockets.forEach(DatagramSocket::close);
        for (Thread thread : threads) {
            thread.join();
        }
    }

    private interface Handler {
        void handle(DatagramSocket socket, SocketAddress sender, JsonObject message) throws IOException;
    }

    private DatagramSocket listen(InetSocketAddress address, Handler handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(address);
        sockets.add(socket);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    String json = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                    JsonObject message = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("msg");
                    SocketAddress sender = new InetSocketAddress(packet.getAddress(), REPLY_PORT);
                    handler.handle(socket, sender, message);
                } catch (IOException | RuntimeException exception) {
                    if (!socket.isClosed()) {
                        print(address + " could not handle a message: " + exception);
                    }
                }
            }
        }, "Stand-in lamp " + address);
        thread.setDaemon(true);
        thread.start();
        threads.add(thread);
        return socket;
    }

    private static void send(DatagramSocket socket, SocketAddress target, String cmd, JsonObject data) throws IOException {
        JsonObject msg = new JsonObject();
        msg.addProperty("cmd", cmd);
        msg.add("data", data);
        JsonObject root = new JsonObject();
        root.add("msg", msg);
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, target));
    }

    private void print(String line) {
        heard.add(line);
        out.accept(line);
    }

    public final class Lamp {
        public final String ip;
        public final String sku;
        public final String name;
        private DatagramSocket socket;
        private boolean on = true;
        private int brightness = 100;
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int kelvin;

        /**
         * A spec such as "ip=127.0.0.2,sku=H6061,name=Desk,color=255:120:0" or "...,kelvin=4000".
         */
        Lamp(String spec) {
            Map<String, String> values = Stream.of(spec.split(","))
                    .map(part -> part.split("=", 2))
                    .collect(Collectors.toMap(pair -> pair[0].trim(), pair -> pair.length > 1 ? pair[1].trim() : ""));
            this.ip = values.get("ip");
            this.sku = values.getOrDefault("sku", "H6061");
            this.name = values.getOrDefault("name", "");
            if (values.containsKey("color")) {
                String[] rgb = values.get("color").split(":");
                setColor(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            }
            this.kelvin = Integer.parseInt(values.getOrDefault("kelvin", "0"));
        }

        private void setColor(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        /**
         * No firmware version fields are sent, which real scan replies carry, and the device id is
         * built from the IP.
         */
        private JsonObject scanData() {
            JsonObject data = new JsonObject();
            data.addProperty("ip", ip);
            data.addProperty("device", "standin:" + ip);
            data.addProperty("sku", sku);
            data.addProperty("deviceName", name);
            return data;
        }

        private synchronized void hear(SocketAddress sender, JsonObject message) throws IOException {
            String cmd = message.get("cmd").getAsString();
            JsonObject data = message.getAsJsonObject("data");
            switch (cmd) {
                case "turn" -> on = data.get("value").getAsInt() == 1;
                // Any value is stored; a real lamp takes 1 to 100.
                case "brightness" -> brightness = data.get("value").getAsInt();
                case "colorwc" -> {
                    kelvin = data.get("colorTemInKelvin").getAsInt();
                    JsonObject color = data.getAsJsonObject("color");
                    if (kelvin == 0) {
                        setColor(color.get("r").getAsInt(), color.get("g").getAsInt(), color.get("b").getAsInt());
                    }
                }
                case "devStatus" -> {
                    JsonObject status = new JsonObject();
                    status.addProperty("onOff", on ? 1 : 0);
                    status.addProperty("brightness", brightness);
                    JsonObject color = new JsonObject();
                    color.addProperty("r", red);
                    color.addProperty("g", green);
                    color.addProperty("b", blue);
                    status.add("color", color);
                    status.addProperty("colorTemInKelvin", kelvin);
                    send(socket, sender, "devStatus", status);
                }
                default -> {
                }
            }
            print(this + " heard " + cmd + " -> " + state());
        }

        /**
         * Such as "on, brightness 100, color 255,0,0", or "..., kelvin 4000" in colour temperature.
         */
        public synchronized String state() {
            return (on ? "on" : "off") + ", brightness " + brightness
                    + (kelvin > 0 ? ", kelvin " + kelvin : ", color " + red + "," + green + "," + blue);
        }

        @Override
        public String toString() {
            return ip + " (" + sku + (name.isEmpty() ? "" : " " + name) + ")";
        }
    }
}
