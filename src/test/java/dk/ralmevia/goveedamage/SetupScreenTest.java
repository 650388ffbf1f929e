package dk.ralmevia.goveedamage;

import static dk.ralmevia.goveedamage.StandInGame.LAMP_2;
import static dk.ralmevia.goveedamage.StandInGame.LAMP_3;
import static dk.ralmevia.goveedamage.StandInGame.assertFlashedThenBack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import standin.StandInLamps;

/**
 * The setup screen, opened by another mod's client entrypoint through openNextTick().
 */
class SetupScreenTest {
    /**
     * The /opener test resource must be a directory on disk, since it is turned into a path
     * through its URI; it goes ahead of the test class path.
     */
    private static StandInGame withOpener(String... configLines) throws Exception {
        return StandInGame.withConfig(configLines)
                .withClassPath(Path.of(SetupScreenTest.class.getResource("/opener").toURI()).toString());
    }

    @Test
    void screenEditsSavesMovesBetweenLampsTestsAndCloses() throws Exception {
        StandInGame game = withOpener("autoDiscover=false", "deviceIps=127.0.0.2,127.0.0.3");
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            // On lamp 2: red field 1 gets 300 and field 4 gets 20, Death is ticked, and Save is
            // pressed. Green 128 is typed after Save, just before >, and is saved all the same.
            // Blue 77 goes to lamp 3 before stepping back and forth and pressing Test.
            String output = game.play("wait 300", "type 1 300", "type 4 20", "click Death", "click Save",
                    "type 2 128", "click >", "type 3 77", "click <", "click >", "click Test", "wait 1000", "click Done");

            assertTrue(output.contains("[screen] Govee Setup\n  button [<]"), output);
            // Splits the output into screen dumps and keeps the last one that shows lamp 2, the
            // one after "<".
            String backToFirst = Stream.of(output.split("\\[screen] ")).filter(screen -> screen.contains("  127.0.0.2\n"))
                    .reduce((first, second) -> second).orElseThrow();
            // 300 reads back as 255 and 20 as 50, so the screen bounds what is typed.
            assertTrue(backToFirst.contains("field 1 [255]\n  field 2 [128]\n  field 3 [0]\n  field 4 [50]"), backToFirst);
            assertTrue(backToFirst.contains("button [[x] Death]"), backToFirst);
            Properties config = game.config();
            assertEquals("255", config.getProperty("device.127.0.0.2.red"));
            assertEquals("128", config.getProperty("device.127.0.0.2.green"));
            assertEquals("50", config.getProperty("device.127.0.0.2.durationMillis"));
            assertEquals("true", config.getProperty("device.127.0.0.2.trigger.death"));
            assertEquals("77", config.getProperty("device.127.0.0.3.blue"));
            // Test flashes lamp 3 in default red 255 and the typed blue 77, then gives back its
            // kelvin 4000.
            assertFlashedThenBack(lamps, "127.0.0.3", "brightness 100, color 255,0,77", "kelvin 4000");
            assertTrue(output.strip().endsWith("[screen] closed"), output);
        }
    }

    @Test
    void withoutSavedLampsTheScreenSaysSo() throws Exception {
        // No deviceIps in the config, so the screen opens with a message instead of fields.
        String output = withOpener().play("wait 300");

        assertTrue(output.contains("No devices saved. Run /setup scan first."), output);
    }
}
