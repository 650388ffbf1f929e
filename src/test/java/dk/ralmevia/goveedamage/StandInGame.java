/*
 * Each StandInGame owns a temporary run directory. play starts a separate JVM there on the test
 * class path with standin.Launcher, feeds the script on standard input and collects the combined
 * output in a file. config() reads back what the mod saved. The static helpers filter a
 * StandInLamps log by address and check the order of lines. Lamps from lamps() must be open while
 * play runs.
 */
package dk.ralmevia.goveedamage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import standin.StandInLamps;

/**
 * Runs the mod as a player would: the stand-in launcher in a run directory of its own, with the
 * scan pointed at this machine, fed lines on standard input.
 */
final class StandInGame {
    /**
     * The two lamps restore differently: lamp 2 to color 10,20,30 and lamp 3, which has a name, to
     * kelvin 4000.
     */
    static final String LAMP_2 = "ip=127.0.0.2,sku=H6061,color=10:20:30";
    static final String LAMP_3 = "ip=127.0.0.3,sku=H6066,name=Shelf,kelvin=4000";
    /** The colour command of a flash in the default red at redBrightness. */
    static final String RED_FLASH = "heard colorwc -> on, brightness 100, color 255,0,0";

    final Path directory;
    private String extraClassPath = "";

    private StandInGame(Path directory) {
        this.directory = directory;
    }

    /**
     * A run directory with no config, so the mod starts with the one it creates, as for a new user.
     */
    static StandInGame fresh() throws IOException {
        return new StandInGame(Files.createTempDirectory("govee-run"));
    }

    /**
     * A run directory whose config starts with the given lines, quick scans and no scan at start.
     */
    static StandInGame withConfig(String... configLines) throws IOException {
        StandInGame game = fresh();
        // A caller's line with the same key comes later in the file, and Properties keeps the last
        // value for a key, so callers can override these two.
        List<String> lines = new ArrayList<>(List.of("scanMillis=300", "scanOnStart=false"));
        lines.addAll(List.of(configLines));
        Files.createDirectories(game.directory.resolve("config"));
        Files.write(game.directory.resolve("config/govee-damage-flash.properties"), lines);
        return game;
    }

    static StandInLamps lamps(String... specs) throws IOException {
        // The line callback does nothing; tests read each lamp's lines from lamps.heard.
        return new StandInLamps("127.0.0.1", List.of(specs), line -> { });
    }

    StandInGame withClassPath(String entry) {
        // The separator is appended so play can put this entry straight ahead of the test class
        // path; with none set, the prefix is empty.
        extraClassPath = entry + File.pathSeparator;
        return this;
    }

    /**
     * Types the lines, then quit, and gives back everything the client printed.
     */
    String play(String... lines) throws IOException, InterruptedException {
        Path output = directory.resolve("output.txt");
        // file.encoding=UTF-8 makes the child print the German and other non-ASCII chat lines as
        // UTF-8, which readString decodes.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dgovee_damage_flash.scanAddress=127.0.0.1",
                "-Dfile.encoding=UTF-8",
                "-cp", extraClassPath + System.getProperty("java.class.path"),
                "standin.Launcher")
                .directory(directory.toFile())
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .start();
        // The whole script plus quit is written at once and the stream closed, so the launcher
        // reaches end of input after quit.
        process.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // A run over 60 seconds is killed, and the output so far is still returned, so the test
        // fails on its assertions instead of hanging.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return Files.readString(output);
    }

    Properties config() throws IOException {
        Properties properties = new Properties();
        try (var input = Files.newInputStream(directory.resolve("config/govee-damage-flash.properties"))) {
            properties.load(input);
        }
        return properties;
    }

    /**
     * The lines that the lamp at ip printed, in order.
     */
    static List<String> heard(StandInLamps lamps, String ip) {
        return lamps.heard.stream().filter(line -> line.startsWith(ip + " ")).toList();
    }

    static long count(List<String> lines, String part) {
        return lines.stream().filter(line -> line.contains(part)).count();
    }

    /**
     * The lamp heard the flash, and later a command that gave back the part of its state.
     */
    static void assertFlashedThenBack(StandInLamps lamps, String ip, String flash, String back) {
        List<String> heard = heard(lamps, ip);
        // The back line must come after the first flash line, not after some later one.
        int flashed = indexAfter(heard, -1, flash);
        assertTrue(flashed >= 0 && indexAfter(heard, flashed, back) > flashed, String.join("\n", heard));
    }

    /**
     * The index of the first line after from that contains part, or -1.
     */
    static int indexAfter(List<String> lines, int from, String part) {
        // from -1 starts at index 0; from the last index gives -1 at once.
        for (int index = from + 1; index < lines.size(); index++) {
            if (lines.get(index).contains(part)) {
                return index;
            }
        }
        return -1;
    }
}
