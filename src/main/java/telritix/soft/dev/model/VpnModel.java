/*
 * An immutable record of one network entry from the config: its name, numeric type, info text,
 * payload template and proxy address. Config builds it from the Networks array and copies the
 * name, payload and proxy into the preferences when a network is chosen.
 */
package telritix.soft.dev.model;

public class VpnModel {
    private final String name, info, payload, customsquid;
    private final int type;

    public VpnModel(String name, int type, String info, String payload, String customsquid) {
        this.name = name;
        this.type = type;
        this.info = info;
        this.payload = payload;
        this.customsquid = customsquid;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    public String getPayload() {
        return payload;
    }

    public String getCustomsquid() {
        return customsquid;
    }
}
