package dk.ralmevia.goveedamage;

import static dk.ralmevia.goveedamage.StandInGame.LAMP_2;
import static dk.ralmevia.goveedamage.StandInGame.LAMP_3;
import static dk.ralmevia.goveedamage.StandInGame.RED_FLASH;
import static dk.ralmevia.goveedamage.StandInGame.count;
import static dk.ralmevia.goveedamage.StandInGame.heard;
import static dk.ralmevia.goveedamage.StandInGame.indexAfter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInLamps;

/**
 * The flashes that the mixin starts from the client's tick, through the mod as the launcher loads
 * it. Each flash asks its lamp for devStatus once, so devStatus lines count flashes.
 */
class DamageFlashTest {
    private static String lamp(String ip, boolean damage, boolean lowHealth, boolean death, boolean idleRainbow) {
        String prefix = "device." + ip + ".";
        return prefix + "trigger.damage=" + damage + "\n" + prefix + "trigger.lowHealth=" + lowHealth + "\n"
                + prefix + "trigger.death=" + death + "\n" + prefix + "idleRainbow=" + idleRainbow;
    }

    @Test
    void damageFlashesTheLampThenGivesBackItsStateOrTheRainbow() throws Exception {
        StandInGame game = StandInGame.withConfig("autoDiscover=false", "deviceIps=127.0.0.2,127.0.0.3",
                "idleRainbowStepMillis=100", lamp("127.0.0.2", true, false, false, false), lamp("127.0.0.3", true, false, false, true));
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            // The damage comes 1500 ms after join, well past the 300 ms that
            // noFlashInTheFirstTwentyTicksWithAPlayer shows is too early. The last wait lets the
            // flash and the restore reach both lamps before quit.
            String output = game.play("join", "wait 1500", "damage 3", "wait 1500");

            assertTrue(output.contains("Govee Damage Flash loaded"), output);
            StandInGame.assertFlashedThenBack(lamps, "127.0.0.2", RED_FLASH, "color 10,20,30");
            List<String> rainbow = heard(lamps, "127.0.0.3");
            // Lamp 3 has idleRainbow on, so after its flash it must go back to a rainbow step at
            // brightness 45, never to its saved kelvin 4000 from LAMP_3.
            int rainbowFlash = indexAfter(rainbow, -1, RED_FLASH);
            assertTrue(rainbowFlash >= 0, rainbow.toString());
            assertTrue(indexAfter(rainbow, rainbowFlash, "heard colorwc -> on, brightness 45, color") > rainbowFlash, rainbow.toString());
            assertEquals(-1, indexAfter(rainbow, rainbowFlash, "kelvin 4000"), rainbow.toString());
        }
    }

    @Test
    void noFlashInTheFirstTwentyTicksWithAPlayer() throws Exception {
        StandInGame game = StandInGame.withConfig("autoDiscover=false", "deviceIps=127.0.0.2",
                lamp("127.0.0.2", true, true, true, false));
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2)) {
            // The damage lands 300 ms after join and the kill 300 ms after respawn, so with all
            // three triggers on, the quiet period must start again at respawn.
            game.play("join", "wait 300", "damage 15", "wait 1200", "respawn", "wait 300", "kill", "wait 1200");

            assertEquals(0, count(heard(lamps, "127.0.0.2"), "devStatus"));
        }
    }

    @Test
    void lowHealthFlashesOnceOnReachingSixAndDeathOnce() throws Exception {
        StandInGame game = StandInGame.withConfig("autoDiscover=false", "deviceIps=127.0.0.2,127.0.0.3",
                lamp("127.0.0.2", false, true, false, false), lamp("127.0.0.3", false, false, true, false));
        try (StandInLamps lamps = StandInGame.lamps(LAMP_2, LAMP_3)) {
            // Damage 13 and then 1 reaching six means the player starts at 20; the 13 alone leaves
            // 7 and must not flash. The next damage 1 takes health to 5 and must not flash again.
            // The damage after the kill must not add a second death flash.
            game.play("join", "wait 1500", "damage 13", "wait 900", "damage 1", "wait 900", "damage 1",
                    "wait 900", "kill", "wait 900", "damage 1", "wait 900");

            assertEquals(1, count(heard(lamps, "127.0.0.2"), "devStatus"), heard(lamps, "127.0.0.2").toString());
            assertEquals(1, count(heard(lamps, "127.0.0.3"), "devStatus"), heard(lamps, "127.0.0.3").toString());
        }
    }
}
