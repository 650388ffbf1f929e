/*
 * Snapshot of a light's state; temperature counts only above zero kelvin.
 */
package dk.ralmevia.goveedamage;

public record DeviceState(boolean on, int brightness, Rgb color, int colorTemperatureKelvin) {
    public boolean hasColorTemperature() {
        return colorTemperatureKelvin > 0;
    }
}
