/*
 * Turns a SKU into a display name. Models in NAMES get their fixed name, and any other SKU gets
 * the same brand prefix the table uses.
 */
package dk.ralmevia.goveedamage;

import java.util.Locale;
import java.util.Map;

public final class GoveeModelNames {
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("H6067", "Govee Glide Tri"),
            Map.entry("H61D2", "Govee Neon Rope Light 2"),
            Map.entry("H61D3", "Govee Neon Rope Light 2 9.8ft"),
            Map.entry("H61D5", "Govee Neon Rope Light 2 16.4ft"),
            Map.entry("H61D7", "Govee Neon Rope Light 2"),
            Map.entry("H61A1", "Govee RGBIC Neon Rope Light 2M"),
            Map.entry("H6061", "Govee Glide Hexa"),
            Map.entry("H6062", "Govee Glide RGBIC 3D Wall Light"),
            Map.entry("H6065", "Govee Glide Y Lights"),
            Map.entry("H6066", "Govee Glide Hexa Pro")
    );

    private GoveeModelNames() {
    }

    public static String nameFor(String sku) {
        // "manual" is matched exactly, before trimming or case folding.
        if (sku == null || sku.isBlank() || "manual".equals(sku)) {
            return "";
        }
        // The key is trimmed and upper-cased, so " h6061 " finds its entry, while an unknown
        // "h7000" becomes the prefix plus "H7000".
        return NAMES.getOrDefault(sku.trim().toUpperCase(Locale.ROOT),
                "Govee " + sku.trim().toUpperCase(Locale.ROOT));
    }
}
