/*
 * Holds one red, green and blue color, with no range checks.
 */
package dk.ralmevia.goveedamage;

public record Rgb(int r, int g, int b) {
}
