/*
 * Keeps its two strings as instance fields, so every reader creates a new object to get them.
 */
package telritix.soft.dev.util;

public class Constraints {
    // the key the update server encrypts the config with
    public String confpass = "telritix-config-key";
    public String packagen = "telritix.soft.dev";
}
