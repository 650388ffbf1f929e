package dk.ralmevia.goveedamage;

import static dk.ralmevia.goveedamage.StandInGame.LAMP_2;
import static dk.ralmevia.goveedamage.StandInGame.LAMP_3;
import static dk.ralmevia.goveedamage.StandInGame.RED_FLASH;
import static dk.ralmevia.goveedamage.StandInGame.assertFlashedThenBack;
import static dk.ralmevia.goveedamage.StandInGame.count;
import static dk.ralmevia.goveedamage.StandInGame.heard;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInLamps;

/**
 * The /setup commands, typed into the stand-in client with the mod loaded.
 */
class SetupCommandTest {
    /**
     * substring(10) drops the "deviceIps=" key, leaving the value the mod is expected to save.
     */
    private static final String SAVED = "deviceIps=127.0.0.2,127.0.0.3";

    /**
     * A chat line must match whole, prefix included; a printed line that only contains the text
     * does not count.
     */
    private static void assertChat(String output, String... lines) {
        List<String> printed = output.lines().toList();
        for (String line : lines) {
            assertTrue(printed.contains("[chat] [Govee] " + line), line + " in\n" + output);
        }
    }

    /**
     * The newest line the lamp at ip printed; it fails with an index error if that lamp heard
     * nothing.
     */
    private static String last(StandInLamps lamps, String ip) {
        List<String> heard = heard(lamps, ip);
        return heard.get(heard.size() - 1);
    }

    @Test
    void helpPrintsNineLines() throws Exception {
        String output = StandInGame.withConfig().play("/setup help");

        // Only chat lines that start with /setup are counted, so any header line in the help is
        // left out.
        assertEquals(9, output.lines().filter(line -> line.startsWith("[chat] [Govee] /setup")).count(), output);
    }

    @Test
    void languageAnswersInTheChosenLanguageAndListsTheKnownOnes() throws Exception {
        StandInGame game = StandInGame.withConfig();
        // After "german", the bad IP, help and klingon replies all come in German. The tab line
        // lists the known names. "/setup sprog ENGELSK" must then switch back, as the English
        // reply and the saved language show.
        String output = game.play("/setup language german", "/setup ip 300.1.1.1", "/setup help",
                "/setup language klingon", "tab /setup language ", "/setup sprog ENGELSK");

        String languages = "english, swedish, german, french, japanese, russian, chinese, finnish";
        assertChat(output, "Sprache auf Deutsch gesetzt.", "Keine gültigen IPs. Nutze z.B. /setup ip 192.168.68.141 192.168.68.142",
                "/setup status - test LAN command replies", "Unbekannte Sprache. Nutze: " + languages, "Language set to English.");
        assertTrue(output.contains("[tab] " + languages), output);
        // The language is saved under the lower-case name.
        assertEquals("english", game.config().getProperty("language"));
    }

    @Test
    void ipSavesValidAddressesAndRefusesAnyInvalidOne() throws Exception {
        StandInGame game = StandInGame.withConfig();
        // The third line has a valid address comma-joined with an invalid one, and the whole line
        // must be refused.
        String output = game.play("/setup ip 127.0.0.2 127.0.0.3", "/setup ip 300.1.1.1", "/setup ip 127.0.0.4,300.1.1.1");

        assertChat(output, "Saved IP addresses: 127.0.0.2, 127.0.0.3");
        assertEquals(2, count(output.lines().toList(), "No valid IPs"), output);
        Properties config = game.config();
        assertEquals("127.0.0.2,127.0.0.3", config.getProperty("deviceIps"));
        // Setting IPs by hand also turns autoDiscover off.
        assertEquals("false", config.getProperty("autoDiscover"));
    }

