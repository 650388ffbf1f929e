/*
 * Binds plain UDP sockets on loopback addresses to act as the scan listener and the lamps. A
 * helper thread waits for the client's message and then sends scripted replies, and the test
 * checks what GoveeLanClient kept. answerOnce or answerAfter is called before the client call,
 * because the helper blocks in receive until the client sends. The replies mix in junk, other
 * commands and other senders to show which ones the client drops.
 */
package dk.ralmevia.goveedamage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * What the LAN client takes from the replies it reads; surefire points its scans at 127.0.0.1.
 */
class GoveeLanClientTest {
    /** What the test does between hearing a message and answering it. */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Once listener hears a message, each reply goes from its socket to the sender's port 4002.
     */
    private static void answerOnce(DatagramSocket listener, Object... socketsAndReplies) {
        answerAfter(listener, () -> { }, socketsAndReplies);
    }

    /**
     * Like answerOnce, with first run after the message is heard and before the replies go.
     */
    private static void answerAfter(DatagramSocket listener, Step first, Object... socketsAndReplies) {
        // Daemon, so a helper still blocked in receive when the client never sends does not keep
        // the JVM running.
        Thread thread = new Thread(() -> {
            try {
                DatagramPacket heard = new DatagramPacket(new byte[4096], 4096);
                listener.receive(heard);
                first.run();
                // socketsAndReplies alternates socket and reply; the reply is cast from index + 1.
                for (int index = 0; index < socketsAndReplies.length; index += 2) {
                    // Each reply goes to port 4002 of the sender's address, whatever port the
                    // client sent from, so the client is only heard if it listens there.
                    byte[] reply = ((String) socketsAndReplies[index + 1]).getBytes(StandardCharsets.UTF_8);
                    ((DatagramSocket) socketsAndReplies[index]).send(new DatagramPacket(reply, reply.length,
                            new InetSocketAddress(heard.getAddress(), 4002)));
                }
            } catch (Exception exception) {
                // Rethrowing only ends the helper thread; the test then sees the client come back
                // empty or time out, not this cause.
                throw new IllegalStateException(exception);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void discoverKeepsEachLampOnceAndTakesTheSendersAddressWhenTheReplyHasNone() throws Exception {
        try (DatagramSocket scan = new DatagramSocket(new InetSocketAddress("127.0.0.1", 4001));
             DatagramSocket lamp = new DatagramSocket(new InetSocketAddress("127.0.0.5", 4003))) {
            // Two scan replies from one lamp, plus junk and a devStatus reply. Only one device may
            // come back, named Desk from the later reply's deviceName; the name field Old is never
            // used.
            answerOnce(scan,
                    lamp, "{\"msg\":{\"cmd\":\"scan\",\"data\":{\"sku\":\"H6061\",\"name\":\"Old\"}}}",
                    lamp, "not json",
                    lamp, "{\"msg\":{\"cmd\":\"devStatus\",\"data\":{}}}",
                    lamp, "{\"msg\":{\"cmd\":\"scan\",\"data\":{\"sku\":\"H6061\",\"name\":\"Old\",\"deviceName\":\"Desk\"}}}");

            List<GoveeDevice> devices = new GoveeLanClient().discover(Duration.ofMillis(500));

            assertEquals(List.of(new GoveeDevice("127.0.0.5", null, "H6061", "Desk")), devices);
        }
    }

    @Test
    void queryStatusTakesOnlyTheLampsOwnStatusAndFillsWhatItLeavesOut() throws Exception {
        try (DatagramSocket lamp = new DatagramSocket(new InetSocketAddress("127.0.0.5", 4003));
             DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.6", 0))) {
            answerOnce(lamp,
                    other, "{\"msg\":{\"cmd\":\"devStatus\",\"data\":{\"onOff\":0}}}",
                    lamp, "{\"msg\":{\"cmd\":\"scan\",\"data\":{}}}",
                    lamp, "{\"msg\":{\"cmd\":\"devStatus\",\"data\":{\"brightness\":150,\"colorTemInKelvin\":\"warm\"}}}");

            Optional<DeviceState> state = new GoveeLanClient().queryStatus("127.0.0.5", Duration.ofMillis(500));

            // The reply gives brightness 150 and colorTemInKelvin "warm", and the onOff 0 came
            // from the wrong sender. The expected state is still (true, 100, null, 0), so values
            // are filled in or bounded rather than taken as sent.
            assertEquals(Optional.of(new DeviceState(true, 100, null, 0)), state);
        }
    }

    @Test
    void aStatusQueryKeepsItsReplyWhenAScanStartsWhileItWaits() throws Exception {
        try (DatagramSocket scanListener = new DatagramSocket(new InetSocketAddress("127.0.0.1", 4001));
             DatagramSocket lamp = new DatagramSocket(new InetSocketAddress("127.0.0.5", 4003))) {
            Thread scan = new Thread(() -> new GoveeLanClient().discover(Duration.ofMillis(300)));
            answerAfter(lamp, () -> {
                scan.start();
                // The lamp answers once the scan has bound its socket and sent, or waits for its turn.
                scanListener.setSoTimeout(10);
                // WAITING means the scan thread is parked rather than sending, so the loop stops
                // waiting for its packet and lets the reply go.
                while (scan.getState() != Thread.State.WAITING) {
                    try {
                        scanListener.receive(new DatagramPacket(new byte[4096], 4096));
                        break;
                    } catch (SocketTimeoutException ignored) {
                        // Not yet.
                    }
                }
            }, lamp, "{\"msg\":{\"cmd\":\"devStatus\",\"data\":{}}}");

            // The query waits up to 1000 ms, longer than the 300 ms scan, so its reply can only be
            // lost to the scan, not to its own timeout.
            Optional<DeviceState> state = new GoveeLanClient().queryStatus("127.0.0.5", Duration.ofMillis(1000));
            // Lets the scan finish before the try closes scanListener and lamp.
            scan.join();

            assertTrue(state.isPresent());
        }
    }
}
