/*
 * Forwards to the org.xxtea library's Base64-to-string decrypt, so callers depend only on this
 * class.
 */
package telritix.soft.dev.util;

import org.xxtea.XXTEA;

public class XxTea {
    public static String decryptBase64StringToString(String data, String key) {
        return XXTEA.decryptBase64StringToString(data, key);
    }
}