    @Test
    void setupFindsSavesFlashesAndRestoresEveryLamp() throws Exception {
        // fresh() has no scanMillis=300, so the scan takes the mod's own default time, which the
        // 6000 ms wait has to cover.
        StandInGame game = StandInGame.fresh();
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            String output = game.play("/setup", "wait 6000");

            // LAMP_2 has no name, so its saved line shows a model name for H6061, while lamp 3
            // keeps its own name Shelf.
            assertChat(output, "Saved 2 Govee lights: 127.0.0.2 - Govee Glide Hexa (H6061), 127.0.0.3 - Shelf (H6066)");
            Properties config = game.config();
            assertEquals(SAVED.substring(10), config.getProperty("deviceIps"));
            assertEquals("Shelf", config.getProperty("device.127.0.0.3.name"));
            assertEquals("H6061", config.getProperty("device.127.0.0.2.sku"));
            // Each lamp gets the red flash and then its own state back: lamp 2 its colour
            // 10,20,30, lamp 3 its kelvin 4000.
            assertFlashedThenBack(lamps, "127.0.0.2", RED_FLASH, "color 10,20,30");
            assertFlashedThenBack(lamps, "127.0.0.3", RED_FLASH, "kelvin 4000");
        }
    }

    @Test
    void scanSavesOnlyTheLampsWithATargetSku() throws Exception {
        // "h6066 " must match lamp 3's H6066 despite the case and the space, and no lamp is an
        // H7000. So only lamp 3 is saved, and its existing red=7 must survive the save.
        StandInGame game = StandInGame.withConfig("targetSkus=h6066 ,H7000", "device.127.0.0.3.red=7");
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            String output = game.play("/setup scan", "wait 1000");

            assertChat(output, "Found and saved: 127.0.0.3 - Shelf (H6066)");
            Properties config = game.config();
            assertEquals("127.0.0.3", config.getProperty("deviceIps"));
            assertEquals("7", config.getProperty("device.127.0.0.3.red"));
        }
    }

    @Test
    void testFlashesEachSavedLampInItsColourAndGivesBackItsState() throws Exception {
        // Lamp 3 sets red 0 and blue 255 and leaves green unset, which flashes as 0. Lamp 2 sets
        // nothing and flashes the default red.
        StandInGame game = StandInGame.withConfig(SAVED, "device.127.0.0.3.red=0", "device.127.0.0.3.blue=255");
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            String output = game.play("/setup test", "wait 1500");

            assertChat(output, "Test flash sent to: 127.0.0.2, 127.0.0.3");
            assertFlashedThenBack(lamps, "127.0.0.2", RED_FLASH, "color 10,20,30");
            assertFlashedThenBack(lamps, "127.0.0.3", "brightness 100, color 0,0,255", "kelvin 4000");
        }
    }

    @Test
    void redAndWhiteColourEverySavedLampAndHoldOffTheRainbow() throws Exception {
        // The 100 ms rainbow step would paint both lamps during the waits unless red and white
        // hold it off.
        StandInGame game = StandInGame.withConfig(SAVED, "idleRainbowStepMillis=100");
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            String output = game.play("/setup red", "wait 700", "/setup white", "wait 700");

            assertChat(output, "Set lights to red. Devices: 127.0.0.2, 127.0.0.3", "Set lights to white. Devices: 127.0.0.2, 127.0.0.3");
            for (String ip : List.of("127.0.0.2", "127.0.0.3")) {
                // The "back" line looked for after the red flash is the white command, not the
                // lamp's saved state.
                assertFlashedThenBack(lamps, ip, RED_FLASH, "brightness 100, color 255,255,255");
                assertTrue(last(lamps, ip).endsWith("brightness 100, color 255,255,255"), last(lamps, ip));
            }
        }
    }

    @Test
    void offAndOnSwitchEverySavedLamp() throws Exception {
        StandInGame game = StandInGame.withConfig(SAVED);
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            String output = game.play("/setup off", "wait 500", "/setup on", "wait 500");

            assertChat(output, "Off: 127.0.0.2, 127.0.0.3", "On: 127.0.0.2, 127.0.0.3");
            // Here assertFlashedThenBack only checks the order: off, then on.
            assertFlashedThenBack(lamps, "127.0.0.2", "heard turn -> off", "heard turn -> on");
            assertFlashedThenBack(lamps, "127.0.0.3", "heard turn -> off", "heard turn -> on");
        }
    }

    @Test
    void statusPrintsEachLampsPowerAndBrightnessOrThatItDoesNotReply() throws Exception {
        StandInGame game = StandInGame.withConfig(SAVED + ",127.0.0.9", "device.127.0.0.3.sku=H6066");
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            String output = game.play("/setup ip 127.0.0.2", "/setup off", "wait 500",
                    "/setup ip 127.0.0.2 127.0.0.3 127.0.0.9", "/setup status", "wait 1500");

            assertChat(output, "127.0.0.2 replies: Off, brightness 100", "127.0.0.3 - Govee Glide Hexa Pro (H6066) replies: On, brightness 100",
                    "127.0.0.9 does not reply to devStatus.");
        }
    }

    @Test
    void idleRainbowPaintsTheLampsThatHaveItInTurn() throws Exception {
        StandInGame game = StandInGame.withConfig(SAVED, "idleRainbowStepMillis=100", "device.127.0.0.3.idleRainbow=false");
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            game.play("wait 800");

            // Two successive rainbow steps on lamp 2, each at brightness 45: 255,0,0 and then
            // 255,34,0.
            assertFlashedThenBack(lamps, "127.0.0.2", "brightness 45, color 255,0,0", "brightness 45, color 255,34,0");
            assertEquals(0, count(heard(lamps, "127.0.0.3"), "colorwc"));
        }
    }

    @Test
    void rainbowOffStopsTheIdleRainbowAndOnBringsItBack() throws Exception {
        StandInGame game = StandInGame.withConfig(SAVED, "idleRainbowStepMillis=100");
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            assertChat(game.play("/setup rainbow off", "wait 300"), "Idle rainbow disabled for: 127.0.0.2, 127.0.0.3");
            // Clearing the log leaves only what the lamps hear in the following 800 ms.
            lamps.heard.clear();
            game.play("wait 800");
            // No brightness 45 line on either lamp means no rainbow step at all.
            assertEquals(0, count(lamps.heard, "brightness 45"), String.join("\n", lamps.heard));

            String output = game.play("/setup rainbow on", "wait 800");
            assertChat(output, "Idle rainbow enabled for: 127.0.0.2, 127.0.0.3");
            assertTrue(count(heard(lamps, "127.0.0.2"), "brightness 45") > 0 && count(heard(lamps, "127.0.0.3"), "brightness 45") > 0);
            // "rainbow on" writes idleRainbow=true for each lamp, overriding none set before.
            assertEquals("true", game.config().getProperty("device.127.0.0.3.idleRainbow"));
        }
    }

    @Test
    void withoutLampsEachCommandSaysWhatIsMissing() throws Exception {
        // No lamps are opened, so scans find nothing. Scan, bare /setup, test and rainbow on each
        // print their own message: the first two the "not found" lines, and the last two the "no
        // saved lights" lines.
        String output = StandInGame.withConfig().play("/setup scan", "wait 600", "/setup", "wait 600",
                "/setup test", "wait 600", "/setup rainbow on", "wait 600");

        assertChat(output, "No lights found.", "No lights found. Check LAN Control, same Wi-Fi, and UDP 4001-4003.",
                "You can add them manually with /setup ip 192.168.1.40 192.168.1.41",
                "No saved lights. Run /setup first or use /setup ip ...", "No saved lights. Run /setup scan first.");
    }
}
