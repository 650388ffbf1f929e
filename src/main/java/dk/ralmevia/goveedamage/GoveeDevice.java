/*
 * A light's address, id, model code and optional name; the three-argument constructor leaves the
 * name empty.
 */
package dk.ralmevia.goveedamage;

public record GoveeDevice(String ip, String deviceId, String sku, String name) {
    public GoveeDevice(String ip, String deviceId, String sku) {
        this(ip, deviceId, sku, "");
    }

    public String displayName() {
        if (name != null && !name.isBlank()) {
            return name;
        }
        return GoveeModelNames.nameFor(sku);
    }

    /**
     * Appends the SKU in parentheses unless it is blank or "manual", giving "ip - name (sku)" or
     * just the IP.
     */
    public String describe() {
        String displayName = displayName();
        if (displayName != null && !displayName.isBlank()) {
            return ip + " - " + displayName + (sku != null && !sku.isBlank() && !"manual".equals(sku) ? " (" + sku + ")" : "");
        }
        return sku == null || sku.isBlank() || "manual".equals(sku) ? ip : ip + " (" + sku + ")";
    }
}
