/*
 * Lists the three trigger events, each paired with its text key.
 */
package dk.ralmevia.goveedamage;

public enum GoveeTrigger {
    DAMAGE("damage"),
    LOW_HEALTH("lowHealth"),
    DEATH("death");

    public final String key;

    GoveeTrigger(String key) {
        this.key = key;
    }
}
